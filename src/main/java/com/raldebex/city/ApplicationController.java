/*
 * Sets up the ads layout library and a media tracker once, when the application process starts,
 * and keeps the tracker in a field that other code reads through the getter.
 */
package com.raldebex.city;

import android.app.Application;

import com.cyvivik.feedget.adsmanager.KTAdsLayout;
import com.cyvivik.feedget.adsmanager.KTAdsManager_Constants;
import com.cyvivik.feedget.mediametrie.KTMediaMetrie;

public class ApplicationController extends Application {

	@Override
	public void onCreate() 
	{
		super.onCreate();
		// The library is initialised first, then given its navigation icons and server mode.
		KTAdsLayout.init(this);
		KTAdsLayout.setDrawableNextId(R.drawable.ktwebactivity_arrowright);
		KTAdsLayout.setDrawablePreviousId(R.drawable.ktwebactivity_arrowleft);
		KTAdsLayout.setDrawableStopId(R.drawable.ktwebactivity_stop);
		KTAdsLayout.setDrawableRefreshId(R.drawable.ktwebactivity_reload);
		KTAdsLayout.setServerMode(KTAdsManager_Constants.PRODUCTION_MODE);
		KTAdsLayout.setDebugMode(true);
		mMediaMetrieTracker = KTMediaMetrie.getInstance(getApplicationContext(), "applicationName");
        mMediaMetrieTracker.setDebugMode(true);
	}
	
	/**
	 * Assigned only in onCreate, so the getter returns null if called before it.
	 */
	private KTMediaMetrie mMediaMetrieTracker ;	
	
	public KTMediaMetrie getMediaMetrieTracker()
	{
		return mMediaMetrieTracker;
	}
}
