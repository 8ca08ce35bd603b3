package com.cyvivik.feedget.adsmanager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cyvivik.feedget.installtracker.KTInstallTracker;
import com.cyvivik.feedget.udid.KTUDIDServiceManager;
import com.cyvivik.feedget.utility.KTNetworkUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class KTAdsLayout extends LinearLayout implements KTAdsAdapter.KTAdsAdapterListener, KTAdsStatManager.KTAdsStatManagerListener {
	
	private static final String TAG = "KTAdsLayout";
	
	//debug
	protected static boolean mDebugMode = false;
	
	private static int mNbHubUselessAttempts = 0;
	
	//View/Context
	WeakReference<Activity> activityReference;
    
    final Handler handler = new Handler();
    
    //ScheduledThread for the adserver rotation; shut down by onDestroy, after which new tasks are dropped
    final ScheduledExecutorService scheduler =    
    	     new ScheduledThreadPoolExecutor(1, new ThreadPoolExecutor.DiscardPolicy());
    
    private boolean mHasWindow = false;
    private boolean mIsStopped = false;
    private boolean mIsScheduled = false;
    private boolean interactionInProgress = false;
    private boolean rotateAtInteractionEnd = false;
    
    boolean mIsInterstitial = false;
	private int mMaxWidth = -1;
	private int mMaxHeight = -1;
	private int mSection = -1;
	private int mSubSection = -1;
	private KTAdSize mAdSize = KTAdSize.BANNER_320_50;
    
    //drawable Id to use for default display
    static int mDrawableStopId = -1;
    static int mDrawableRefreshId = -1;
    static int mDrawablePreviousId = -1;
    static int mDrawableNextId = -1;
    
    //KTAdsParameters
    private KTAdsParameters mAdsParams;
    
    //Current adsManager response
    private KTHubResponse mHubResponse;
    
    private WeakReference<LinearLayout> mSuperViewReference;
    
    //adsAdapter
	private KTAdsAdapter mAdsAdapter;
	
	//adsManager
	private KTAdsManager mAdsManager;
	
	private KTAdsStatManager mStatManager;
	
	private KTAdsLayoutListener mListener;
	
	/*
	 * Static list of test devices
	 */
	private static List<String> mTestDevices = null;
	
	public KTAdsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The context must be an Activity, or this cast throws ClassCastException.
		internalInit((Activity) context);
	}
	
	boolean isStopped() {
		return mIsStopped;
	}

	public static void setDrawableStopId(int drawableStopId) {
		KTAdsLayout.mDrawableStopId = drawableStopId;
	}

	public static void setDrawableRefreshId(int drawableRefreshId) {
		KTAdsLayout.mDrawableRefreshId = drawableRefreshId;
	}

	public static void setDrawablePreviousId(int drawablePreviousId) {
		KTAdsLayout.mDrawablePreviousId = drawablePreviousId;
	}
	
	public static void setDrawableNextId(int drawableNextId) {
		KTAdsLayout.mDrawableNextId = drawableNextId;
	}
	
	public void setIsInterstitial(boolean isInterstitial) {
		this.mIsInterstitial = isInterstitial;
	}

	/**
	 * The setters also update the shared parameters, because mAdsParams was filled with the field
	 * values at construction and would otherwise keep the old ones.
	 */
	public void setMaxWidth(int width) {
		this.mMaxWidth = width;
		this.mAdsParams.bannerWidth = width;
	}
	
	public void setMaxHeight(int height) {
		this.mMaxHeight = height;
		this.mAdsParams.bannerHeight = height;
	}
	
	public void setSection(int section) {
		this.mSection = section;
		this.mAdsParams.advertisingSection = section;
	}
	
	public void setSubSection(int subSection) {
		this.mSubSection = subSection;
		this.mAdsParams.advertisingSubSection = subSection;
	}
	
	public void setBannerFormat(KTAdSize newAdSize) {
		this.mAdSize = newAdSize;
	}
	
	/**
	 * The test device list is static and shared by all layouts; duplicates are kept.
	 */
	public static void addDevice(String deviceId) {
		if (KTAdsLayout.mTestDevices == null) {
			KTAdsLayout.mTestDevices = new ArrayList<String>();
		}
		KTAdsLayout.mTestDevices.add(deviceId);
	}
	
	public void setListener(KTAdsLayoutListener listener) {
		this.mListener = listener;
	}
	
	/*
	 * This class must be explicitly initialized by the developer
	 * by calling the static method init with the context value
	 */
	public static void init(Context context) {
		
		// A null context is rejected with IllegalArgumentException before any state is changed.
		if (context == null) {
			throw new IllegalArgumentException("You must give a valid context object to initialize the component");
		}
		
		KTAdsLayout.feedValueApplicationID = KTAdsManagerUtils.getApplicationIDFromMetaData(context);
		
		//add UUID to userProfile
		KTUserProfile profile = KTUserProfile.standardProfile();
		//check to see if our KTUDIDService is already initialized
		if (TextUtils.isEmpty(profile.getUuid())) {
			if (KTUDIDServiceManager.isInitialized()) {
				profile.setUuid(KTUDIDServiceManager.getUDID());
			} else {
				KTUDIDServiceManager.sync(context);
			}
		}
		
		//get the singleton KTInstallTracker
		KTInstallTracker.getInstance(context, KTAdsLayout.feedValueApplicationID);
	}
	
	/*
	 * Could specify which server you'd like to use
	 * mode 1 uses the dev servers
	 */
	public static void setServerMode(int newServerMode) {
		switch (newServerMode) {
		case KTAdsManager_Constants.COMPONENT_TEST_MODE :
			KTAdsManager_Constants.mServerMode = newServerMode;
			KTAdsManager_Constants.HUB_SERVER_URL = "http://dev-ads.sample-network.example/getadserver.php";
			KTAdsManager_Constants.ADS_SERVER_FEEDVALUE_URL = "http://dev-ads.sample-network.example/getads.php";
			KTAdsManager_Constants.STAT_SERVER_FEEDVALUE_URL = "http://dev-ads.sample-network.example/tracking.html";
			KTInstallTracker.setServerMode(KTInstallTracker.COMPONENT_TEST_MODE);
			break;
		case KTAdsManager_Constants.INTEGRATION_TEST_MODE :
			KTAdsManager_Constants.mServerMode = newServerMode;
			KTAdsManager_Constants.HUB_SERVER_URL = "http://hub.sample-network.example/getadserver.php";
			KTAdsManager_Constants.ADS_SERVER_FEEDVALUE_URL = "http://ads.sample-network.example/getads.php";
			KTAdsManager_Constants.STAT_SERVER_FEEDVALUE_URL = "http://ads.sample-network.example/tracking.html";
			KTInstallTracker.setServerMode(KTInstallTracker.INTEGRATION_TEST_MODE);
			break;
		case KTAdsManager_Constants.PRODUCTION_MODE :
			KTAdsManager_Constants.mServerMode = newServerMode;
			KTAdsManager_Constants.HUB_SERVER_URL = "http://hub.sample-network.example/getadserver.php";
			KTAdsManager_Constants.ADS_SERVER_FEEDVALUE_URL = "http://ads.sample-network.example/getads.php";
			KTAdsManager_Constants.STAT_SERVER_FEEDVALUE_URL = "http://ads.sample-network.example/tracking.html";
			KTInstallTracker.setServerMode(KTInstallTracker.PRODUCTION_MODE);
			break;
		default:
			if (mDebugMode) Log.d(TAG, "No correct serverMode selected : " + newServerMode  + " old mode kept");
			break;
		}
	}
	
	/*
	 * appId initialized with meta data value 
	 * in AndroidManifest
	 */
	public static void setFeedValueApplicationID(String applicationID) {
		if (!TextUtils.equals(KTAdsLayout.feedValueApplicationID, applicationID)) {
			KTAdsLayout.feedValueApplicationID = applicationID;
		}
	}
	
	public static String getFeedValueApplicationID() {
		return KTAdsLayout.feedValueApplicationID;
	}
    static String feedValueApplicationID;
	
	public KTAdsLayout(Activity context) {
		this(context, null);
	}
	    
	private void internalInit(Activity context) {
		
		activityReference = new WeakReference<Activity>(context);
		// A weak reference to the layout itself, so scheduled work does not keep it alive.
		mSuperViewReference = new WeakReference<LinearLayout>(this);
		
		this.mAdsParams = new KTAdsParameters();
		this.mAdsParams.bannerHeight = this.mMaxHeight;
		this.mAdsParams.bannerWidth = this.mMaxWidth;
		this.mAdsParams.advertisingSection = this.mSection;
		this.mAdsParams.advertisingSubSection = this.mSubSection;
		
		mHasWindow = true;
		
        this.setClipChildren(false);
        
        mStatManager = new KTAdsStatManager();
        mStatManager.setListener(this);
        
        KTNetworkUtils.getMNC(context);
    }
	
	//set if we are in debug mode or not
	public static void setDebugMode(boolean debugMode) {
		//super class
		KTAdsLayout.mDebugMode = debugMode;
		//internal packages
		KTAdsManager.mDebugMode=debugMode;
		KTAdsAdapter.mDebugMode=debugMode;
		KTAdsManagerUtils.mDebugMode=debugMode;
		KTAdsStatManager.sDebugMode=debugMode;
		//external adapters
		KTAdsViewFeedValue.mDebugMode=debugMode;
		KTFeedValueAdRequest.mDebugMode=debugMode;
		KTFeedValueContentView.mDebugMode=debugMode;
		KTWebView.mDebugMode=debugMode;
	}
	
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		int currentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int currentHeight = MeasureSpec.getSize(heightMeasureSpec);
		// Only a positive max that is smaller than the offered size caps the spec, turning it into
		// AT_MOST with the max; -1 leaves the parent's spec untouched. For example, a max width of
		// 320 with an offered 480 yields AT_MOST 320.
		widthMeasureSpec = (this.mMaxWidth > 0 && currentWidth > this.mMaxWidth) ? MeasureSpec.makeMeasureSpec(this.mMaxWidth, MeasureSpec.AT_MOST) : widthMeasureSpec;
		heightMeasureSpec = (this.mMaxHeight > 0 && currentHeight > this.mMaxHeight) ? MeasureSpec.makeMeasureSpec(this.mMaxHeight, MeasureSpec.AT_MOST) : heightMeasureSpec;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		if (visibility == View.VISIBLE) {
			mHasWindow = true;
			//is the thread already started
			if (!mIsScheduled) {
				mIsScheduled = true;
				
				//a hub response already exists, we rotate
				if (mHubResponse != null) {
					rotateThreadedNow();
				} else {
					scheduler.schedule(new InitRunnable(this, mAdsParams), 0, TimeUnit.SECONDS);
				}
			} else if (rotateAtInteractionEnd){
				//if we're supposed to rotate at end of interaction, but didn't have time to do so, we rotate now
				rotateAtInteractionEnd = false;
				rotateAdServer();
			}
		} else {
			//if we are not visible anymore
			mHasWindow = false;
		}
	}
	
	public void onResume() {
		if(mDebugMode) Log.d(TAG, "onResume");
		// we notify user as soon as possible
		if (mIsStopped) {
			mIsStopped = false;
			// An interaction left open by leaving the app is closed here, so the listener always
			// sees an end after a begin.
			if (interactionInProgress) {
				if (this.mListener != null) this.mListener.adsLayoutDidEndInteraction(this);
				interactionInProgress = false;
			}
			//is the thread already started or not
			if (!mIsScheduled) {
				mIsScheduled = true;
				//a hub response already exists, we rotate
				if (mHubResponse != null) {
					rotateThreadedNow();
				} else {
					scheduler.schedule(new InitRunnable(this, mAdsParams), 0, TimeUnit.SECONDS);
				}
			} else if (rotateAtInteractionEnd){
				//if we're supposed to rotate at end of interaction, but didn't have time to do so, we rotate now
				rotateAtInteractionEnd = false;
				rotateAdServer();
			}
		}
	}

	public void onPause() {
		if(mDebugMode) Log.d(TAG, "onPause");
		mIsStopped = true;
	}

	public void onDestroy() {
		if(mDebugMode) Log.d(TAG, "onDestroy");
		if (mAdsAdapter != null) {
			mAdsAdapter.onDestroy();
		}
		scheduler.shutdownNow();
	}
	
	//Retrieve a new AdServer from the hub
	private void rotateAdServer() {
		rotateAdServer(false);
	}
	
	/*
	 * We rotate immediatly if the network is available
	 */
	private synchronized void rotateAdServer(boolean isSecondChance) {
		// Hidden or paused layouts clear mIsScheduled instead of rotating, which ends the chain of
		// scheduled rotations until onWindowVisibilityChanged or onResume restarts it.
		if (mHasWindow && !mIsStopped) {
			// A rotation during a user interaction is deferred and replayed by
			// adsDidEndInteraction, onResume or the next VISIBLE change.
			if (!interactionInProgress) {
				int currentConnectionStateInt = -1;
				Context activity = activityReference.get();
				if (activity != null) {
					currentConnectionStateInt = KTNetworkUtils.getConnection(activity);
				}
				
				if(mDebugMode) Log.i(TAG, "Rotating AdServer");
				//We stop if there is no internet access anymore
				if (currentConnectionStateInt != 0) {
					scheduler.schedule(new InitRunnable(this, mAdsParams, isSecondChance), 0, TimeUnit.SECONDS);
				}
			} else {
				if(mDebugMode) Log.d(TAG, "Rotation while interaction in progress, will rotate at end");
				rotateAtInteractionEnd = true;
			}
		} else {
			mIsScheduled = false;
		}
	}
	
	/*
	 * Handle Ad depending of result
	 */
	private void handleAd() {
		// With no hub response, the hub call that cleared it has scheduled its own retry, so
		// rotateThreadedDelayed schedules nothing.
		if (mHubResponse == null) {
			if (mDebugMode) Log.e(TAG, "mHubResponse is null so we can't handle the Ad");
			rotateThreadedDelayed();
		} else {
			if(mDebugMode) Log.d(TAG, "Showing Ad from AdServer with id : " + mHubResponse.adServerFeedValueId + " with refreshTime : " + mHubResponse.refreshTime);
			
			try {
				mAdsParams.setHubParameters(mHubResponse.hubParameter);
				mAdsParams.setAdBannerSize(this.mAdSize);
				if (KTAdsLayout.mTestDevices != null) mAdsParams.setTestDevices(KTAdsLayout.mTestDevices);
				
				//current view
				LinearLayout currentView = mSuperViewReference.get();
				//we have to clean the current view before the new adapter sets its own
				if (currentView != null) {
					// The old views are removed and the old adapter destroyed before the factory
					// builds the new adapter, so the new adapter's view is never added next to the
					// previous one.
					currentView.removeAllViews();
					
					//cleaning the mAdsAdapter of previous AdServer
					if (mAdsAdapter != null) mAdsAdapter.onDestroy();
					
					//start the "good" adapter using factory
					mAdsAdapter = KTAdsAdapter.handle(this, mHubResponse.adServerFeedValueId, mAdsParams, this);
				}
			} catch (Throwable t) {
				Log.w(TAG, "Caught an exception in adapter:", t);
				this.rotateThreadedNow(true);
			}
		}
	}
	
	void rotateThreadedNow() {
		this.rotateThreadedNow(false);
	}
	
	void rotateThreadedNow(boolean isSecondChance) {
		// calling rotate right now
		scheduler.schedule(new RotateAdRunnable(this, isSecondChance), 0, TimeUnit.SECONDS);
	}

	void rotateThreadedDelayed() {
		this.rotateThreadedDelayed(false);
	}
	
	/*
	 * Threaded rotation depending of the "refreshTime" parameter of the current AdServer
	 * "refreshTime" is given by the Hub
	 */
	void rotateThreadedDelayed(boolean isSecondChance) {
		// calling rotate after refreshTime; the response is read once, as a hub call may clear it
		KTHubResponse hubResponse = mHubResponse;
		if (hubResponse != null && hubResponse.refreshTime != -1) {
			if (mDebugMode) Log.d(TAG, "Will call rotateAds() in " + hubResponse.refreshTime + " seconds");
			scheduler.schedule(new RotateAdRunnable(this, isSecondChance), hubResponse.refreshTime, TimeUnit.SECONDS);
		}
	}	

	void rollover() {
		rotateThreadedNow();
	}
	
	private void pushSubView(ViewGroup view) {
		LinearLayout currentView = mSuperViewReference.get();
		if (currentView != null) {
			currentView.removeAllViews();
			currentView.addView(view);
			if(mDebugMode) Log.d(TAG, "Added AdView to KTAdsLayout");
			
			//only spawn an ad hit if it is not the default Ad, and while the hub response is there
			KTHubResponse hubResponse = mHubResponse;
			if (hubResponse != null && hubResponse.adServerFeedValueId != KTAdsManager_Constants.KTADSMANAGER_FEEDVALUE_IDENTIFIER) {
				//spawn an ad hit
				mStatManager.sendHit(KTAdsStatManager.KTADSSTATMANAGER_HIT_TYPE_DISPLAY, Integer.toString(hubResponse.adServerFeedValueId), mAdsParams.advertisingSection, mAdsParams.advertisingSubSection, KTUserProfile.standardProfile(), KTAdsManagerUtils.getApplicationVersion(getContext()), KTNetworkUtils.getConnection(getContext()));
			}
		}
	}
	
	void displayInterstitial() {
		// This assumes an adapter exists whenever the layout is interstitial.
		if (this.mIsInterstitial) mAdsAdapter.displayInterstitial();
	}
	
	// ADS ADAPTER LISTENER
	@Override
	public synchronized void adsDidBeginInteraction() {
		if (this.mListener != null) this.mListener.adsLayoutDidBeginInteraction(this);
		this.interactionInProgress = true;
	}

	@Override
	public synchronized void adsWillLeaveApplication() {
		if (this.mListener != null) this.mListener.adsLayoutWillLeaveApplication(this);
		// Leaving the application ends the interaction flag without replaying a deferred rotation;
		// onResume or the next VISIBLE change replays it.
		this.interactionInProgress = false;
	}

	@Override
	public synchronized void adsDidEndInteraction() {
		if (this.mListener != null) this.mListener.adsLayoutDidEndInteraction(this);
		this.interactionInProgress = false;
		//if we were supposed to rotate at the end of the interaction, we will do it now
		if (rotateAtInteractionEnd) {
			rotateAtInteractionEnd = false;
			rotateAdServer();
		}
	}
	
	// STAT MANAGER LISTENER
	@Override
	public void statManagerDidSendHit(int hitType, KTFeedValueAd ad, KTUserProfile userInfo) {
		if (mDebugMode && ad != null) {
			Log.d(TAG, "Hit (type:" + hitType + ") for Ad " + ad.adID + " sent successfully");
		}
	}

	@Override
	public void statManagerDidFailSendHit(int hitType, KTFeedValueAd ad, KTUserProfile userInfo, String error) {
		if (mDebugMode && ad != null) {
			Log.d(TAG, "Hit (type:" + hitType + ") for Ad " + ad.adID + " failed to be sent with error : " + error);
		}
	}

	@Override
	public void adsDidLoadAd(float displayTime) {
		if (this.mListener != null) this.mListener.adsLayoutDidLoadAdWithDisplayTime(this, displayTime);
	}

	@Override
	public void adsDidFailLoadAdWithError(String error) {
		// A failed load retries immediately as a second chance so the hub can be asked for a
		// different ad server.
		this.rotateThreadedNow(true);
	}

	@Override
	public void adsWillTouchAd() {
		//send a click hit if the ad is not the default ad
		if (mHubResponse != null && mHubResponse.adServerFeedValueId != KTAdsManager_Constants.KTADSMANAGER_FEEDVALUE_IDENTIFIER) {
			mStatManager.sendHit(KTAdsStatManager.KTADSSTATMANAGER_HIT_TYPE_OPEN, Integer.toString(mHubResponse.adServerFeedValueId), mAdsParams.advertisingSection, mAdsParams.advertisingSubSection, KTUserProfile.standardProfile(), KTAdsManagerUtils.getApplicationVersion(this.getContext()), KTNetworkUtils.getConnection(this.getContext()));
		}
	}
	
	public static interface KTAdsLayoutListener {
		
		public abstract void adsLayoutDidLoadAdWithDisplayTime(KTAdsLayout adView, float displayTime);
    	
    	public abstract void adsLayoutDidFailLoadAdWithError(KTAdsLayout adView, String error);
    	
    	public abstract void adsLayoutDidBeginInteraction(KTAdsLayout adView);
    	
    	public abstract void adsLayoutWillLeaveApplication(KTAdsLayout adView);
    	
    	public abstract void adsLayoutDidEndInteraction(KTAdsLayout adView);
		
	}
	
	//Main thread runnable that handle the current ad
	private static class HandleAdRunnable implements Runnable {
		private final WeakReference<KTAdsLayout> adsLayoutReference;
	    public HandleAdRunnable(KTAdsLayout adsLayout) {
	    	this.adsLayoutReference = new WeakReference<KTAdsLayout>(adsLayout);
	    }
	    
	    public void run() {
    		KTAdsLayout layout = adsLayoutReference.get();
    		if (layout != null) layout.handleAd();
    	}
	}
	
	//Runnable for rotation
	private static class RotateAdRunnable implements Runnable {
		private final WeakReference<KTAdsLayout> mAdsLayoutReference;
		private final boolean mIsSecondChance;
		
		public RotateAdRunnable(KTAdsLayout adsLayout, boolean isSecondChance) {
			this.mAdsLayoutReference = new WeakReference<KTAdsLayout>(adsLayout);
			this.mIsSecondChance = isSecondChance;
		}

		@Override
		public void run() {
			KTAdsLayout layout = mAdsLayoutReference.get();
			if (layout != null) layout.rotateAdServer(this.mIsSecondChance);
		}
	}
	
	//Runnable for ad initialisation
	private static class InitRunnable implements Runnable {
		// prevent infinite calls if there is no internet or no AdServer available
		static final int NB_MAX_SECOND_LUCK_ATTEMPTS = 7;
		private final WeakReference<KTAdsLayout> mAdsLayoutReference;
		private final boolean mIsSecondChance;
		private final KTAdsParameters mAdsParams;
	    
	    public InitRunnable(KTAdsLayout adsLayout, KTAdsParameters adsParams) {
	    	this(adsLayout, adsParams, false);
	    }
	    
	    /*
	     * if we are in a "second chance", we will call the hub with a specific parameter
	     */
	    public InitRunnable(KTAdsLayout adsLayout, KTAdsParameters adsParams, boolean isSecondChance) {
	    	this.mAdsLayoutReference = new WeakReference<KTAdsLayout>(adsLayout);
	    	this.mAdsParams = adsParams;
	    	this.mIsSecondChance = isSecondChance;
		}
	    
	    @SuppressWarnings("synthetic-access")
		public void run() {
	    	KTAdsLayout layout = mAdsLayoutReference.get();
	    	if (layout != null) {
	    		Activity activity = layout.activityReference.get();
	    		if (activity != null) {
	    			// The manager is created once per layout and reused; without an application id
	    			// nothing is scheduled again, so the layout stays empty until it is shown or
	    			// resumed and the cycle restarts.
	    			if (layout.mAdsManager == null) {
		    	    	//initialize AdsManager with adsId and context
		    	    	try {
		    	    		layout.mAdsManager = new KTAdsManager(new WeakReference<Context>(activity.getApplicationContext()), this.mAdsParams);
		    	    		if (KTAdsLayout.mDebugMode) {
		    	    			Log.i(TAG, "adsParams : maxH " + mAdsParams.bannerHeight + " maxW " + mAdsParams.bannerWidth + " sec " + mAdsParams.advertisingSection
		    	        			+ " subSec " + mAdsParams.advertisingSubSection);
		    	    		}
		    	    	} catch (KTAdsManagerNoAppIDException e) {
		    	    		Log.e(TAG, "Need to specify an appID either in AndroidManifest.xml or by KTAdsManager.setFeedValueApplicationID()", e);
		    	    		// we can't go on
		    	    		return;
		    	    	}
	    			}
	    	    	
	    	    	//if view is not visible anymore we have to stop the process
	    	    	if (!layout.mHasWindow) {
	    	    		layout.mIsScheduled = false;
	    	        	return;
	    	    	} else {
	    	    		
	    	    		String prevAdservers = null;
    					// A second chance only passes the previously tried ad servers to the hub
    					// when the last response listed some; otherwise prevAdservers stays null
    					// and the call is a plain hub request.
    					if (this.mIsSecondChance && layout.mAdsManager != null && layout.mAdsManager.mHubResponse != null && !TextUtils.isEmpty(layout.mAdsManager.mHubResponse.prevAdServersId)) {
    						prevAdservers = layout.mAdsManager.mHubResponse.prevAdServersId;
    						mNbHubUselessAttempts++;
    					}
	    	    		
	    	    		// Counter is static, so every layout in the process shares it; it only
	    	    		// grows on second-chance calls that carry previous ad server ids, and once
	    	    		// it reaches 7 the hub is no longer called and the cycle restarts after 30
	    	    		// seconds with the counter back at 0.
	    	    		if (mNbHubUselessAttempts < NB_MAX_SECOND_LUCK_ATTEMPTS) {
		    				layout.mAdsManager.callHub(prevAdservers);
		    				layout.mHubResponse = layout.mAdsManager.mHubResponse;
		    				// An adServerFeedValueId of 0 is handled the same as no response: the
		    				// listener is told on the main thread and this same runnable is
		    				// rescheduled in 30 seconds.
		    				if (layout.mHubResponse == null || layout.mHubResponse.adServerFeedValueId == KTAdsManager_Constants.KTADSMANAGER_NONE) {
		    					// we are going to try to call the Hub a second time
		    		    		layout.handler.post(new OnAdFailedRunnable(layout, "Failed to found an Hub after calling ad server " + prevAdservers));
		    		    		// Retrying schedules the same runnable again, which keeps its
		    		    		// second-chance flag and parameters.
		    		    		layout.scheduler.schedule(this, 30000, TimeUnit.MILLISECONDS);
		    		    		if (layout.mAdsManager.mHubResponse != null) {
		    		    			// Clearing the previous ids makes the next retry start without
		    		    			// them, and the counter reset gives it the full allowance of
		    		    			// attempts.
		    		    			layout.mAdsManager.mHubResponse.prevAdServersId = null;
		    		    		}
		    		    		mNbHubUselessAttempts = 0;
		    				} else {
								// handleAd touches views, so it is posted to the main-thread
								// handler instead of running on the scheduler thread.
								layout.handler.post(new HandleAdRunnable(layout));
		    				}
	    	    		} else {
	    	    			layout.handler.post(new OnAdFailedRunnable(layout, "Failed to found an ad server with ads after " + mNbHubUselessAttempts + " attempts. AdServer tried=" + prevAdservers));
    	    				layout.scheduler.schedule(this, 30000, TimeUnit.MILLISECONDS);
    	    				if (layout.mAdsManager.mHubResponse != null) {
    	    					layout.mAdsManager.mHubResponse.prevAdServersId = null;
    	    				}
    	    				mNbHubUselessAttempts = 0;
    	    			}
	    	    	}
	    		}
		    	
	    	}
	    }
	}
	
	static class ViewAdRunnable implements Runnable {
		
		private final WeakReference<KTAdsLayout> mAdsLayoutReference;
		private final ViewGroup mNextView;
		
	    public ViewAdRunnable(KTAdsLayout layout, ViewGroup nextView) {
	    	mAdsLayoutReference = new WeakReference<KTAdsLayout>(layout);
	    	this.mNextView = nextView;
	    }
	    
	    public void run() {
    		KTAdsLayout layout = mAdsLayoutReference.get();
    		if (layout != null) layout.pushSubView(mNextView);
	    }
	}

	private static class OnAdFailedRunnable implements Runnable {
		
		private final WeakReference<KTAdsLayout> adsLayoutReference;
		private String mError;
		
	    public OnAdFailedRunnable(KTAdsLayout layout, String error) {
	    	adsLayoutReference = new WeakReference<KTAdsLayout>(layout);
	    	mError = error;
	    }
	    
	    public void run() {
	    	KTAdsLayout layout = adsLayoutReference.get();
    		if (layout != null && layout.mListener != null) layout.mListener.adsLayoutDidFailLoadAdWithError(layout, mError);
	    }
	}
}
