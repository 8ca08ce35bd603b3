package com.cyvivik.feedget.adsmanager;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.cyvivik.feedget.utility.KTNetworkUtils;
import com.cyvivik.feedget.web.KTWebActivity;

import java.util.List;
import java.util.Random;

/**
 * View used to display a Feedvalue ad.
 */
public class KTAdsViewFeedValue extends LinearLayout implements KTFeedValueAdRequest.KTFeedValueAdRequestListener,KTFeedValueContentView.KTFeedValueContentViewListener,KTAdsStatManager.KTAdsStatManagerListener,View.OnClickListener {
	private static final String TAG = "KTAdsViewFeedValue";

	protected static boolean mDebugMode = false;

	/**
	 * listener to give background progressing propriate information's
	 */
	interface KTAdsViewFeedValueListener
	{
		/**
		 * Tells the listener the Ads loading has been correctly finished
		 * @param adView
		 */
		void adsViewDidLoad(KTAdsViewFeedValue adView);

		/**
		 * Tells the listener that an error occurred during the ad loading
		 * @param adView
		 * @param error
		 */
		void adsViewDidFailWithError(KTAdsViewFeedValue adView, String error);

		/**
		 * Tells the listener that ads has been clicked
		 */
		void adsWillTouchAd();

		/**
		 * Tells the listener that the user will leave the app to open the clicked ads
		 */
		void adsViewWillLeaveApplication();

		/**
		 * Tells the listener that the user will interact with the ads
		 */
		void adsViewDidBeginInteraction();

		/**
		 * Tells the listener that the user has stopped interacting with the ads
		 */
		void adsViewDidEndInteraction();
	}
	private static final Handler mHandler = new Handler();

	/**
	 * Object that manages internet connections to the ads server to retreive informations's about the ads
	 */
	private KTFeedValueAdRequest mAdsRequest;

	/**
	 * All the needed parmaters to configure the Ad Manager
	 */
	private KTAdsParameters mCurrentAdsParams;

	/**
	 * The actually displayed ad
	 */
	private KTFeedValueAd mCurrentAd;

	/**
	 * The ads loaded from the server.
	 */
	private KTFeedValueAd[] mLoadedAds = new KTFeedValueAd[0];

	/**
	 * Object that manages most of user interaction and ads display
	 */
	private KTFeedValueContentView mCurrentContentView;

	/**
	 * The next ad to be displayed, if any.
	 */
	private KTFeedValueAd mNextAd;

	/**
	 * Object that manages most of user interaction and ads display
	 */
	private KTFeedValueContentView mNextContentView;

	/**
	 * The pending automatic collapse of the current ad, if any.
	 */
	private final Runnable mUnExpendRunnable = new UnExpendRunnable();

	/**
	 * Height of the view when expended
	 */
	private int mExpH = 0;
	/**
	 * Width of the view when expended 
	 */
	private int mExpW = 0;

	/**
	 * Actual Height of the view 
	 */
	private int mActualH = 0;
	/**
	 * Actual Width of the view
	 */
	private int mActualW = 0;

	/**
	 * Bool to know if the current ad is expended or not
	 */
	private boolean mAdIsExpended =true;

	/**
	 * Bool to know if the current ad has been touched by user
	 */
	private boolean mAlreadyTouched = false;

	/**
	 * random number's generator
	 */
	private final Random mRandom = new Random();

	/**
	 * Object to send the ads stat to the server
	 */
	private final KTAdsStatManager mStatManager;

	/**
	 * Listener for informations's about the ads progression
	 */
	private KTAdsViewFeedValueListener mListener; 

	/**
	 * Current network type
	 */
	private int mCurrentNetworkType;

	/**
	 * A unique integer that identifies a user according to his social network's profile
	 */
	private int mSocialHash;


	@Override
	public void statManagerDidSendHit(int statType, KTFeedValueAd ad, KTUserProfile userInfo) {
		
	}
	
	/**
	 * Constructor. Must not be called directly.
	 * @param context
	 */
	protected KTAdsViewFeedValue(Context context)
	{
		this(context,null);
	}
	
	protected KTAdsViewFeedValue(Context context, AttributeSet attrs)
	{
		super(context,attrs);
		this.mStatManager = new KTAdsStatManager();
		this.mStatManager.setListener(this);
		
		// This lets the content draw outside the layout while it is translated during expand and
		// collapse.
		setClipChildren(false);
	}	

