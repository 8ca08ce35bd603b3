/*
 * Builds the hub request URL from the ad parameters, the device, the locale and the network state.
 * It sends the URL with an HTTP GET and stores the parsed reply in mHubResponse. The constructor
 * first makes sure the user profile has a uuid, then init rejects an app without a FeedValueAppId.
 * Each callHub runs the chain callHub, handleCallHubResponse, convertStreamToString,
 * parseConfigurationString and parseHubResponseJson, and it replaces or keeps mHubResponse
 * depending on how far that chain gets.
 */
package com.cyvivik.feedget.adsmanager;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.cyvivik.feedget.udid.KTUDIDServiceManager;
import com.cyvivik.feedget.utility.KTNetworkUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONException;
import org.json.JSONObject;

class KTAdsManager
{
	/**
	 * This is null after a call with no network. Otherwise it holds the last parsed reply, which
	 * is empty when the JSON could not be read.
	 */
	KTHubResponse mHubResponse = null;

	static boolean mDebugMode = false;
	private static final String TAG = "KTAdsManager";

	private WeakReference<Context> mContextReference;
	private KTAdsParameters mAdsRequestParameters;
	
	private HttpClient mHubHttpClient;

	/**
	 * Static, so it is shared by every instance in the process. Only the first callHub that
	 * reaches URL building sends l=1.
	 */
	static boolean isFirstAdLaunch = true;

	// Extraction from Hub Response
	private static final String SERVER = "server";
	private static final String REFRESH_TIME = "refreshTime";
	private static final String PREV_SRV = "prevSrv";

	// Hub URL Parameters
	private static final String PARAM_NAME_APPLICATION_ID = "appID";
	private static final String PARAM_NAME_CATEGORY = "cat";
	private static final String PARAM_NAME_SUB_CATEGORY = "sCat";
	private static final String PARAM_NAME_BANNE_WIDTH = "w";
	private static final String PARAM_NAME_BANNE_HEIGHT = "h";
	private static final String PARAM_NAME_DEVICE_ID = "devID";
	private static final String PARAM_NAME_DEVICE = "dev";
	private static final String PARAM_NAME_DEVICE_OS = "os";
	private static final String PARAM_NAME_APPLICATION_VERSION = "vapp";
	private static final String PARAM_NAME_VERSION = "ver";
	private static final String PARAM_NAME_LOCALE = "lang";
	private static final String PARAM_NAME_IS_FIRST_LAUNCH = "l";
	private static final String PARAM_NAME_USER_ID = "userID";
	private static final String PARAM_NAME_PREVIOUS_SERVER_ID = "prevSrv";
	private static final String PARAM_NAME_TIMEZONE = "tz";
	private static final String PARAM_NAME_NETWORK_TYPE = "con";
	private static final String PARAM_NAME_MNC_MCC = "mnc";
	@SuppressWarnings("unused")
    private static final String PARAM_NAME_LATITUDE = "lat";
	@SuppressWarnings("unused")
    private static final String PARAM_NAME_LONGITUDE = "long";

	private static final String HUB_PARAMETERS = "hubParameters";
	private static final String MANAGER_CONF = "managerConf";

	public KTAdsManager(WeakReference<Context> theContextReference, KTAdsParameters theAdsParameters) throws KTAdsManagerNoAppIDException
	{		
		// Fills an empty uuid from the UDID service when that service is ready. Otherwise it only
		// starts a sync.
		KTUserProfile theUserProfile = KTUserProfile.standardProfile();
		{
			String uuid = theUserProfile.getUuid();
			if (TextUtils.isEmpty(uuid))
			{
				if (KTUDIDServiceManager.isInitialized())
					theUserProfile.setUuid(KTUDIDServiceManager.getUDID());
				else
				{
					Context theContext = theContextReference.get();
					if (theContext != null)
					{
						// The uuid stays empty for now, so callHub leaves out userID until the
						// profile gets one.
						KTUDIDServiceManager.sync(theContext);
					}
				}
			}
		}
		
		init(theContextReference, theAdsParameters);
	}

	private void init(WeakReference<Context> theContextReference, KTAdsParameters theAdsParameters)
			throws KTAdsManagerNoAppIDException
	{
		Context theContext = theContextReference.get();
		// A collected context gives a null ID and so also leads to the exception.
		String app_ID = KTAdsManagerUtils.getApplicationIDFromMetaData(theContext);
		if (app_ID == null)
			throw new KTAdsManagerNoAppIDException();
		mContextReference = theContextReference;
		mAdsRequestParameters = theAdsParameters;
	}

