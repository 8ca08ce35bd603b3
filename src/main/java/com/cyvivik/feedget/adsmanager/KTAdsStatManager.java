/*
 * Sends ad tracking hits to the stat server and reports each outcome to a listener. sendHit packs
 * its arguments into a KTFeedValueStat and queues a SendHitRunnable on a one-thread executor. That
 * worker builds the GET URL with createStatURL, runs the request and posts a CallbacksRunnable to
 * a static Handler. The listener is therefore called on the Handler's thread with either success
 * or an error string. Hits go out one at a time, in the order sendHit was called.
 */
package com.cyvivik.feedget.adsmanager;

import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.cyvivik.feedget.utility.KTNetworkUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Internal class used to send ad stats
 */
public class KTAdsStatManager{

	/**
	 * Created lazily on the worker thread the first time a hit is sent, then reused for later hits
	 * from this instance.
	 */
	private HttpClient mStatHttpClient;

	private static final String TAG = "KTAdsStatManager";

	static final int KTADSSTATMANAGER_HIT_TYPE_DISPLAY = 1;
	static final int KTADSSTATMANAGER_HIT_TYPE_OPEN = 2;
	static final int KTADSSTATMANAGER_HIT_TYPE_OPEN_CONFIRM = 3;
	/**
	 * When true, each request URL and response status line is logged.
	 */
	protected static boolean sDebugMode = false;

	/**
	 * A no-argument Handler binds to the Looper of the thread that initialises this class. That
	 * thread must have a Looper, and all listener callbacks run on it.
	 */
	private static final Handler sHandler = new Handler();
	/**
	 * A single worker thread serialises all requests from every instance, so hits go out in the
	 * order they were queued.
	 */
	private static final ExecutorService sExecService = Executors.newFixedThreadPool(1);

	/**
	 * Listener that will correspond to interaction that occurs with remote web server
	 */
	private KTAdsStatManagerListener mListener;

	/**
	 * Define listener for AdServer request
	 * @param listener new listener to the receiver
	 */
	public void setListener(KTAdsStatManagerListener listener) {
		mListener = listener;
	}

	/**
	 * Callbacks interface that will correspond to ad hits sent or failed to send.
	 */
	interface KTAdsStatManagerListener {
		
		/**
		 * Ad hit was sent successfully
		 */
		void statManagerDidSendHit(int type, KTFeedValueAd ad, KTUserProfile userInfos);

		/**
		 * Ad hit was not sent because an error occurred
		 */
		void statManagerDidFailSendHit(int type, KTFeedValueAd ad, KTUserProfile userInfos, String error);
	}

	KTAdsStatManager() {
		super();
	}

	/**
	 * Queues a hit for a served ad. The stat records the ad and leaves adNetwork null, so the URL
	 * carries adID and no srv.
	 */
	void sendHit(int type, KTFeedValueAd ad, int section, int subSection, KTUserProfile userInfos, String appVersion, int connectivityState) {
		KTFeedValueStat stat = new KTFeedValueStat(type, ad, section, subSection, userInfos, appVersion, connectivityState);
		sExecService.execute(new SendHitRunnable(stat));
	}

	/**
	 * Queues a hit that has no ad object. The stat records only the network identifier, so the URL
	 * may carry srv and never adID.
	 */
	void sendHit(int type, String adNetwork, int section, int subSection, KTUserProfile userInfos, String appVersion, int connectivityState) {
		KTFeedValueStat stat = new KTFeedValueStat(type, adNetwork, section, subSection, userInfos, appVersion, connectivityState);
		sExecService.execute(new SendHitRunnable(stat));
	}

	private class SendHitRunnable implements Runnable {

		private KTFeedValueStat mStat; 

		public SendHitRunnable(KTFeedValueStat aStat) {
			mStat = aStat;
		}

