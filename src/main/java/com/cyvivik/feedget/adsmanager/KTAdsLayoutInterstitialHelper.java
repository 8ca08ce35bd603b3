/*
 * Runs one full-screen interstitial on a KTAdsLayout and reports its lifecycle to a listener. The
 * constructor sizes the layout to the screen, hides it, registers this helper as its listener and
 * starts a watchdog. The ad loads (adsLayoutDidLoadAdWithDisplayTime) and a display is requested
 * (displayInterstitialWhenReady), in either order; the ad is shown once both have happened. After
 * that the ad ends through the watchdog timer, or when a user interaction ends, or on onResume
 * after an interaction. Both the layout and the listener are held weakly, so either may be
 * collected while an ad is pending.
 */
package com.cyvivik.feedget.adsmanager;

import android.app.Activity;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;

import java.lang.ref.WeakReference;

public class KTAdsLayoutInterstitialHelper implements KTAdsLayout.KTAdsLayoutListener
{
	WeakReference<KTAdsLayout> refAdsLayout;
	WeakReference<KTAdsLayoutInterstitialHelperListener> refListener;
	
	Boolean adDisplayed = false;
	Boolean adInteractionBegan = false;
	Boolean isAdFinished = false;
	Boolean isAdReady = false;
	Boolean shouldDisplayInterstitial = false;
	
	/**
	 * Finishes the ad when it fires. It is first armed as a load timeout and then re-armed for the
	 * display time.
	 */
	Runnable watchDogTimeout = new Runnable()
	{
		
		@Override
		public void run()
        {
			onAdFinished();
        }
	};
	
	/**
	 * The no-argument Handler posts to the Looper of the thread that builds the helper.
	 */
	Handler watchDogHandler = new Handler();
	
	/**
	 * Display time in milliseconds. It is used when the load callback passes 0.
	 */
	long displayTime = 4000;
	
	@SuppressWarnings("unused")
    private KTAdsLayoutInterstitialHelper()
	{
		
	}
	
	public KTAdsLayoutInterstitialHelper(KTAdsLayout anAdsLayout, Activity activity, long watchDogDuration, KTAdsLayoutInterstitialHelperListener listener)
	{
		refAdsLayout = new WeakReference<KTAdsLayout>(anAdsLayout);
		refListener = new WeakReference<KTAdsLayoutInterstitialHelperListener>(listener);
		
		DisplayMetrics metric = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		anAdsLayout.setMaxHeight(metric.heightPixels);
		anAdsLayout.setMaxWidth(metric.widthPixels);
		anAdsLayout.setIsInterstitial(true);
		anAdsLayout.setListener(this);
		anAdsLayout.setVisibility(View.INVISIBLE);
		
		// If no load callback arrives within watchDogDuration milliseconds, the ad finishes
		// without ever having been shown.
		watchDogHandler.postDelayed(watchDogTimeout, watchDogDuration);
	}
	
	private void onAdFinished()
	{
		synchronized(isAdFinished)
		{
			// The flag makes the finish run at most once, whichever of the watchdog, an
			// interaction end or onResume comes first.
			if (Boolean.FALSE.compareTo(isAdFinished)==0)
			{
				isAdFinished = true;
				KTAdsLayout adsLayout = refAdsLayout.get();
				// If the layout has been collected, the flag is still set but the listener is not
				// told.
				if (adsLayout!=null)
				{
					adsLayout.setListener(null);
					KTAdsLayoutInterstitialHelperListener listener = refListener.get();
					if (listener!=null)
					{
						listener.onAdFinishDisplayed(this);
					}
				}
			}
		}
	}
	
	public void displayInterstitialWhenReady()
	{
		synchronized(adDisplayed)
		{
			if (Boolean.FALSE.compareTo(adDisplayed)==0)
			{	
				synchronized(isAdReady)
				{	
					if (Boolean.TRUE.compareTo(isAdReady)==0)
					{
						displayInterstitial();
					}
					else
					{
						// Remembers the request so the load callback shows the ad as soon as it
						// arrives.
						if (!shouldDisplayInterstitial)
							shouldDisplayInterstitial = true;
					}
				}
			}
		}
	}
	
	private void displayInterstitial()
	{
		KTAdsLayout adsLayout = refAdsLayout.get();
		if (adsLayout!=null)
		{
			// Cancels the load timeout before the timer is re-armed with the display time.
			watchDogHandler.removeCallbacks(watchDogTimeout);
			synchronized(adDisplayed)
			{	
				adDisplayed = true;
			}
			adsLayout.setVisibility(View.VISIBLE);
			adsLayout.displayInterstitial();

			watchDogHandler.postDelayed(watchDogTimeout, displayTime);
		}
	}
	
	public void onResume()
	{
		synchronized(adInteractionBegan)
		{	
			// Coming back to the activity after an interaction started, for example after leaving
			// the app, ends the ad.
			if (Boolean.TRUE.compareTo(adInteractionBegan)==0)
			{
				adInteractionBegan = false;
				onAdFinished();
			}
		}
	}

	/**
	 * 
	 * KTAdsLayoutListener
	 * 
	 */
	
	@Override
	public void adsLayoutDidLoadAdWithDisplayTime(KTAdsLayout anAdsLayout, float aDisplayTime)
	{
		watchDogHandler.removeCallbacks(watchDogTimeout);
		synchronized(isAdReady)
		{	
			isAdReady = true;
		}
		
		// A value of 0 keeps the current display time. Otherwise seconds become milliseconds, so
		// 2.5 gives 2500.
		if (aDisplayTime!=0)
			displayTime = (long) (1000 * aDisplayTime);

		synchronized(shouldDisplayInterstitial)
		{
			if (Boolean.TRUE.compareTo(shouldDisplayInterstitial)==0)
			{
				synchronized(adDisplayed)
				{
					adDisplayed = true;
				}
				displayInterstitial();
				return;
			}
			else
			{
				// No display was requested yet, so the listener is told the ad can now be shown
				// through displayInterstitialWhenReady.
				KTAdsLayoutInterstitialHelperListener listener = refListener.get();
				if (listener!=null)
				{
					listener.onInterstitialAdReady(this);
				}
				
			}
		}
	}

	@Override
	public void adsLayoutDidFailLoadAdWithError(KTAdsLayout anAdsLayout, String error)
	{
		
	}

	@Override
	public void adsLayoutDidBeginInteraction(KTAdsLayout anAdsLayout)
	{
		// Stops the display timer so the ad stays up while the user interacts with it.
		watchDogHandler.removeCallbacks(watchDogTimeout);
		synchronized (adInteractionBegan)
		{
			adInteractionBegan = true;
		}
	}
	

	@Override
	public void adsLayoutDidEndInteraction(KTAdsLayout anAdsLayout)
	{
		synchronized (adInteractionBegan)
		{
			if(Boolean.TRUE.compareTo(adInteractionBegan)==0)
			{
				adInteractionBegan = false;
				onAdFinished();
			}
		}
	}

	@Override
	public void adsLayoutWillLeaveApplication(KTAdsLayout anAdsLayout)
	{
		
	}
	
	/**
	 *  KTAdsLayoutInterstitialHelperListener
	 */
	public interface KTAdsLayoutInterstitialHelperListener
	{
		public void onInterstitialAdReady(KTAdsLayoutInterstitialHelper anAdsLayoutInterstitialHelper);
		public void onAdFinishDisplayed(KTAdsLayoutInterstitialHelper anAdsLayoutInterstitialHelper);
	}
}