	/**
	 * Sets the listener
	 * @param listener
	 */
	void setListener(KTAdsViewFeedValueListener listener)
	{
		this.mListener = listener;
	}

	/**
	 * Init a Feedvalue ad request depending of the parameters
	 * @param params Parameters Object
	 */
	protected void refreshAdWithParameters(KTAdsParameters params) {
		// stop any ongoing requests:
		cancelRefresh();
		
		boolean needsToReloadAd = false;

		// check if we have to reload the ad:
		// note: we need to check the user info hash as well since the app may have re-authenticated the user after this ad controller was initialized
		Context mainContext = getContext();
		int currentSocialHash = KTUserProfile.standardProfile().hashCode();
		// The profile hash is compared as well, so a user who signs in again after this view has
		// loaded ads gets a fresh set even when the parameters are unchanged.
		if (mCurrentAdsParams == null || !mCurrentAdsParams.equals(params) || mSocialHash != currentSocialHash)
		{
			needsToReloadAd = true;
			mSocialHash = currentSocialHash;
			// A copy is stored so that later changes by the caller to its own params object cannot
			// make equals() above report the parameters as unchanged.
			if (mCurrentAdsParams != params)
			{
				mCurrentAdsParams = KTAdsParameters.copyFromParameters(params);
			}
		}

		// check if the user has switched network since the last time we loaded an ad:
		int networkType = KTNetworkUtils.getConnection(mainContext);
		// A change of connection type forces a reload, because the ads sent by the server depend
		// on the network.
		if(networkType != mCurrentNetworkType)
		{
			mCurrentNetworkType = networkType;
			needsToReloadAd = true;
		}

		// check if we have any ads to display. If not, load them:
		if (needsToReloadAd || mLoadedAds.length == 0)
		{
			// load ads if we do not have them yet
			if (mDebugMode) Log.d(TAG,"Loading new FeedValue ads");
			mAdsRequest = new KTFeedValueAdRequest(mainContext);
			mAdsRequest.setListener(this);
			mAdsRequest.loadAdsWithParameters(mCurrentAdsParams);
		}
		else // refresh with the available ads:
		{
			if (mDebugMode) Log.d(TAG,"Refresh current FeedValue ads");
			loadAdAtRandom();
		}
	}

	/**
	 * Chose one add to display between the loaded ads (according to their weights) and asks to load add content
	 */
	private void loadAdAtRandom() {
		
		if (mLoadedAds.length == 0)
		{
			// nothing to load
			return;
		}

		// get total weight
		int totalWeight = 0;
		// Every entry is dereferenced, so mLoadedAds must hold no null elements. It stays empty
		// until ads are loaded, which the length check above stops.
		for(int i = 0; i < mLoadedAds.length; i++) {
			totalWeight += mLoadedAds[i].weight;
		}

		// get random index
		int weightSum = 0;
		int index = 0;
		boolean found = false;

		if(totalWeight != 0)
		{
			// Picks a point in [0, totalWeight); e.g. weights 2 and 3 give 0..4, where 0-1 selects
			// the first ad and 2-4 the second. If the weights sum to 0 the index stays 0.
			index = java.lang.Math.abs(mRandom.nextInt()) % (totalWeight);
		}
		KTFeedValueAd randomizedAd = null;
		for(int i = 0; i < mLoadedAds.length && !found; i++) {
			randomizedAd = mLoadedAds[i];
			// An ad owns the half-open range [weightSum, weightSum + weight). A zero-weight ad
			// owns no range. If nothing matches, randomizedAd is left at the last ad in the array.
			if(weightSum <= index && randomizedAd.weight + weightSum > index) {
				// found! break...
				found = true;
			}
			weightSum += randomizedAd.weight;
		}

		// start loading an async ad content view:
		if (randomizedAd != mCurrentAd)
		{
			mNextAd = randomizedAd;
			mNextContentView = new KTFeedValueContentView(getContext(), randomizedAd);
			mNextContentView.setListener(this);
			mNextContentView.startContentLoad();
		}
		else
		{
			// only update the ad if it has already completed loading
			if(mCurrentContentView.isLoaded == true) {
				mCurrentContentView.stopContent();
				adDidFinishLoad();
			}
		}
	}


