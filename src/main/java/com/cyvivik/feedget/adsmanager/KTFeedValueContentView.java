/*
 * Shows one ad as a LinearLayout, optionally paired with a mini banner. The constructor builds an
 * empty child view matching each banner type. startContentLoad then asks a KTFeedValueAdRequest
 * for the content, and this class, as the request's listener, puts the result into the matching
 * view. Web banners finish later, in their WebViewClient's onPageFinished. When the ad is
 * expendable and has a mini banner, a second request for the mini content starts only after the
 * main content is in. callListenerDidFinish then sizes and places the views and reports the load
 * to the KTFeedValueContentViewListener. Sound banners show nothing and play their stored file
 * through playContent.
 */
package com.cyvivik.feedget.adsmanager;

import static com.cyvivik.feedget.adsmanager.KTFeedValueAd.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

public class KTFeedValueContentView extends LinearLayout implements KTFeedValueAdRequest.KTFeedValueAdRequestListener{

	private static final String TAG = "KTFeedValueContentView";
	/**
	 * Static, so one switch covers every instance. It gates only the debug logs; the error log in
	 * playSoundAds is written regardless.
	 */
	protected static boolean mDebugMode = false;
	
	private final Context mContext;
	private final KTFeedValueAd mAd;
	/**
	 * Navigations to either of these URLs, compared ignoring case, are reported as a click instead
	 * of being loaded.
	 */
	private final static String SAS_CLICK = "sas:click";
	private final static String FV_CLICK = "fv:click";
	/**
	 * Sender identity decides which view a loaded result fills: any sender other than
	 * mMainContentRequest is treated as the mini request.
	 */
	KTFeedValueAdRequest mMainContentRequest;
	KTFeedValueAdRequest mMiniContentRequest;
	View mainContentView;
	View miniContentView;
	/**
	 * Set in callListenerDidFinish and not reset anywhere in this class.
	 */
	boolean isLoaded = false;
	private MediaPlayer mMediaPlayer;
	/**
	 * Filled when sound content arrives and read by playContent. It stays null until then, so
	 * playing earlier only logs that the file is missing.
	 */
	private File soundFile;
	private KTFeedValueContentViewListener mListener;
	
	/**
	 * A view is null for the NONE and VIDEO banner types and for unknown types. The mini view is
	 * built only for an expendable ad with a mini banner. setClipChildren(false) lets children
	 * draw outside their bounds.
	 */
	public KTFeedValueContentView(Context context, KTFeedValueAd ad) {
		super(context);
		mContext = context;
		mAd = ad;
		mainContentView = KTViewForAd(ad, context);
		if(mAd.miniBanner!=null && mAd.isExpendable){
			miniContentView = KTViewForAd(ad.miniBanner, context);
		}
		setClipChildren(false);
	}

	interface KTFeedValueContentViewListener{
		public void feedValueContentViewDidLoadContent(KTFeedValueContentView contentView);
		public void feedValueContentViewDidFailLoadContentWithError(KTFeedValueContentView contentView, String errorMessage);
		public void feedValueContentViewDidClick(KTFeedValueContentView contentView);
	}

	void setListener(KTFeedValueContentViewListener listener){
		mListener = listener;
	}

	public void startContentLoad(){
		// Cancels first, so a repeated call leaves no earlier request still able to report into
		// this view.
		cancelContentLoad();
		mMainContentRequest = new KTFeedValueAdRequest(mContext);
		mMainContentRequest.setListener(this);
		mMainContentRequest.loadAdContentForAd(mAd);
	}

	public void cancelContentLoad(){
		if(mMainContentRequest!=null){
			mMainContentRequest.cancel();
			mMainContentRequest = null;
		}
		if(mMiniContentRequest!=null){
			mMiniContentRequest.cancel();
			mMiniContentRequest = null;
		}
		if(mAd!=null){
			// The cast relies on KTViewForAd having built a KTWebView for both web banner types.
			if(mainContentView!=null && (mAd.bannerType == KTAD_BANNER_TYPE_WEBPAGE||mAd.bannerType == KTAD_BANNER_TYPE_WEBPAGE_HTML5)){
				((WebView)mainContentView).stopLoading();
			}
			if(miniContentView!=null && mAd.miniBanner!=null && (mAd.miniBanner.bannerType == KTAD_BANNER_TYPE_WEBPAGE||mAd.miniBanner.bannerType == KTAD_BANNER_TYPE_WEBPAGE_HTML5)){
				((WebView)miniContentView).stopLoading();
			}
		}
	}

