/*
 * Shows an ad in a WebView with JavaScript enabled and decides from the ad's destination and
 * banner type whether touches are filtered. With no destination, or for an HTML5 page banner, no
 * gesture detector is created and every touch goes straight to WebView handling. For any other ad,
 * a gesture detector screens each event and drops those it does not report as handled.
 */
package com.cyvivik.feedget.adsmanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class KTWebView extends WebView {
	protected static boolean		mDebugMode		= false;
	
	private GestureDetector mGestureDetector;
	private boolean mShouldHandleTouch=true;
	@SuppressLint( { "SetJavaScriptEnabled", "NewApi" })
	public KTWebView(Context context,KTFeedValueAd adValue) {
		super(context);

		//unless destinationType is NONE or bannerType is WEBPAGE_HTML5, set mShouldHandleTouch
		//to false and filter touches through a gesture detector
		if ((adValue.destinationType==KTFeedValueAd.KTAD_DESTINATION_TYPE_NONE)||(adValue.bannerType==KTFeedValueAd.KTAD_BANNER_TYPE_WEBPAGE_HTML5)){
			mShouldHandleTouch=true;
			
		}else{
			mShouldHandleTouch=false;
			mGestureDetector = new GestureDetector(context, new XScrollDetector());
		}
		
		WebSettings webSettings = this.getSettings();

		if (webSettings != null) {

			webSettings.setJavaScriptEnabled(true);
		}

	}

	/**
	 * Because onScroll returns true, the detector reports scroll moves as handled, so they reach
	 * the WebView; confirmed single taps report false.
	 */
	class XScrollDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			
			return true;
		}
	}
    
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// A null detector means the unfiltered case chosen in the constructor.
		if (mGestureDetector!=null && !mGestureDetector.onTouchEvent(event)) {
            return false; // Don't propagate the event further.
        }

        return super.onTouchEvent(event);

	}
	
	
	

}