	/**
	 * Uses this method to notice the listener that an ad has finished loading and is ready to be displayed.
	 */
	private void adDidFinishLoad() {
		// hit type 1: impression
		mStatManager.sendHit(KTAdsStatManager.KTADSSTATMANAGER_HIT_TYPE_DISPLAY, this.mCurrentAd, this.mCurrentAdsParams.advertisingSection, this.mCurrentAdsParams.advertisingSubSection, 
				KTUserProfile.standardProfile(), KTAdsManagerUtils.getApplicationVersion(getContext()), KTNetworkUtils.getConnection(getContext()));
		
		// Banner type 6 gets no click listener on this layout, and drops one an earlier ad set.
		if (this.mCurrentAd.bannerType != KTFeedValueAd.KTAD_BANNER_TYPE_WEBPAGE_HTML5)
		{
			setOnClickListener(KTAdsViewFeedValue.this);
		}
		else
		{
			setOnClickListener(null);
		}

		// adjust our size depending on the banner type received
		if (mCurrentAd.bannerType == KTFeedValueAd.KTAD_BANNER_TYPE_SOUND) {
			// reset height/width:
			setActualSize(0, 0);
		} else {
			// display icon / banner:
			// resize ads view to fit with ads view
			setActualSize((int) mCurrentAdsParams.bannerWidth, (int) mCurrentAdsParams.bannerHeight);
			
			// Only expandable ads flagged firstDisplay start expanded. All others start collapsed,
			// with no animation.
			if ((mCurrentAd.isExpendable) && (mCurrentAd.firstDisplay)) {
				// if the ad is configured to display in an expanded format at startup, do that:
				setExpendedAnimated(true, false);
			}
			else
			{
				setExpendedAnimated(false,false);
			}
		}

		// play the ad:
		mCurrentContentView.playContent();

		if (mListener != null)
		{
			mListener.adsViewDidLoad(this);
		}
		
	}

	/**
	 * Cancel request, end activity, kill current threaded activities. All ads download activities needs to be killed
	 */
	private void cancelRefresh()
	{
		mHandler.removeCallbacks(mUnExpendRunnable);

		if (mAdsRequest != null)
		{
			mAdsRequest.cancel();
			mAdsRequest = null;
		}

		if (mNextContentView != null)
		{
			mNextContentView.cancelContentLoad();
		}

		if (mCurrentContentView != null)
		{
			mCurrentContentView.cancelContentLoad();
		}
	}



	/*
	 * used to change the size of the view and his content (ad) when expendable
	 */

	@SuppressWarnings("ResourceType")
	private void setActualSize(int width, int height)
	{
		int newH = 0, newW = 0, expH = 0, expW = 0;

		if (!mCurrentAd.isExpendable) {
			newH = height;
			newW = width;
			expH = newH;
			expW = newW;

		} else {

			// Bits 1 and 2 of expendDirection expand vertically, and bits 4 and 8 expand
			// horizontally. When both pairs are set, the horizontal branch runs second and its
			// values win. The collapsed side is miniSize and the expanded side is baseSize +
			// miniSize; e.g. miniSize 50 and baseSize 200 give 50 collapsed and 250 expanded.
			if ((mCurrentAd.expendDirection & 3) != 0) {
				//expended 2 side H
				newH = (int) mCurrentAd.miniSize;
				newW = ViewGroup.LayoutParams.FILL_PARENT;
				expH = (int) (mCurrentAd.baseSize + mCurrentAd.miniSize);
				expW = ViewGroup.LayoutParams.FILL_PARENT;
				// FILL_PARENT is negative, so this always replaces it with the width that was
				// passed in. The stored sizes are therefore always concrete pixel values.
				if (newW < 0) newW = width;
				if (expW < 0) expW = width;
			}

			if ((mCurrentAd.expendDirection & 0xc) != 0) {
				//expended 2 side W
				newW = (int) mCurrentAd.miniSize;
				newH = ViewGroup.LayoutParams.FILL_PARENT;
				expW = (int) (mCurrentAd.baseSize + mCurrentAd.miniSize);
				expH = ViewGroup.LayoutParams.FILL_PARENT;
				if (newH < 0) newH = height;
				if (expH < 0) expH = height;
			}
		}

		this.mActualH = newH;
		this.mActualW = newW;
		mExpH = expH;
		mExpW = expW;

		if (mDebugMode) Log.w(TAG,"actual size : height = " + this.mActualH + "; width = " + this.mActualW);

		// The content view's layout params object is also applied to this layout, so both views
		// share the same instance.
		ViewGroup.LayoutParams lpAdLL = this.mCurrentContentView.getLayoutParams();
		lpAdLL.height = this.mActualH;
		lpAdLL.width = this.mActualW;

		setLayoutParams(lpAdLL);
		invalidate();
	}