	// ============================================================
	// CallHubParams
	// ============================================================

	void callHub(String aPrevAdServerId)
	{
		Context theContext = mContextReference.get();
		// A collected context returns at once and leaves mHubResponse unchanged.
		if (theContext == null)
			return;

		// Get info
		int connectionType = KTNetworkUtils.getConnection(theContext);
		if (connectionType == KTNetworkUtils.KTNETWORK_TYPE_NONE)
		{
			if (mDebugMode)
			{
				Log.d(TAG, "No connection");
			}

			// With no network the previous reply is dropped.
			mHubResponse = null;
		}
		else
		{
			// Get HttpClient
			if (mHubHttpClient == null)
			{
				// Created on the first call and reused by every later call on this instance.
				mHubHttpClient = new DefaultHttpClient();
			}

			StringBuilder paramsString = new StringBuilder(KTAdsManager_Constants.HUB_SERVER_URL);

			paramsString.append("?");
			paramsString.append(PARAM_NAME_APPLICATION_ID);
			paramsString.append("=");
			paramsString.append(KTAdsLayout.getFeedValueApplicationID());
			
			// Check category of the request
			if (mAdsRequestParameters.advertisingSection < 0 || mAdsRequestParameters.advertisingSubSection < 0)
			{
				Log.e(TAG, "The category and subCategory must be setted with setSection() and setSubSection(). category=" + mAdsRequestParameters.advertisingSection +
																					   " and subCategory="+ mAdsRequestParameters.advertisingSubSection);
			}
			
			paramsString.append("&");
			paramsString.append(PARAM_NAME_CATEGORY);
			paramsString.append("=");
			paramsString.append(mAdsRequestParameters.advertisingSection);
			paramsString.append("&");
			paramsString.append(PARAM_NAME_SUB_CATEGORY);
			paramsString.append("=");
			paramsString.append(mAdsRequestParameters.advertisingSubSection);
			
			// Check dimension of the request
			if (mAdsRequestParameters.bannerHeight <= 0 || mAdsRequestParameters.bannerWidth  <= 0)
			{		
				// This throw happens before the try block, so it reaches the caller instead of the
				// IllegalArgumentException catch below.
				throw new IllegalArgumentException( "The maxHeight and maxWidth must be setted with setMaxHeight() and setMaxWidth(). Height=" + mAdsRequestParameters.bannerHeight
								+ " and Width=" + mAdsRequestParameters.bannerWidth);
			}
			
			paramsString.append("&");
			paramsString.append(PARAM_NAME_BANNE_WIDTH);
			paramsString.append("=");
			// The cast truncates, so a width of 320.7 is sent as 320.
			paramsString.append((int) mAdsRequestParameters.bannerWidth);
			paramsString.append("&");
			paramsString.append(PARAM_NAME_BANNE_HEIGHT);
			paramsString.append("=");
			paramsString.append((int) mAdsRequestParameters.bannerHeight);

			String devID = String.valueOf(KTAdsParameters.deviceID());
			paramsString.append("&");
			paramsString.append(PARAM_NAME_DEVICE_ID);
			paramsString.append("=");
			paramsString.append(devID);

			paramsString.append("&");
			paramsString.append(PARAM_NAME_DEVICE);
			paramsString.append("=");
			try
			{
				// Encoded because a device name may hold characters that are not allowed in a
				// query. UTF-8 is a charset every Java runtime must support.
				paramsString.append(URLEncoder.encode(Build.DEVICE, "UTF-8"));
			}
			catch (UnsupportedEncodingException e1)
			{
				e1.printStackTrace();
				paramsString.append(Build.DEVICE);

			}

			paramsString.append("&");
			paramsString.append(PARAM_NAME_DEVICE_OS);
			paramsString.append("=");
			try
			{
				paramsString.append(URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8"));
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
				paramsString.append(Build.VERSION.RELEASE);
			}

			paramsString.append("&");
			paramsString.append(PARAM_NAME_APPLICATION_VERSION);
			paramsString.append("=");
			paramsString.append(KTAdsManagerUtils.getApplicationVersion(theContext));

			// 0: no information about the connection
			if (connectionType != 0)
			{
				paramsString.append("&");
				paramsString.append(PARAM_NAME_NETWORK_TYPE);
				paramsString.append("=");
				paramsString.append(connectionType);

				// The operator code is added only on a carrier connection and only when it is not
				// empty.
				if (connectionType == KTNetworkUtils.KTNETWORK_TYPE_CARRIER)
				{
					String mnc = KTNetworkUtils.getMNC(theContext);
					if (mnc != null && mnc.length() > 0)
					{
						paramsString.append("&");
						paramsString.append(PARAM_NAME_MNC_MCC);
						paramsString.append("=");
						paramsString.append(mnc);
					}
				}
			}

			paramsString.append("&");
			paramsString.append(PARAM_NAME_VERSION);
			paramsString.append("=");
			paramsString.append(KTAdsManager_Constants.CURRENT_VERSION);

			if (!TextUtils.isEmpty(aPrevAdServerId))
			{
				paramsString.append("&");
				paramsString.append(PARAM_NAME_PREVIOUS_SERVER_ID);
				paramsString.append("=");
				paramsString.append(aPrevAdServerId);
			}

			String lParam = isFirstAdLaunch ? "1" : "0";
			paramsString.append("&");
			paramsString.append(PARAM_NAME_IS_FIRST_LAUNCH);
			paramsString.append("=");
			paramsString.append(lParam);

			// Cleared after the first attempt whether or not the request then succeeds.
			isFirstAdLaunch = false;

			KTUserProfile theUserProfile = KTUserProfile.standardProfile();
			{
				String userId = theUserProfile.getUuid();
				if (!TextUtils.isEmpty(userId))
				{
					paramsString.append("&");
					paramsString.append(PARAM_NAME_USER_ID);
					paramsString.append("=");
					paramsString.append(userId);
				}
			}
			
			Locale loc = Locale.getDefault();
			if (loc != null)
			{
				paramsString.append("&");
				paramsString.append(PARAM_NAME_LOCALE);
				paramsString.append("=");
				paramsString.append(loc.toString());
			}

			Calendar calendar = Calendar.getInstance();

			TimeZone tz = TimeZone.getDefault();
			// Offset in seconds at the current time, so daylight saving is included. For example
			// UTC+2 gives 7200000 / 1000 = 7200.
			int offset = tz.getOffset(calendar.getTimeInMillis()) / 1000;
			paramsString.append("&");
			paramsString.append(PARAM_NAME_TIMEZONE);
			paramsString.append("=");
			paramsString.append(offset);
			
			// mode de debug du serveur
			if (KTAdsManager_Constants.mServerMode == KTAdsManager_Constants.INTEGRATION_TEST_MODE)
			{
				paramsString.append("&md=t");
			}

			if (mDebugMode)
			{
				Log.d(TAG, "Hub Call With Params : " + paramsString);
			}

			try
			{
				HttpGet getMethod = new HttpGet(paramsString.toString());

				// Read timeout for this request only.
				getMethod.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, KTAdsManager_Constants.TIME_OUT);
				HttpResponse response;

				// Locks on the shared client so calls on this instance send and read one at a
				// time.
				synchronized (mHubHttpClient)
				{
					response = mHubHttpClient.execute(getMethod);

					if (mDebugMode)
					{
						Log.d(TAG, response.getStatusLine().toString());
					}

					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
					{
						HttpEntity entity = response.getEntity();
						if (entity != null)
						{
							// A 200 reply with no body leaves mHubResponse unchanged.
							handleCallHubResponse(entity.getContent());
						}
					}
					else
					{
						HttpEntity entity = response.getEntity();
						if (entity != null)
						{
							// The body of a non-200 reply is read and thrown away. mHubResponse
							// keeps its old value.
							entity.consumeContent();
						}
					}
				}
			}
			catch (IllegalArgumentException e)
			{
				Log.e(TAG, "Caught IllegalArgumentException in callHub()", e);
			}
			catch (ClientProtocolException e)
			{
				Log.e(TAG, "Caught ClientProtocolException in callHub()", e);
			}
			catch (IOException e)
			{
				Log.e(TAG, "Caught IOException in callHub()", e);
			}
		}
	}