	public void playContent(){
		switch (mAd.bannerType) {
		case KTAD_BANNER_TYPE_SOUND:
			playSoundAds(soundFile);
			break;
		default:
			break;
		}
	}

	public void stopContent(){
		switch (mAd.bannerType) {
		case KTAD_BANNER_TYPE_SOUND:
			if(mMediaPlayer!=null){
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The existing player is reused if present. A file of zero available bytes is skipped without
	 * any log. Every exception is caught and logged, so a failed playback never reaches the
	 * caller.
	 */
	private void playSoundAds(File file){
		try {
			if(file!=null && file.exists()){
				if(mMediaPlayer==null){
					mMediaPlayer = new MediaPlayer();
				}
				// The stream is closed in the finally block, even when setDataSource or prepare
				// throws.
				FileInputStream fis = new FileInputStream(file);
				try {
					if(fis!=null && fis.available()>0){
						mMediaPlayer.setDataSource(fis.getFD());
						mMediaPlayer.prepare();
						mMediaPlayer.start();
					}
				} finally {
					fis.close();
				}
			} else {
				if(mDebugMode)Log.d(TAG, "the file " + file + " for the sound ads is not found...");
			}
		} catch (Exception e) {
			Log.e(TAG, "Error while reading sound ads", e);
		}
	}

	private void callListenerDidFinish() {
		// Clears earlier children, so a second completion rebuilds the layout instead of adding
		// duplicates.
		removeAllViews();
		if(mainContentView!=null){
			// The size array is {height, width}. A NONE or SOUND main banner yields {0,0}, which
			// on the mini path is replaced by the mini banner's size. For example, a sound main
			// with a 50x320 text mini takes 320 as the shared width.
			float[] mainSize = KTContentSizeForViewAndAd(mainContentView, mAd);
			int mainH = 0;
			int mainW = 0;
			if(mAd.miniBanner!=null && mAd.isExpendable){
				if(mainSize[0]==0&&mainSize[1]==0){
					mainSize = KTContentSizeForViewAndAd(miniContentView, mAd.miniBanner);
				}
				int miniH;
				int miniW;
				// Along the stacking axis the dip sizes come from baseSize and miniSize; across
				// it, both views share the main size. Unknown positions fall to the else branch
				// here and are then placed nowhere by the switch below.
				if(mAd.miniBannerPosition == KTAD_MINI_BANNER_POSITION_TOP || mAd.miniBannerPosition == KTAD_MINI_BANNER_POSITION_BOTTOM){
					mainH = (int) mAd.baseSize;
					miniH = (int) mAd.miniSize;
					mainW = (int) mainSize[1];
					miniW = (int) mainSize[1];
				} else {
					mainW = (int) mAd.baseSize;
					miniW = (int) mAd.miniSize;
					mainH = (int) mainSize[0];
					miniH = (int) mainSize[0];
				}
	
				mainH = KTAdsManagerUtils.dipToPixels(mContext, mainH);
				mainW = KTAdsManagerUtils.dipToPixels(mContext, mainW);
				miniH = KTAdsManagerUtils.dipToPixels(mContext, miniH);
				miniW = KTAdsManagerUtils.dipToPixels(mContext, miniW);
				LinearLayout.LayoutParams lpMain = new LinearLayout.LayoutParams(mainW,mainH);
				LinearLayout.LayoutParams lpMini = new LinearLayout.LayoutParams(miniW,miniH);
	
				// A mini banner of the none or video type has no view; an empty one keeps its place.
				if(miniContentView==null){
					miniContentView = new View(mContext);
				}
				switch (mAd.miniBannerPosition) {
				case KTAD_MINI_BANNER_POSITION_LEFT:{
					setOrientation(HORIZONTAL);
					addView(miniContentView,lpMini);
					addView(mainContentView,lpMain);
					break;
				}
				case KTAD_MINI_BANNER_POSITION_RIGHT:{
					setOrientation(HORIZONTAL);
					addView(mainContentView,lpMain);
					addView(miniContentView,lpMini);
					break;
				}
				case KTAD_MINI_BANNER_POSITION_TOP:{
					setOrientation(VERTICAL);
					addView(miniContentView,lpMini);
					addView(mainContentView,lpMain);
					break;
				}
				case KTAD_MINI_BANNER_POSITION_BOTTOM:{
					setOrientation(VERTICAL);
					addView(mainContentView,lpMain);
					addView(miniContentView,lpMini);
					break;
				}
				// For NONE or -1 neither view is added, yet the load is still reported below.
				default:{
					break;
				}
				}
				if(mDebugMode)Log.d(TAG, "miniH " + miniH + " - miniW " + miniW);
			} else {
				// Sizes are in dip as on the mini path; -1 from an image banner stays MATCH_PARENT.
				mainH = KTAdsManagerUtils.dipToPixels(mContext, (int) mainSize[0]);
				mainW = KTAdsManagerUtils.dipToPixels(mContext, (int) mainSize[1]);
				LinearLayout.LayoutParams lpMain = new LinearLayout.LayoutParams(mainW,mainH);
				addView(mainContentView,lpMain);
			}
			if(mDebugMode)Log.d(TAG, "mainH " + mainH + " - mainW " + mainW);
		}
		// A none or video banner has no view to add, yet it counts as loaded too.
		isLoaded = true;
		if(mListener!=null){
			mListener.feedValueContentViewDidLoadContent(this);
		}
	}

	/**
	 * Returns {height, width} in dip. Image gives -1 for both, NONE, SOUND and unknown types give
	 * 0, and text, web and video take the requested size.
	 */
	float[] KTContentSizeForViewAndAd(View view, KTFeedValueAd ad){
		float[] size = new float[]{0,0};
		switch (ad.bannerType) {
		case KTAD_BANNER_TYPE_NONE:{
			size[0] = 0;
			size[1] = 0;
			break;
		}
		case KTAD_BANNER_TYPE_IMAGE:{
			size[0] = -1;
			size[1] = -1;
			break;
		}
		case KTAD_BANNER_TYPE_SOUND:{
			size[0] = 0;
			size[1] = 0;
			break;
		}
		case KTAD_BANNER_TYPE_TEXT:{
			size[0] = ad.requestedHeight;
			size[1] = ad.requestedWidth;
			break;
		}
		case KTAD_BANNER_TYPE_WEBPAGE:
		case KTAD_BANNER_TYPE_WEBPAGE_HTML5:{
			size[0] = ad.requestedHeight;
			size[1] = ad.requestedWidth;
			break;
		}
		case KTAD_BANNER_TYPE_VIDEO:{
			size[0] = ad.requestedHeight;
			size[1] = ad.requestedWidth;
			break;
		}
		default:
			break;
		}
		return size;
	}
	
	public void feedValueAdRequestDidLoadAds(KTFeedValueAdRequest sender,List<KTFeedValueAd> ads) {
	}

	public void feedValueAdRequestDidFailWithError(KTFeedValueAdRequest sender,String errorMsg) {
		// Stops both requests and any web view before reporting, so no later result from this load
		// reaches the views.
		cancelContentLoad();
		if(mListener!=null){
			mListener.feedValueContentViewDidFailLoadContentWithError(this,errorMsg);
		}
	}

	public void feedValueAdRequestDidLoadAdContentForAd(KTFeedValueAdRequest sender,Object banner, final KTFeedValueAd ad) {
		View selectedView;
		if(sender == mMainContentRequest){
			selectedView = mainContentView;
		} else {
			selectedView = miniContentView;
		}
		try{
			// Stays true for types whose content is in place at once. Web banners clear it because
			// they report from onPageFinished instead.
			boolean loadEnded = true;
			switch (ad.bannerType) {
			case KTAD_BANNER_TYPE_NONE:{
				break;
			}
			case KTAD_BANNER_TYPE_IMAGE:{
				((ImageView)selectedView).setImageBitmap(((KTImage)banner).bitmap);
				break;
			}
			case KTAD_BANNER_TYPE_SOUND:{
				soundFile = (File)banner;
				break;
			}
			case KTAD_BANNER_TYPE_TEXT:{
				((TextView)selectedView).setText((String)banner);
				break;
			}
			case KTAD_BANNER_TYPE_WEBPAGE:
			case KTAD_BANNER_TYPE_WEBPAGE_HTML5:{
				((WebView)selectedView).setWebViewClient(new WebViewClient() {
					// Limits click reporting to once per banner load; later click URLs are still
					// blocked but not reported.
					private boolean openedClick = false;
					// Becomes true after the first onPageFinished.
					boolean preventLoad = false;

					public void onPageStarted(WebView view, String url,Bitmap favicon) {
						// The superclass is called only for a WEBPAGE banner before its first page
						// finishes, or when the destination type is NONE.
						if((ad.bannerType == KTAD_BANNER_TYPE_WEBPAGE && !preventLoad)||
								((ad.destinationType == KTAD_DESTINATION_TYPE_NONE))){
							super.onPageStarted(view, url, favicon);
						}
					}
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						// Pages the banner goes on to after its first one change nothing here.
						if(preventLoad){
							return;
						}
						// The mini load chains from here because a web main banner skips the
						// loadEnded path below.
						if(view == mainContentView && mAd.miniBanner!=null && mAd.isExpendable){
							mMiniContentRequest = new KTFeedValueAdRequest(mContext);
							mMiniContentRequest.setListener(KTFeedValueContentView.this);
							mMiniContentRequest.loadAdContentForAd(mAd.miniBanner);
						} else {
							callListenerDidFinish();
						}
						preventLoad=true;
					}
					@Override
					public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
						super.onReceivedError(view, errorCode, description,failingUrl);
						cancelContentLoad();
						if(mListener!=null){
							mListener.feedValueContentViewDidFailLoadContentWithError(KTFeedValueContentView.this,"Loading WebView error " + errorCode + " description : " + description);
						}
					}
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,String url) {
						Log.d("KTWebView", "shouldOverrideUrlLoading-" + url);
						boolean res = true;
						// Returning true keeps the WebView from loading the click URL. Other URLs,
						// and banners that are neither destination NONE nor HTML5, go to the
						// superclass.
						if((ad.destinationType == KTAD_DESTINATION_TYPE_NONE||ad.bannerType == KTAD_BANNER_TYPE_WEBPAGE_HTML5) && url!=null && (url.equalsIgnoreCase(SAS_CLICK)||(url.equalsIgnoreCase(FV_CLICK)))){
							if(!openedClick){
								if(mListener!=null){
									mListener.feedValueContentViewDidClick(KTFeedValueContentView.this);
								}
								openedClick = true;
							}
						}else{
							res = super.shouldOverrideUrlLoading(view, url);
						}
						return res;
					}
				});
				((WebView)selectedView).loadUrl((String)banner);
				loadEnded = false;
				break;
			}
			case KTAD_BANNER_TYPE_VIDEO:{
				break;
			}
			}
			if(loadEnded){
				// Main and mini load one after the other. When the mini result arrives its sender
				// is not the main request, so it goes straight to callListenerDidFinish.
				if(sender == mMainContentRequest && mAd.miniBanner!=null && mAd.isExpendable){
					mMiniContentRequest = new KTFeedValueAdRequest(mContext);
					mMiniContentRequest.setListener(this);
					mMiniContentRequest.loadAdContentForAd(mAd.miniBanner);
				} else {
					callListenerDidFinish();
				}
			}
		} catch(ClassCastException e){
			if(mDebugMode)Log.e(TAG, "Impossible to cast content ads result to the correct type", e);
			if(mListener!=null){
				mListener.feedValueContentViewDidFailLoadContentWithError(this, "Impossible to cast content ads result to the correct type");
			}
		}
	}