	/*
	 * used to perform the animation of (un)expension of the Ad
	 */
	private void setExpendedAnimated(final boolean expend, boolean animate)
	{
		if (mDebugMode) Log.d(TAG,"setExpendedAnimated() " + expend + " & " + animate);

        float xFrom = 0;
        float xTo = 0;
        float yFrom = 0;
        float yTo = 0;

        ViewGroup.LayoutParams lpAdLL = this.mCurrentContentView.getLayoutParams();

		if (expend)
		{
			// set a timer for unexpending the icon, if needed:
			if (mCurrentAd.displayTimeLength > 0)
			{
				// This schedules an automatic collapse after displayTimeLength seconds; e.g. 2.5
				// becomes 2500 ms. The handler is static, so cancelRefresh removes the posted
				// runnable before the ad changes.
				mHandler.removeCallbacks(mUnExpendRunnable);
				mHandler.postDelayed(mUnExpendRunnable, (long)(mCurrentAd.displayTimeLength * 1000.f));
			}

			if ((mCurrentAd.expendDirection & KTFeedValueAd.KTAD_EXPEND_DIRECTION_TOP) != 0)
			{
				// For direction bit 1, the content is translated so that its expanded part slides
				// in from one edge. For bit 2, the content only shifts by the growth mExpH -
				// mActualH.
				yFrom = (mActualH - (mCurrentAd.baseSize + mCurrentAd.miniSize));
				yTo = mExpH - (mCurrentAd.baseSize + mCurrentAd.miniSize);

				lpAdLL.height = this.mExpH;
			}
			if ((mCurrentAd.expendDirection & KTFeedValueAd.KTAD_EXPEND_DIRECTION_BOTTOM) != 0)
			{
				yFrom = mExpH - mActualH;

				lpAdLL.height = this.mExpH;
			}
			if ((mCurrentAd.expendDirection & KTFeedValueAd.KTAD_EXPEND_DIRECTION_LEFT) != 0)
			{
				xFrom = (mActualW - (mCurrentAd.baseSize + mCurrentAd.miniSize));
				xTo = mExpW - (mCurrentAd.baseSize + mCurrentAd.miniSize);

				lpAdLL.width = this.mExpW;
			}
			if ((mCurrentAd.expendDirection & KTFeedValueAd.KTAD_EXPEND_DIRECTION_RIGHT) != 0)
			{
				xFrom = mExpW - mActualW;

				lpAdLL.width = this.mExpW;
			}

			if (mDebugMode) Log.w(TAG,"expended : height = " + lpAdLL.height + "; width = " + lpAdLL.width);

			// When expanding, the layout grows before the animation runs. When collapsing, the
			// size shrinks only in onAnimationEnd, so the content stays visible while it slides.
			setLayoutParams(lpAdLL);
			invalidate();
		}
		else
		{
			if ((mCurrentAd.expendDirection & KTFeedValueAd.KTAD_EXPEND_DIRECTION_TOP) != 0)
			{
				yFrom = mExpH - (mCurrentAd.baseSize + mCurrentAd.miniSize);
				yTo = (mActualH - (mCurrentAd.baseSize + mCurrentAd.miniSize));
			}
			if ((mCurrentAd.expendDirection & KTFeedValueAd.KTAD_EXPEND_DIRECTION_BOTTOM) != 0)
			{
				yFrom = 0;
				yTo = mExpH - mActualH;
			}
			if ((mCurrentAd.expendDirection & KTFeedValueAd.KTAD_EXPEND_DIRECTION_LEFT) != 0)
			{
				xFrom = mExpW - (mCurrentAd.baseSize + mCurrentAd.miniSize);
				xTo = (mActualW - (mCurrentAd.baseSize + mCurrentAd.miniSize));
			}
			if ((mCurrentAd.expendDirection & KTFeedValueAd.KTAD_EXPEND_DIRECTION_RIGHT) != 0)
			{
				xFrom = 0;
				xTo =  mExpW - mActualW;
			}
		}

		if (mDebugMode) Log.w(TAG,"xFrom = " + xFrom + "; xTo = " + xTo + "; yFrom = " + yFrom + "; yTo = " + yTo);

		Animation anim = new TranslateAnimation(xFrom, xTo, yFrom, yTo);	

		// A duration of 0 applies the end position at once. setFillAfter keeps the translated
		// position after the animation finishes.
		anim.setDuration(animate ? 400 : 0);
		anim.setFillAfter(true);
		anim.setFillEnabled(true);

		// Set animation listener
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

				if (!expend)
				{

					ViewGroup.LayoutParams lpAdLL = mCurrentContentView.getLayoutParams();
					lpAdLL.height = mActualH;
					lpAdLL.width = mActualW;

					if (mDebugMode) Log.w(TAG,"unexpended : height = " + lpAdLL.height + "; width = " + lpAdLL.width);				            

					mCurrentContentView.setLayoutParams(lpAdLL);
					KTAdsViewFeedValue.this.invalidate();
				}
			}});

		this.mCurrentContentView.startAnimation(anim);

		// This records the new state as soon as the animation starts, not when it ends.
		this.mAdIsExpended = expend;
	}

	@Override
	public void onClick(View v) {

		// do not propagate multiple clicks!
		if (mAlreadyTouched == false && mCurrentAd != null)
		{
			// The flag blocks repeat clicks until the ad's action ends. Every path that does not
			// open the ad clears it again, as do openDisplayedAd and cancelling the dialog.
			mAlreadyTouched = true;
			boolean touchToOpenAd = true;

			if (mCurrentAd.isExpendable)
			{
				// On a collapsed expandable ad, the first tap only expands it. A later tap opens
				// it.
				if (mAdIsExpended == false)
				{
					// first click expends but does not open the ad in this case
					touchToOpenAd = false;
					setExpendedAnimated(!mAdIsExpended, true);
				}
				else
				{
					// ad is expended, click will open it
					touchToOpenAd = true;
				}
			}

			if (touchToOpenAd)
			{
				boolean deviceCanOpenTheAd = true;
				// Destination types 0, 5 and 6 never open from a click. Type 3 needs telephony and
				// type 7 needs SMS support.
				switch (mCurrentAd.destinationType) {
				case KTFeedValueAd.KTAD_DESTINATION_TYPE_NONE:
					deviceCanOpenTheAd = false;
					break;
				case KTFeedValueAd.KTAD_DESTINATION_TYPE_PHONE:
					// check if phone is available before allowing a phone call to be placed:
					if(KTNetworkUtils.getTelephonyAvailability(getContext()) == false)
					{
						deviceCanOpenTheAd = false;
					}
					break;
				case KTFeedValueAd.KTAD_DESTINATION_TYPE_VIDEO:
					deviceCanOpenTheAd = false;
					break;
				case KTFeedValueAd.KTAD_DESTINATION_TYPE_SOUND:
					deviceCanOpenTheAd = false;
					break;
				case KTFeedValueAd.KTAD_DESTINATION_TYPE_SMS:
					// check if SMS are available before allowing user to use this destination type
					if(KTAdsManagerUtils.getSMSAvailability(getContext()) == false) 
					{
						deviceCanOpenTheAd = false;
					}						
					break;
				}
				
				// An empty or missing destination makes the click do nothing.
				if(mCurrentAd.destination != null && mCurrentAd.destination.length() > 0 && deviceCanOpenTheAd) {
					
					// This notification fires before the dialog is shown or the ad is opened, so
					// the leave or end that follows comes after it.
					if (mListener != null)
					{
						mListener.adsViewDidBeginInteraction();
					}

					// before continuing, should we ask the user a question?
					shouldOpenAd();
				} else {
					mAlreadyTouched = false;
				}
			}
			else
			{
				mAlreadyTouched = false;
			}
		}
	}
	

	/*
	 * used to call the right Activity depending of the ad and of it's destination Type 
	 */
	private void openDisplayedAd() {
		// Close contentView
		mCurrentContentView.stopContent();

		// do not try to open an ad without destination
		if(mCurrentAd.destination != null) {
			switch (mCurrentAd.destinationType) {
			case KTFeedValueAd.KTAD_DESTINATION_TYPE_WEBPAGE:
				Intent navIntent;
				
				if (mCurrentAd.openInApp) {
					Context ctx = getContext();

					navIntent = new Intent(ctx, KTWebActivity.class);
					navIntent.putExtra("destination_url", this.mCurrentAd.destination);
					navIntent.putExtra("navigation_ctrl", true);
					navIntent.putExtra("links", true);
					navIntent.putExtra("prompt_title", "Commercial"); // fixme: localize this!
					navIntent.putExtra("stop_id", KTAdsLayout.mDrawableStopId);
					navIntent.putExtra("refresh_id", KTAdsLayout.mDrawableRefreshId);
					navIntent.putExtra("previous_id", KTAdsLayout.mDrawablePreviousId);
					navIntent.putExtra("next_id", KTAdsLayout.mDrawableNextId);

					ctx.startActivity(navIntent);
					if (mListener != null)
					{
						mListener.adsViewWillLeaveApplication();
					}
				}
				else {

					// destination type is an URL
					navIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.mCurrentAd.destination));
					
					try {
						getContext().startActivity(navIntent);
						if (mListener != null)
						{
							mListener.adsViewWillLeaveApplication();
						}
					} catch(ActivityNotFoundException ex) {
						// Without a browser the interaction ends here, as for the market and mail.
						Log.e(TAG, "No activity found to handle intent " + navIntent.toString());
						if (mListener != null)
						{
							mListener.adsViewDidEndInteraction();
						}
					}
				}
				
				break;
				
			case KTFeedValueAd.KTAD_DESTINATION_TYPE_APPSTORE:
				// destination type is an market app
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.mCurrentAd.destination));
				try {
					getContext().startActivity(marketIntent);
					if (mListener != null)
					{
						mListener.adsViewWillLeaveApplication();
					}
				} catch (ActivityNotFoundException ex) {
					Log.e(TAG, "no market app found", ex);
					if (mListener != null)
					{
						mListener.adsViewDidEndInteraction();
					}
				}
				break;
				
			case KTFeedValueAd.KTAD_DESTINATION_TYPE_VIDEO:
				playAudioOrVideoFullScreen(this.mCurrentAd.destination);
				break;
				
			case KTFeedValueAd.KTAD_DESTINATION_TYPE_SOUND:
				playAudioOrVideoFullScreen(this.mCurrentAd.destination);
				break;
				
			case KTFeedValueAd.KTAD_DESTINATION_TYPE_MAIL:
				// The address is URI-encoded so that characters such as "?" or "&" are not read as
				// mailto query parts.
				Intent mailIntent = new Intent(Intent.ACTION_SENDTO,  Uri.parse("mailto:" + Uri.encode(this.mCurrentAd.destination)));
				
				mailIntent.putExtra(Intent.EXTRA_SUBJECT, this.mCurrentAd.messageTitle);
				mailIntent.putExtra(Intent.EXTRA_TEXT, this.mCurrentAd.messageText);
				
				try {
					getContext().startActivity(mailIntent);
					
					if (mListener != null)
					{
						mListener.adsViewWillLeaveApplication();
					}
				} catch (ActivityNotFoundException ex) {
					Log.e(TAG, "no mail app found", ex);
					if (mListener != null)
					{
						mListener.adsViewDidEndInteraction();
					}
				}
				break;
				
			case KTFeedValueAd.KTAD_DESTINATION_TYPE_PHONE:
				// destination type is a phone call
				Intent callIntent;
				
				// define the action and crate the intent accordingly:
				if(KTNetworkUtils.checkPermissionString(getContext(), android.Manifest.permission.CALL_PHONE) == true ||
						KTNetworkUtils.checkPermissionString(getContext(), android.Manifest.permission.CALL_PRIVILEGED) == true)
				{
					// the application has the permission to CALL a phone:
					callIntent = new Intent(Intent.ACTION_CALL);	
				}
				else {
					// dial the number and let the user call or abort:
					callIntent = new Intent(Intent.ACTION_DIAL);
				}
				
				// set the phone number and action and open the activity:
				callIntent.setData(Uri.parse("tel:" + this.mCurrentAd.destination));
				try {
					// For phone and SMS, the listener hears about leaving the app before
					// startActivity runs, so it is notified even when no activity then handles the
					// intent.
					if(mListener != null) {
						mListener.adsViewWillLeaveApplication();
					}
					getContext().startActivity(callIntent);
				} catch (ActivityNotFoundException ex) {
					if (mListener != null) {
						mListener.adsViewDidEndInteraction();
					}
				}
				break;
				
			case KTFeedValueAd.KTAD_DESTINATION_TYPE_SMS:
				// destination type is SMS
				// define an SMS intent and send the ad
				Uri smsUri = Uri.fromParts("sms", this.mCurrentAd.destination, null);
				Intent smsIntent = new Intent(Intent.ACTION_VIEW, smsUri);
				
				// setType clears the intent's data, so the sms: URI is set again afterwards.
				smsIntent.setType("text/plain");
				smsIntent.putExtra("sms_body", this.mCurrentAd.messageText); 
				smsIntent.setData(smsUri);
				
				try {
					if(mListener != null) {
						mListener.adsViewWillLeaveApplication();
					}
					getContext().startActivity(smsIntent);
				} catch (ActivityNotFoundException ex) {
					if (mListener != null) {
						mListener.adsViewDidEndInteraction();
					}
				}
			};
		} // end if - destination is not void
		
		// The click guard is released once the destination has been launched or has failed.
		mAlreadyTouched = false;
	}

	private void playAudioOrVideoFullScreen(String destinationURL) {
		// TODO: media player
	}

	@Override
	public void feedValueAdRequestDidLoadAds(KTFeedValueAdRequest sender, List<KTFeedValueAd> loadedAds) {
		// load the add at random between the available ones:
		
		if(loadedAds.size() > 0) {
			
			KTFeedValueAd[] tempAds = loadedAds.toArray(new KTFeedValueAd[loadedAds.size()]);
			
			// Verify that there is ads...
			if (tempAds != null) {
				// Ads are only replaced when the server returned at least one. An empty result
				// keeps the previous set and reports a failure.
				mLoadedAds = tempAds;
			}
			
			// Load a random Ad
			loadAdAtRandom();
			
			// Clean-up the ads request
			if (sender == mAdsRequest)
			{
				mAdsRequest = null;
			}
		} else {
			if (mListener != null)
			{
				mListener.adsViewDidFailWithError(this, "No feedvalue ads available");
			}
		}
	}

	@Override
	public void feedValueAdRequestDidFailWithError(KTFeedValueAdRequest sender, String failureString) {
		// A failure from an old request that was cancelled does not clear the current one.
		if (sender == mAdsRequest)
		{
			mAdsRequest = null;
		}
		if (mListener != null)
		{
			mListener.adsViewDidFailWithError(this, failureString);
		}
	}

	@Override
	public void feedValueAdRequestDidLoadAdContentForAd(KTFeedValueAdRequest sender, Object contentData, KTFeedValueAd ad) {
		// nothing to do here
	}

	@Override
	public void feedValueContentViewDidLoadContent(KTFeedValueContentView sender) {
		// Callbacks from a content view that is no longer the pending one are ignored.
		if (sender == mNextContentView)
		{
			if (mDebugMode) Log.d(TAG,"feedValueContentViewDidLoadContent");
			// This swaps in the next ad and its view before adDidFinishLoad, which reads
			// mCurrentAd and mCurrentContentView.
			if (mNextContentView != mCurrentContentView)
			{
				// stop & remove old content view:
				if (mCurrentContentView != null)
				{
					mCurrentContentView.stopContent();
				}

				removeView(mCurrentContentView);

				mCurrentContentView = mNextContentView;
				mNextContentView = null;
				addView(mCurrentContentView);
			}

			if (mCurrentAd != mNextAd)
			{
				mCurrentAd = mNextAd;
				mNextAd = null;
			}

			adDidFinishLoad();

		}
	}

	@Override
	public void feedValueContentViewDidFailLoadContentWithError(KTFeedValueContentView sender, String error) {
		if (mListener != null)
		{
			mListener.adsViewDidFailWithError(this, error);
		}
	}

	@Override
	public void feedValueContentViewDidClick(KTFeedValueContentView sender) {
		// Taps on the content view go through the same click handling as taps on this layout.
		onClick(null);		
	}

	private class UnExpendRunnable implements Runnable {
		@Override
		public void run() {
			// unexpend
			setExpendedAnimated(false, true);
		}
	}
	
	private void shouldOpenAd() {
		if(mCurrentAd.askToOpen == true)
		{
			// Set button text & alert text
			String ok = "Yes";
			String cancel = "No";
			String message = "";
			String alertTitle = "Commercial Link";
			
			switch (mCurrentAd.destinationType) {
			case KTFeedValueAd.KTAD_DESTINATION_TYPE_SOUND:
				message = "Play message ?";
				break;
			case KTFeedValueAd.KTAD_DESTINATION_TYPE_VIDEO:
				message = "Play video ?";
				break;
			case KTFeedValueAd.KTAD_DESTINATION_TYPE_WEBPAGE:
				if (mCurrentAd.openInApp) {
					message = "Open link ?";
				} else {
					message = "Open with Navigator ?";
				}
				break;
			case KTFeedValueAd.KTAD_DESTINATION_TYPE_APPSTORE:
				message = "Open with Android Market ?";
				break;
			case KTFeedValueAd.KTAD_DESTINATION_TYPE_MAIL:
				message = "Open Mail ?";
				break;
			// For phone and SMS, the dialog shows the raw destination with no title, so the user
			// sees the number before going ahead.
			case KTFeedValueAd.KTAD_DESTINATION_TYPE_PHONE:
				message = this.mCurrentAd.destination;
				cancel = "Cancel";
				ok = "Call";
				alertTitle = "";
				break;
			case KTFeedValueAd.KTAD_DESTINATION_TYPE_SMS:
				message = this.mCurrentAd.destination;
				cancel = "Cancel";
				ok = "SMS";
				alertTitle = "";
				break;
			default:
				message = this.mCurrentAd.destination;
				break;
			}

			// Create Alert Dialog Builder
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(alertTitle);
			builder.setMessage(message);
			builder.setCancelable(true);
			
			// Set YES Button action
			builder.setPositiveButton(ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {		
							
							// Send the click hit (type 2).
							mStatManager.sendHit(KTAdsStatManager.KTADSSTATMANAGER_HIT_TYPE_OPEN, mCurrentAd, mCurrentAdsParams.advertisingSection, mCurrentAdsParams.advertisingSubSection, 
									KTUserProfile.standardProfile(), KTAdsManagerUtils.getApplicationVersion(getContext()),
									KTNetworkUtils.getConnection(getContext()));

							openDisplayedAd();
							dialog.dismiss();
						}
					});
			
			// Set NO Button action
			builder.setNegativeButton(cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();

						}
					});
			
			// Show Dialog
			AlertDialog alert = builder.create();
			// Choosing No, pressing Back or touching outside all end here. The interaction ends
			// and the click guard is released.
			alert.setOnCancelListener(new DialogInterface.OnCancelListener(){

				@Override
				public void onCancel(DialogInterface dialog) {
					// Stop loading
					if (mListener != null) {
						mListener.adsViewDidEndInteraction();
					}
					mAlreadyTouched = false;
				}
			});
			alert.show();
		}
		else {
			// Don't activate pop up, simply display add
			// Send the click hit (type 2).
			mStatManager.sendHit(KTAdsStatManager.KTADSSTATMANAGER_HIT_TYPE_OPEN, mCurrentAd, mCurrentAdsParams.advertisingSection, mCurrentAdsParams.advertisingSubSection, 
					KTUserProfile.standardProfile(), KTAdsManagerUtils.getApplicationVersion(getContext()),
					KTNetworkUtils.getConnection(getContext()));
			// Open the add
			openDisplayedAd();
		}
	}
	
	@Override
	public void statManagerDidFailSendHit(int type, KTFeedValueAd hitAd, KTUserProfile userInfo, String error) {
		if (mDebugMode) {
			Log.d(TAG, "Send stat failed because : " + error);

			switch (type) {
			case KTAdsStatManager.KTADSSTATMANAGER_HIT_TYPE_OPEN:
			Log.d(TAG, "So Can't launch ad destination");
				break;
			}
		}
	}

	public KTFeedValueAd getCurrentAd() {
		return this.mCurrentAd;
	}	
}
