/*
 * Stand-in for the old AdMob SDK (com.google.ads), which no registry serves: an ad service is
 * not rebuilt here. A load is ready at once; show() presents and then dismisses the ad.
 */
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdListener listener;
	private boolean ready = false;

	public InterstitialAd(Activity activity, String publisherId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		handler.post(new Runnable() {
			public void run() {
				ready = true;
				if (listener != null)
					listener.onReceiveAd(InterstitialAd.this);
			}
		});
	}

	public boolean isReady() {
		return ready;
	}

	/**
	 * Dismisses at once; in the SDK the user closes the ad.
	 */
	public void show() {
		ready = false;
		if (listener != null)
			listener.onPresentScreen(this);
		handler.post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onDismissScreen(InterstitialAd.this);
			}
		});
	}
}
