package com.cyvivik.feedget.adsmanager;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Handle the ad display.
 */
public abstract class KTAdsAdapter {

	/**
	 * Get back the ad loading status from the adapter.
	 */
	interface KTAdsAdapterListener {
		/**
		 * Notify listener that an ad has been successfully loaded.
		 * 
		 * @param _displayTime the ad display time.
		 */
		public void adsDidLoadAd(float _displayTime);

		/**
		 * Notify that the user started an interaction with the ad.
		 */
		public void adsDidBeginInteraction();

		/**
		 * Notify that the user has finished an interaction with the ad.
		 */
		public void adsDidEndInteraction();

		/**
		 * The user is about to leave the application after clicking on an ad.
		 */
		public void adsWillLeaveApplication();

		/**
		 * Notify listener that an ad could not be loaded.
		 */
		public void adsDidFailLoadAdWithError(String _error);

		/**
		 * A touch is detected, an ad is about to be launch.
		 */
		public void adsWillTouchAd();
	}

	/**
	 * Debug mode.
	 */
	protected static boolean mDebugMode = false;

	/**
	 * Adapter tag.
	 */
	protected static final String TAG = "KTAdsAdapter";

	/**
	 * Instanciate the subClass matching the given ad server id.
	 */
	private static KTAdsAdapter getAdapter(KTAdsLayout _adLayout, int _adServerFeedValueId, KTAdsParameters _adsParams)
	{
		KTAdsAdapter adapter = null;
		try {
			// Server id 1 selects FeedValue and 4 selects AdMob; any other id yields no adapter.
			switch (_adServerFeedValueId) {
			case KTAdsManager_Constants.KTADSMANAGER_FEEDVALUE_IDENTIFIER:
				// Is FeedbAck SDK installed ?
				if (Class.forName("com.cyvivik.feedget.adsmanager.KTAdsViewFeedValue") != null) {
					adapter = getNetworkAdapter("com.cyvivik.feedget.adsmanager.KTAdsFeedValueAdapter", _adLayout, _adsParams);
				}
				else {
					adapter = unknownAdNetwork(_adLayout, _adServerFeedValueId, _adsParams);
				}
				break;
			case KTAdsManager_Constants.KTADSMANAGER_ADMOB_IDENTIFIER:
				// Is AdMob Ads SDK installed ?
				if (Class.forName("com.google.ads.AdView") != null)
					adapter = getNetworkAdapter("com.cyvivik.feedget.adsmanager.KTAdsAdMobAdapter", _adLayout, _adsParams);
				else
					adapter = unknownAdNetwork(_adLayout, _adServerFeedValueId, _adsParams);
				break;
			default:
				adapter = unknownAdNetwork(_adLayout, _adServerFeedValueId, _adsParams);
				break;
			}
		} catch (ClassNotFoundException e) {
			adapter = unknownAdNetwork(_adLayout, _adServerFeedValueId, _adsParams);
		} catch (java.lang.VerifyError e) {
			if (mDebugMode)
				Log.e(TAG, "Caught VerifyError", e);
			adapter = unknownAdNetwork(_adLayout, _adServerFeedValueId, _adsParams);
		}
		return adapter;
	}

	/**
	 * Create the network adapter with the argument name.
	 */
	@SuppressWarnings("unchecked")
	private static KTAdsAdapter getNetworkAdapter(String _networkAdapter, KTAdsLayout _adLayout, KTAdsParameters _adsParams) {
		KTAdsAdapter adapter = null;
		try {
			// Reflection keeps the SDK-dependent adapter classes from being referenced directly by
			// this class.
			Class<? extends KTAdsAdapter> networkAdapterClass = (Class<? extends KTAdsAdapter>) Class.forName(_networkAdapter);
			Class[] constructorParamTypes = new Class[2];
			constructorParamTypes[0] = KTAdsLayout.class;
			constructorParamTypes[1] = KTAdsParameters.class;
			// The adapter needs a public constructor taking exactly (KTAdsLayout,
			// KTAdsParameters); any failure to find or call it returns null silently.
			Constructor<? extends KTAdsAdapter> constructor = networkAdapterClass.getConstructor(constructorParamTypes);
			Object[] args = new Object[2];
			args[0] = _adLayout;
			args[1] = _adsParams;
			adapter = constructor.newInstance(args);
		} catch (ClassNotFoundException e) {
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		} catch (InvocationTargetException e) {
		} catch (IllegalAccessException e) {
		} catch (InstantiationException e) {
		}
		return adapter;
	}

	/**
	 * Notify the adapter that we do not support the network server.
	 */
	private static KTAdsAdapter unknownAdNetwork(KTAdsLayout _adLayout, int _adServerFeedValueId, KTAdsParameters _adsParams) {
		if (mDebugMode)
			Log.w(TAG, "Unsupported adServer type: " + _adServerFeedValueId);
		// Always null; it only logs in debug mode so callers fall through to the invalid adapter
		// path.
		return null;
	}

	/**
	 * Handle the ad display with the given adapter.
	 */
	static KTAdsAdapter handle(KTAdsLayout _adLayout, int _adServerFeedValueId, KTAdsParameters _adsParams, KTAdsAdapterListener _listener) throws Throwable {
		KTAdsAdapter adapter = getAdapter(_adLayout, _adServerFeedValueId, _adsParams);
		if (adapter != null) {
			if (mDebugMode)
				Log.d(TAG, "Valid adapter, calling handle()");
			// The listener is set before handle() so callbacks fired during loading are delivered.
			adapter.setListener(_listener);
			adapter.handle();
			return adapter;
		}
		else {
			// A null adapter, whether from an unknown id, a missing SDK or a failed reflective
			// creation, is reported to the caller as an exception.
			throw new Exception("Invalid adapter");
		}
	}

	/**
	 * The ad layout.
	 */
	protected final WeakReference<KTAdsLayout> mAdLayoutReference;

	/**
	 * The ad parameters.
	 */
	protected KTAdsParameters mAdsParams;

	/**
	 * The listener associated.
	 */
	protected KTAdsAdapterListener mListener;

	/**
	 * Instanciate an adapter, with the given ad layout and the given parameters.
	 */
	protected KTAdsAdapter(KTAdsLayout _adLayout, KTAdsParameters _adsParams) {
		// The layout is held weakly so an adapter does not keep the layout or its activity alive;
		// subclasses must check get() for null.
		this.mAdLayoutReference = new WeakReference<KTAdsLayout>(_adLayout);
		this.mAdsParams = _adsParams;
	}

	/**
	 * Display an interstitial ad.
	 */
	abstract void displayInterstitial();

	/**
	 * Set the listener for the adapter.
	 */
	void setListener(KTAdsAdapterListener _listener) {
		this.mListener = _listener;
	}

	/**
	 * Loads the ad of the adapter's network.
	 */
	abstract void handle();

	/**
	 * Called when destroy the view.
	 */
	void onDestroy() {
	}
}