		@Override
		public void run() {
			// The URL is built on the worker thread, so the timezone and carrier code are read
			// when the hit is sent, not when it is queued.
			String url = mStat.createStatURL();
			try {
				HttpGet request = new HttpGet(url);
				request.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, KTAdsManager_Constants.TIME_OUT);
				if (mStatHttpClient == null) 
					mStatHttpClient = new DefaultHttpClient();
				if (sDebugMode) {
					Log.d(TAG, url);
				}
				// Each request runs and its response is read while holding the client's lock.
				synchronized (mStatHttpClient) {
					HttpResponse response = mStatHttpClient.execute(request);
					if (sDebugMode) {
						Log.d(TAG, response.getStatusLine().toString());
					}

					// Only HTTP 200 counts as success. Any other status, such as 404, is reported
					// as a failure whose error text is the status line.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { 
						sHandler.post(new CallbacksRunnable(mStat));
					}
					else {
						sHandler.post(new CallbacksRunnable(mStat, response.getStatusLine().toString()));
					}
					// The body is drained so HttpClient can release the connection for the next
					// request.
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						entity.consumeContent();
					}
				}
			}
			catch (IllegalStateException e) {
				Log.e(TAG, "Error during sending stat", e);
				sHandler.post(new CallbacksRunnable(mStat, e.getLocalizedMessage()));
			}
			catch (IOException e) {
				Log.e(TAG, "Error during sending stat", e);
				sHandler.post(new CallbacksRunnable(mStat, e.getLocalizedMessage()));
			}
			catch (IllegalArgumentException e) {
				Log.e(TAG, "Error during sending stat", e);
				sHandler.post(new CallbacksRunnable(mStat, e.getLocalizedMessage()));
			}
		}
	}

	/**
	 * Carries a finished outcome back to the Handler thread. The constructor used sets whether it
	 * reports success or failure.
	 */
	private class CallbacksRunnable implements Runnable {

		private KTFeedValueStat mStat;
		private boolean mIsSuccessfull = false;
		private String mError;
		
		public CallbacksRunnable(KTFeedValueStat aStat) {
			mStat = aStat;
			mIsSuccessfull = true;
		}

		public CallbacksRunnable(KTFeedValueStat aStat, String error) {
			mStat = aStat;
			mIsSuccessfull = false;
			mError = error;
		}
		
		
		@Override
		public void run() {
			// mListener is read when the callback runs, not when the hit was queued. If the
			// listener is null at that point, the outcome is dropped.
			KTAdsStatManagerListener listener = mListener;
			if (listener != null) {
				if (mIsSuccessfull) {
					listener.statManagerDidSendHit(mStat.type, mStat.ad, mStat.userInfos);
				}
				else {
					listener.statManagerDidFailSendHit(mStat.type, mStat.ad, mStat.userInfos, mError);
				}
			}
		}
	}

	/**
	 * One hit's data. Exactly one of ad or adNetwork is set, depending on which public constructor
	 * is used.
	 */
	private class KTFeedValueStat {

		/**
		 * Matches the in-house provider code (1). createStatURL leaves out srv for it, as it does
		 * for a null network.
		 */
		private static final String FEEDVALUE_IDENTIFIER = "1";

		int type;
		String adNetwork;
		KTFeedValueAd ad;
		int section;
		int subSection;
		KTUserProfile userInfos;
		String appVersion;
		int connectivityState;

		private static final String PARAM_NAME_EVENT_TYPE = "type";
		private static final String PARAM_NAME_AD_ID = "adID";
		private static final String PARAM_NAME_APPLICATION_ID = "appID";
		private static final String PARAM_NAME_APPLICATION_VERSION = "vapp";
		private static final String PARAM_NAME_NETWORK_ID = "srv";
		private static final String PARAM_NAME_SECTION = "cat";
		private static final String PARAM_NAME_SUB_SECTION = "sCat";
		private static final String PARAM_NAME_CONNECTIVITY = "con";
		private static final String PARAM_NAME_MNC_MCC = "mnc";
		private static final String PARAM_NAME_DEVICE = "dev";
		private static final String PARAM_NAME_DEVICE_ID = "devID";
		private static final String PARAM_NAME_LATITUDE = "lat";
		private static final String PARAM_NAME_LONGITUDE = "long";
		private static final String PARAM_NAME_DEVICE_OS = "os";
		private static final String PARAM_NAME_COMPONENT_VERSION = "ver";
		private static final String PARAM_NAME_USER_ID = "userID";
		private static final String PARAM_NAME_GENDER = "g";
		private static final String PARAM_NAME_BIRTHDAY = "bd";
		private static final String PARAM_NAME_TIMEZONE = "tz";

		KTFeedValueStat(int type, KTFeedValueAd ad, int section, int subSection, KTUserProfile userInfos, String anAppVersion, int connectivityState) {
			this(type,null,ad,section, subSection, userInfos, anAppVersion, connectivityState);
		}

		KTFeedValueStat(int type, String adNetwork, int section, int subSection, KTUserProfile userInfos, String anAppVersion, int connectivityState) {
			this(type,adNetwork,null,section, subSection, userInfos, anAppVersion, connectivityState);
		}
		
		private KTFeedValueStat(int aType, String anAdNetwork, KTFeedValueAd anAd, int aSection, int aSubSection, KTUserProfile anUserInfos, String anAppVersion, int aConnectivityState) {
			type = aType;
			adNetwork = anAdNetwork;
			ad = anAd;
			section = aSection;
			subSection = aSubSection;
			userInfos = anUserInfos;
			appVersion = anAppVersion;
			connectivityState = aConnectivityState;
		}

		/**
		 * Builds the GET URL with parameters in a fixed order. For example, type 1, section 5 and
		 * subSection 0 give "<stat url>?type=1&appID=…&cat=5&sCat=0&devID=3&dev=…". Only dev, os
		 * and vapp are URL-encoded; the other values are appended as they are.
		 */
		String createStatURL(){
			StringBuilder builder = new StringBuilder();
			builder.append(KTAdsManager_Constants.STAT_SERVER_FEEDVALUE_URL);
			builder.append("?");
			builder.append(PARAM_NAME_EVENT_TYPE);
			builder.append("=");
			builder.append(type);
			builder.append("&");
			builder.append(PARAM_NAME_APPLICATION_ID);
			builder.append("=");
			builder.append(KTAdsLayout.getFeedValueApplicationID());
			builder.append("&");
			builder.append(PARAM_NAME_SECTION);
			builder.append("=");
			builder.append(section);
			builder.append("&");
			builder.append(PARAM_NAME_SUB_SECTION);
			builder.append("=");
			builder.append(subSection);
			builder.append("&");
			builder.append(PARAM_NAME_DEVICE_ID);
			builder.append("=");
			builder.append(KTAdsParameters.deviceID());
			builder.append("&");
			builder.append(PARAM_NAME_DEVICE);
			builder.append("=");
			// If the UTF-8 lookup fails, the raw value is appended instead.
			try {
				builder.append(URLEncoder.encode(Build.DEVICE,"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				builder.append(Build.DEVICE);
			}
			builder.append("&");
			builder.append(PARAM_NAME_DEVICE_OS);
			builder.append("=");
			try {
				builder.append(URLEncoder.encode(Build.VERSION.RELEASE,"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				builder.append(Build.VERSION.RELEASE);
			}
			builder.append("&");
			builder.append(PARAM_NAME_APPLICATION_VERSION);
			builder.append("=");
			try {
				// String.valueOf turns a null appVersion into the text "null" before encoding, so
				// the parameter is never empty.
				builder.append(URLEncoder.encode(String.valueOf(appVersion),"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				builder.append(appVersion);
			}
			builder.append("&");
			builder.append(PARAM_NAME_CONNECTIVITY);
			builder.append("=");
			builder.append(connectivityState);
			if (adNetwork != null && !FEEDVALUE_IDENTIFIER.equals(adNetwork)) {
				builder.append("&");
				builder.append(PARAM_NAME_NETWORK_ID);
				builder.append("=");
				builder.append(adNetwork);
			}
			builder.append("&");
			builder.append(PARAM_NAME_COMPONENT_VERSION);
			builder.append("=");
			builder.append(KTAdsManager_Constants.CURRENT_VERSION);
			// Only a stat built with an ad carries adID.
			if (ad != null) {
				builder.append("&");
				builder.append(PARAM_NAME_AD_ID);
				builder.append("=");
				builder.append(ad.adID);
			}
			// The carrier code is added only if the lookup returns a non-empty string.
			String mccMnc = KTNetworkUtils.getMNC(null);
			if (mccMnc != null && mccMnc.length() > 0) {
				builder.append("&");
				builder.append(PARAM_NAME_MNC_MCC);
				builder.append("=");
				builder.append(mccMnc);
			}
			
			// userInfos is dereferenced without a check, so every sendHit caller must pass a
			// non-null profile.
			String userId = userInfos.getUuid();
			if (!TextUtils.isEmpty(userId)) {
				builder.append("&");
				builder.append(PARAM_NAME_USER_ID);
				builder.append("=");
				builder.append(userId);
			}
			// A dateOfBirth of -1 means no birthday is known, and bd is then left out.
			if (userInfos.dateOfBirth != -1){
				builder.append("&");
				builder.append(PARAM_NAME_BIRTHDAY);
				builder.append("=");
				builder.append(userInfos.dateOfBirth);
			}
			// g is left out when gender is the not-available value.
			if (userInfos.gender != KTUserProfile.KTUSER_PROFILE_GENDER_NA){
				builder.append("&");
				builder.append(PARAM_NAME_GENDER);
				builder.append("=");
				builder.append(userInfos.gender);
			}
			
			// timezone offset in seconds
			Calendar cal = Calendar.getInstance();
			TimeZone tz = TimeZone.getDefault();
			// The offset in effect at the current moment, DST included, converted from
			// milliseconds to seconds. For example, a zone at UTC+2 gives 7200000 / 1000 = 7200.
			int timezone = tz.getOffset(cal.getTimeInMillis()) / 1000;
			builder.append("&");
			builder.append(PARAM_NAME_TIMEZONE);
			builder.append("=");
			builder.append(timezone);
			
			// Only integration-test mode adds md=t. The component-test and production modes add
			// nothing.
			if (KTAdsManager_Constants.mServerMode == KTAdsManager_Constants.INTEGRATION_TEST_MODE) {
				builder.append("&md=t");
			}
			return builder.toString();
		}
	}
}
