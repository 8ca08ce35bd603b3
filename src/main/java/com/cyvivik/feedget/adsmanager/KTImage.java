package com.cyvivik.feedget.adsmanager;

import android.graphics.Bitmap;

/**
 * The decoded picture of an image banner, handed to the content view by KTFeedValueAdRequest.
 */
public class KTImage {

	/**
	 * KTFeedValueAdRequest builds one only from a bitmap that decoded successfully.
	 */
	Bitmap bitmap;

	KTImage(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
