package com.cyvivik.feedget.adsmanager;

import com.google.ads.AdSize;

/**
 * Support classe to allow AdMob and FeedValue view integration.
 */
public class KTAdSize {
	// Use the same values as AdMob
	/**
	 * Corresponds to the FeedValue 300x250 pixel, ad size.
	 */
	public static final KTAdSize BANNER_300_250 = new KTAdSize(300, 250);
	/**
	 * Corresponds to the FeedValue 320x50 pixel, ad size.
	 */
	public static final KTAdSize BANNER_320_50 = new KTAdSize(320, 50);
	/**
	 * Corresponds to the FeedValue 468x60 pixel, ad size.
	 */
	public static final KTAdSize BANNER_468_60 = new KTAdSize(468, 60);
	/**
	 * Corresponds to the FeedValue 728x90 pixel, ad size.
	 */
	public static final KTAdSize BANNER_728_90 = new KTAdSize(728, 90);
	/**
	 * Corresponds to the FeedValue smart banner, ad size.
	 */
	public static final KTAdSize SMART_BANNER = new KTAdSize(320, 50);

	private int mWidth;

	private int mHeight;

	/**
	 * Create a KTAdSize with a height and width.
	 * 
	 * @param _width the width.
	 * @param _height the height.
	 * 
	 */
	private KTAdSize(int _width, int _height) {
		// Sizes are only built by the static constants, so every KTAdSize is one of the five
		// instances compared below.
		mWidth = _width;
		mHeight = _height;
	}

	/**
	 * Indicate the size height.
	 * 
	 * @return the size height.
	 * 
	 */
	int getHeight() {
		return mHeight;
	}

	/**
	 * Indicate the size width.
	 * 
	 * @return the size width.
	 * 
	 */
	int getWidth() {
		return mWidth;
	}

	/**
	 * Indicate the size used by AdMob, corresponding to the current FeedbAck KT Ads size.
	 * 
	 * @return the KTAdSize size used by AdMob.
	 * 
	 */
	AdSize getAdMobAdSize() {
		// Matching is by identity, not by width and height. SMART_BANNER has the same 320x50 as
		// BANNER_320_50 yet is a distinct instance, so it maps to AdSize.SMART_BANNER only because
		// it is tested by reference.
		if (this == BANNER_320_50) {
			return AdSize.BANNER;
		}
		else if (this == BANNER_300_250) {
			return AdSize.IAB_MRECT;
		}
		else if (this == BANNER_468_60) {
			return AdSize.IAB_BANNER;
		}
		else if (this == BANNER_728_90) {
			return AdSize.IAB_LEADERBOARD;
		}
		else if (this == SMART_BANNER) {
			return AdSize.SMART_BANNER;
		}
		else
			return AdSize.BANNER;
	}

}
