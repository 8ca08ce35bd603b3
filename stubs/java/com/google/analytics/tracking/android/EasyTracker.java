/*
 * Stand-in for Google Analytics' EasyTracker, which no registry serves: an analytics service is
 * not rebuilt here. It only counts the activities that are started and not yet stopped.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;

public class EasyTracker {

	private static EasyTracker instance;
	private int activeActivities = 0;

	public static EasyTracker getInstance() {
		if (instance == null)
			instance = new EasyTracker();
		return instance;
	}

	/**
	 * Only counts; EasyTracker itself reports to Analytics.
	 */
	public void activityStart(Activity activity) {
		activeActivities++;
	}

	public void activityStop(Activity activity) {
		activeActivities--;
	}
}
