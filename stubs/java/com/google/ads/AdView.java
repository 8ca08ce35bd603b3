/*
 * Stand-in for the old AdMob SDK (com.google.ads), which no registry serves: an ad service is
 * not rebuilt here. The banner is a plain coloured box with the publisher id; a load posts
 * onReceiveAd to the main thread.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout implements Ad {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdListener listener;
	private boolean destroyed = false;

	public AdView(Activity activity, AdSize size, String publisherId) {
		super(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		setLayoutParams(new LayoutParams(size.width < 0 ? LayoutParams.MATCH_PARENT : (int) (size.width * density),
				(int) (size.height * density)));
		setBackgroundColor(Color.rgb(0, 90, 160));
		TextView text = new TextView(activity);
		text.setText("AdMob " + publisherId);
		text.setTextColor(Color.WHITE);
		text.setGravity(Gravity.CENTER);
		addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * Ignores the request; every load succeeds, unlike the SDK, which can call
	 * onFailedToReceiveAd.
	 */
	public void loadAd(AdRequest request) {
		handler.post(new Runnable() {
			public void run() {
				if (!destroyed && listener != null)
					listener.onReceiveAd(AdView.this);
			}
		});
	}

	public void destroy() {
		destroyed = true;
		listener = null;
	}
}
