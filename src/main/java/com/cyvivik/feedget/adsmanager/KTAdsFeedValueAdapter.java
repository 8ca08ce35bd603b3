package com.cyvivik.feedget.adsmanager;

import android.app.Activity;
import android.util.Log;

/**
 * FeedValue adapter, handle the FeedValue ad display.
 */
class KTAdsFeedValueAdapter extends KTAdsAdapter implements KTAdsViewFeedValue.KTAdsViewFeedValueListener {
	private KTAdsViewFeedValue mAdsView;

	/**
	 * Create the FeedValue adapter with the argument KTAdsLayout and KTAdsParameters.
	 * 
	 * @param _adLayout the layout where to put the ad view.
	 * @param _adsParams to display the ad.
	 * 
	 */
	public KTAdsFeedValueAdapter(KTAdsLayout _adLayout, KTAdsParameters _adsParams) {
		super(_adLayout, _adsParams);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cyvivik.feedget.adsmanager.KTAdsAdapter#displayInterstitial()
	 */
	@Override
	void displayInterstitial() {
	}

	@Override
	public void handle() {
		KTAdsLayout adLayout = mAdLayoutReference.get();
		if (adLayout != null) {
			Activity activity = adLayout.activityReference.get();
			if (activity != null) {
				// The view is created once and reused; later calls only refresh it with the
				// current parameters, listening to it again after a failure cleared its listener.
				if (mAdsView == null) {
					mAdsView = new KTAdsViewFeedValue(activity);
				}
				mAdsView.setListener(this);
				mAdsView.refreshAdWithParameters(mAdsParams);
			}
		}
	}

	@Override
	public void adsViewDidLoad(KTAdsViewFeedValue _adView) {
		if (mDebugMode)
			Log.d(TAG, "FeedValue load Ad success");
		if (mListener != null) {
			// The display time stays 0 when no view or current ad is available.
			float displayTime = 0f;
			if (_adView != null) {
				KTFeedValueAd currentAd = _adView.getCurrentAd();
				if (currentAd != null) {
					displayTime = currentAd.displayTimeLength;
				}
			}
			mListener.adsDidLoadAd(displayTime);
		}

		KTAdsLayout adLayout = mAdLayoutReference.get();
		if (adLayout != null) {
			// The loaded view is posted to the layout's handler for display, then the next
			// rotation is scheduled.
			adLayout.handler.post(new KTAdsLayout.ViewAdRunnable(adLayout, _adView));
			adLayout.rotateThreadedDelayed();
		}
	}

	@Override
	public void adsViewDidFailWithError(KTAdsViewFeedValue _adView, String _error) {
		if (mDebugMode)
			Log.d(TAG, "FeedValue load Ad fail : " + _error);
		if (mListener != null) {
			mListener.adsDidFailLoadAdWithError(_error);
		}
		// _adView must not be null here; its listener is cleared so later callbacks from that view
		// no longer reach this adapter, until handle() refreshes it again.
		_adView.setListener(null);
	}

	@Override
	public void adsViewDidBeginInteraction() {
		if (mListener != null) {
			mListener.adsDidBeginInteraction();
		}
	}

	@Override
	public void adsViewWillLeaveApplication() {
		if (mListener != null) {
			mListener.adsWillLeaveApplication();
		}
	}

	@Override
	public void adsViewDidEndInteraction() {
		if (mListener != null) {
			mListener.adsDidEndInteraction();
		}
	}

	@Override
	public void adsWillTouchAd() {
		if (mListener != null) {
			mListener.adsWillTouchAd();
		}
	}

}