	/**
	 * The layout params set here are replaced when callListenerDidFinish adds the view with its
	 * own params.
	 */
	private static View KTViewForAd(KTFeedValueAd ad, Context context) {
		View result = null;
		switch (ad.bannerType) {
		case KTAD_BANNER_TYPE_NONE:{
			if(mDebugMode)Log.d(TAG, "Feedvalue Ad of type KTAdBannerTypeNone, so nothing to show");
			break;
		}
		case KTAD_BANNER_TYPE_IMAGE:{
			result = new ImageView(context);
			((ImageView)result).setScaleType(ImageView.ScaleType.FIT_CENTER);
			result.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			break;
		}
		case KTAD_BANNER_TYPE_SOUND:{
			result = new View(context);
			// A zero-size view, so a sound banner takes no space.
			result.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			break;
		}
		case KTAD_BANNER_TYPE_TEXT:{
			result = new TextView(context);
			((TextView)result).setGravity(Gravity.CENTER);
			((TextView)result).setBackgroundColor(Color.WHITE);
			((TextView)result).setTextColor(Color.BLACK);
			result.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			break;
		}
		case KTAD_BANNER_TYPE_WEBPAGE:
		case KTAD_BANNER_TYPE_WEBPAGE_HTML5:{
			result = new KTWebView(context, ad);
			result.setLayoutParams(new LinearLayout.LayoutParams((int)ad.requestedWidth, (int)ad.requestedHeight));
			break;
		}
		case KTAD_BANNER_TYPE_VIDEO:{
			result = null;
			break;
		}
		default:
			break;
		}
		return result;
	}
}