	private void handleCallHubResponse(InputStream is)
	{
		parseConfigurationString(convertStreamToString(is));
	}

	private String convertStreamToString(InputStream is)
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
		StringBuilder sb = new StringBuilder();

		try
		{
			String line;
			try
			{
				while ((line = reader.readLine()) != null)
				{
					// Every line gets a trailing newline, including the last one.
					sb.append(line + "\n");
				}
			}
			catch (IOException e)
			{
				Log.e(TAG, "Caught IOException in convertStreamToString()", e);
				// A read failure returns null. A failed close in the finally block also returns
				// null.
				return null;
			}
		}
		finally
		{
			try
			{
				is.close();
			}
			catch (IOException e)
			{
				Log.e(TAG, "Caught IOException in convertStreamToString()", e);
				return null;
			}
		}
		return sb.toString();
	}

	private void parseConfigurationString(String jsonString)
	{
		if (mDebugMode)
		{
			Log.d(TAG, "Received jsonString: " + jsonString);
		}

		try
		{
			JSONObject json = new JSONObject(jsonString);
			parseHubResponseJson(json);
		}
		catch (JSONException e)
		{
			// Both failures store an empty KTHubResponse instead of keeping the old one.
			Log.e(TAG, "Unable to parse response from JSON. This may or may not be fatal.", e);
			mHubResponse = new KTHubResponse();
		}
		catch (NullPointerException e)
		{
			Log.e(TAG, "Unable to parse response from JSON. This may or may not be fatal.", e);
			mHubResponse = new KTHubResponse();
		}
	}

	private void parseHubResponseJson(JSONObject json)
	{
		KTHubResponse response = new KTHubResponse();

		try
		{
			// Récupération des objets de réponse json
			response.adServerFeedValueId = json.getInt(SERVER);

			// optString returns an empty string when the key is missing, so hubParameter is then
			// null.
			String param = json.optString(HUB_PARAMETERS);
			if (param != null && param.length() > 0)
			{
				response.hubParameter = readHashMapFromJSONString(param);
			}
			else
			{
				response.hubParameter = null;
			}

			JSONObject managerConf = json.optJSONObject(MANAGER_CONF);
			if (managerConf != null)
			{
				// Récupération de refresh_time
				String refreshTimeStr = managerConf.optString(REFRESH_TIME);
				// The test never fails. A missing refreshTime gives an empty string, which fails
				// parseInt and sets -1. For example "30" gives 30.
				if (refreshTimeStr != null)
				{
					try
					{
						response.refreshTime = Integer.parseInt(refreshTimeStr);
					}
					catch (NumberFormatException e)
					{
						if (mDebugMode)
						{
							Log.e(TAG, "Caught NumberFormatException in parseHubResponseJson() with " + refreshTimeStr, e);
						}
						response.refreshTime = -1;
					}
				}
			}

			// Récupération de prevSrv
			String prevSrv = json.optString(PREV_SRV);
			if (prevSrv != null && prevSrv.length() > 0)
			{
				response.prevAdServersId = prevSrv;
			}
			else
			{
				response.prevAdServersId = null;
			}
		}
		catch (JSONException e)
		{
			Log.e(TAG, "Exception in parsing hubResponse JSON. This may or may not be fatal.", e);
		}

		// Stored even after a JSONException, so a partly filled response replaces the old one.
		mHubResponse = response;

	}

	/**
	 * A quote-split scan, not a real JSON parser. After the text before the first quote, tokens
	 * run key, separator, value, separator, so i%4==0 is a key and i%4==2 is a value. For example,
	 * {"a":"1","b":"2"} gives a=1 and b=2. Empty values are kept, so {"a":"","b":"2"} gives a= and
	 * b=2. A value without quotes, or a quote inside a value, shifts the pairing.
	 */
	private HashMap<String, String> readHashMapFromJSONString(String jsonString)
	{
		// Callers pass only non-empty strings, so this branch is not reached from
		// parseHubResponseJson.
		if (jsonString.length() == 0)
		{
			return null;
		}
		else
		{
			HashMap<String, String> ret = new HashMap<String, String>();
			// The limit of -1 keeps trailing empty tokens, so an empty final value still takes its
			// slot.
			String[] tokens = jsonString.split("\"", -1);

			int i = 0;
			// Skip the text before the first quote
			String key = null;
			for (int t = 1; t < tokens.length; t++)
			{
				String token = tokens[t];
				if (i % 4 == 0)
				{
					key = token;
				}
				else if (i % 4 == 2)
				{
					ret.put(key, token);
				}
				i++;
			}
			return ret;
		}
	}
}
// class end
