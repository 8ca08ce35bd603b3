package com.cyvivik.feedget.installtracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.cyvivik.feedget.KTIComponentInfos;
import com.cyvivik.feedget.cachemanager.KTCacheManager;
import com.cyvivik.feedget.udid.KTUDIDServiceManager;
import com.cyvivik.feedget.utility.KTAppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

/**
 * Sends one "open confirm" hit per recorded version change and keeps each change in the cache
 * until the server answers 200, so failed hits are retried at the next start.
 */
public class KTInstallTracker implements KTIComponentInfos {

	// --------------------------------------------------------------------------
	// CONSTANTS
	// --------------------------------------------------------------------------

	public static boolean DEBUG_MODE = false;

	/**
	 * Nom du tracker
	 */
	private final static String TAG = KTInstallTracker.class.getSimpleName();
	/**
	 * Version du composant. Suggestion de ce que peut être cette version :
	 * composant "1.0"
	 */
	private final static String COMPONENT_VERSION = "1.0";

	/**
	 * Type de hit envoyé : confirmation d'ouverture
	 */
	private static final int KTADSSTATMANAGER_HIT_TYPE_OPEN_CONFIRM = 3;

	/**
	 * Id associé à l'application côté serveur de stats
	 */
	private static final String PARAM_NAME_APPLICATION_ID = "appID";
	/**
	 * Id associé à l'appareil côté serveur de stats
	 */
	private static final String PARAM_NAME_DEVICE_ID = "devID";
	/**
	 * Id associé à l'utilisateur côté serveur de stats
	 */
	private static final String PARAM_NAME_USER_ID = "userID";
	/**
	 * type d'évenement déclenché
	 */
	private static final String PARAM_NAME_EVENT_TYPE = "type";

	/**
	 * date de l'évenement
	 */
	private static final String PARAM_NAME_DATE = "ts";

	/**
	 * version maj de l'application
	 */
	private static final String PARAM_NAME_APP_MAJ = "vmaj";

	/**
	 * version de l'application
	 */
	private static final String PARAM_NAME_APP_VER = "vapp";

	/**
	 * Prefix of the cache key; the application id is appended so each app id has its own version
	 * and operations store.
	 */
	private static final String KTINSTALL_TRACKER_COOKIE_NAME = "KTAdsManagerT_";

	private static final String KTINSTALL_TRACKER_COOKIE_KEY_INSTALL_VERSION = "version";

	private static final String KTINSTALL_TRACKER_COOKIE_KEY_OPERATIONS = "operations";

	/**
	 * Id de l'appareil envoyé au serveur de stats
	 */
	private static final int DEV_ID = 3;

	/**
	 * url du stat server a communiquer
	 */
	private static String STAT_SERVER_FEEDVALUE_URL = "http://adserver.tracking.example/tracking.html";
	
	// url du stat server a communiquer pour le test de composant
	private static final String FEED_VALUE_STAT_SERVER_URL_COMPONENT_TEST = "http://dev-adserver.tracking.example/tracking.html";

	// url du stat server a communiquer pour le test d'intégration
	private static final String FEED_VALUE_STAT_SERVER_URL_INTEGRATION_TEST = "http://adserver.tracking.example/tracking.html";

	// url du stat server a communiquer en production
	private static final String FEED_VALUE_STAT_SERVER_URL_PROD = "http://adserver.tracking.example/tracking.html";

	/**
	 * Time out pour la requete http
	 */
	private static final Integer TIME_OUT = new Integer(15000);

	/**
	 * Service pour effectuer les différents appels http
	 */
	private static final ExecutorService sExecService = Executors
			.newFixedThreadPool(1);

	public static final int COMPONENT_TEST_MODE = 1;

	public static final int INTEGRATION_TEST_MODE = 2;

	public static final int PRODUCTION_MODE = 3;

	// --------------------------------------------------------------------------
	// MEMBERS
	// --------------------------------------------------------------------------
	/**
	 * Instance du KTInstallTracker
	 */
	private static KTInstallTracker mInstance;

	private UDIDSetReceiver mUdidSetReceiver;

	/**
	 * set the server mode
	 * 
	 * @param serverMode
	 *            COMPONENT_TEST_MODE : server switches to
	 *            FEED_VALUE_STAT_SERVER_URL_COMPONENT_TEST
	 * 
	 *            INTEGRATION_TEST_MODE : server switches to
	 *            FEED_VALUE_STAT_SERVER_URL_INTEGRATION_TEST
	 * 
	 *            PRODUCTION_MODE : server switches to
	 *            FEED_VALUE_STAT_SERVER_URL_PROD
	 */
	public static void setServerMode(int serverMode) {
		// Unknown modes keep the current URL; the value is static and read when each URL is built,
		// so a change affects hits not yet built.
		switch (serverMode) {
		case COMPONENT_TEST_MODE:
			STAT_SERVER_FEEDVALUE_URL = FEED_VALUE_STAT_SERVER_URL_COMPONENT_TEST;
			break;
		case INTEGRATION_TEST_MODE:
			STAT_SERVER_FEEDVALUE_URL = FEED_VALUE_STAT_SERVER_URL_INTEGRATION_TEST;
			break;
		case PRODUCTION_MODE:
			STAT_SERVER_FEEDVALUE_URL = FEED_VALUE_STAT_SERVER_URL_PROD;
			break;
		default:
			if (DEBUG_MODE) {
				Log.d(TAG, "No correct serverMode selected : " + serverMode
						+ " old mode kept");
			}
			break;
		}
	}

	// --------------------------------------------------------------------------
	// "CONSTRUCTORS"
	// --------------------------------------------------------------------------
	private KTInstallTracker() {
		// do nothing
	}

	/**
	 * Obtient l'instance unique du KTInstallTracker, en la créant si besoin
	 * 
	 * @param ctx
	 *            le contexte de l'application
	 * @param feedValueAppId
	 *            : l'identifiant de l'application côté serveur de stats
	 * @return the KTInstallTracker instance
	 * @exception IllegalArgumentException
	 *                if null context or null or empty feedValueAppId
	 */
	public static KTInstallTracker getInstance(Context ctx,
			String feedValueAppId) {
		if (ctx == null) {
			throw new IllegalArgumentException(
					"You must supply a valid Context object");
		}
		if (TextUtils.isEmpty(feedValueAppId)) {
			throw new IllegalArgumentException(
					"You must supply a valid feedValueAppId");
		}

		// The check and creation are not synchronized, and calls after the first ignore ctx and
		// feedValueAppId and return the existing instance.
		if (mInstance == null) {
			mInstance = new KTInstallTracker();
			
				// Without a UDID yet, tracking waits for the UDID broadcast, which then calls
				// begin once.
				if (!KTUDIDServiceManager.isInitialized()) {
					IntentFilter filter = new IntentFilter(
							"com.cyvivik.feedget.udid.ACTION_ON_UDID_SET");
					mInstance.mUdidSetReceiver = mInstance.new UDIDSetReceiver(
							feedValueAppId);
					ctx.registerReceiver(mInstance.mUdidSetReceiver, filter);

					/* Synchronize UDID service */
					KTUDIDServiceManager.sync(ctx);
				} else {
					mInstance.begin(ctx, feedValueAppId, KTUDIDServiceManager.getUDID());
				}
			

		}
		return mInstance;
	}

	private void begin(final Context ctx, final String feedValueAppId,
			final String UDID) {
		KTCacheManager cacheManager = KTCacheManager.getCacheManager(
				KTINSTALL_TRACKER_COOKIE_NAME + feedValueAppId, ctx);
		if (cacheManager != null) {
			synchronized (cacheManager) {
				String registeredVersion = (String) cacheManager
						.decacheObject(KTINSTALL_TRACKER_COOKIE_KEY_INSTALL_VERSION);
				String currentVersion = KTAppUtils
						.getApplicationVersion(ctx);
				@SuppressWarnings("unchecked")
				List<KTInstallInfo> operations = (List<KTInstallInfo>) cacheManager
						.decacheObject(KTINSTALL_TRACKER_COOKIE_KEY_OPERATIONS);
				if (operations == null) {
					operations = new ArrayList<KTInstallInfo>();
				}

				// Only a missing or changed version (case-insensitive) records an operation; a
				// first install is recorded as coming from "0".
				if (TextUtils.isEmpty(registeredVersion)
						|| !registeredVersion
								.equalsIgnoreCase(currentVersion)) {
					if (TextUtils.isEmpty(registeredVersion)) {
						registeredVersion = "0";
					}
					cacheManager.cacheObject(currentVersion,
							KTINSTALL_TRACKER_COOKIE_KEY_INSTALL_VERSION);

					Calendar cal = Calendar.getInstance();
					KTInstallInfo operation = new KTInstallInfo(
							cal.getTimeInMillis(), registeredVersion,
							currentVersion);
					operations.add(operation);

					cacheManager.cacheObject(operations,
							KTINSTALL_TRACKER_COOKIE_KEY_OPERATIONS);
					// The version and operations are written first and flushed with
					// synchronizeKeys before any hit is queued, so a pending change outlives a
					// crash or failed send.
					cacheManager.synchronizeKeys();
				}

				// Every operation still stored, including ones left from earlier runs, is resent;
				// the single-thread executor sends them one at a time in list order.
				for (KTInstallInfo installInfo : operations) {
					sExecService.execute(new SendHitRunnable(installInfo, ctx,
							feedValueAppId, UDID));
				}
			}
		}
	}

	/**
	 * Build a KT-specific tracking URL from the input parameters.
	 * 
	 * @param feedvalueAppId
	 * @param UDID
	 * @param installInfo
	 * @return the tracking URL
	 */
	private static String createInstallTrackerUrl(final String feedvalueAppId,
			final String UDID, final KTInstallInfo installInfo) {
		StringBuilder builder = new StringBuilder();
		builder.append(STAT_SERVER_FEEDVALUE_URL); // server address
		builder.append("?"); // parameter starter
		// Event type
		builder.append(PARAM_NAME_EVENT_TYPE);
		builder.append("=");
		builder.append(KTADSSTATMANAGER_HIT_TYPE_OPEN_CONFIRM);
		builder.append("&");
		// Application id
		builder.append(PARAM_NAME_APPLICATION_ID);
		builder.append("=");
		builder.append(Uri.encode(feedvalueAppId));
		builder.append("&");
		// Device id
		builder.append(PARAM_NAME_DEVICE_ID);
		builder.append("=");
		builder.append(DEV_ID);
		// userID is omitted when the UDID is null or empty.
		if (!TextUtils.isEmpty(UDID)) {
			builder.append("&");
			// User id
			builder.append(PARAM_NAME_USER_ID);
			builder.append("=");
			builder.append(UDID);
		}
		builder.append("&");
		// Previous app version
		builder.append(PARAM_NAME_APP_VER);
		builder.append("=");
		builder.append(Uri.encode(installInfo.oldVer));
		builder.append("&");
		// New app version
		builder.append(PARAM_NAME_APP_MAJ);
		builder.append("=");
		builder.append(Uri.encode(installInfo.newVer));
		builder.append("&");
		// Date
		builder.append(PARAM_NAME_DATE);
		builder.append("=");
		// Milliseconds to seconds, e.g. 1340000000123 gives 1340000000.
		builder.append(installInfo.timestamp / 1000);
		
		return builder.toString();
	}

	/**
	 * Sends the install hit and removes the operation from the cache once
	 * the server answered 200.
	 */
	private static class SendHitRunnable implements Runnable {

		KTInstallInfo mInstallInfo;
		Context mContext;
		String mFeedValueAppId;
		String mUdid;

		SendHitRunnable(KTInstallInfo installInfo, Context context,
				String feedValueAppId, String udid) {
			mInstallInfo = installInfo;
			mContext = context;
			mFeedValueAppId = feedValueAppId;
			mUdid = udid;
		}

		public void run() {
			HttpClient httpClient = new DefaultHttpClient();
			try {
				String url = createInstallTrackerUrl(mFeedValueAppId, mUdid,
						mInstallInfo);
				HttpGet request = new HttpGet(url);

				// set timeout
				HttpParams params = request.getParams();
				// Only the socket read timeout of 15000 ms is set, not the connection timeout.
				params.setParameter(CoreConnectionPNames.SO_TIMEOUT, TIME_OUT);

				if (DEBUG_MODE)
					Log.d(TAG, url);
				HttpResponse response = httpClient.execute(request);
				if (DEBUG_MODE)
					Log.d(TAG, response.getStatusLine().toString());

				// Removal goes by equality on all fields, so it works on the freshly decached copy
				// of the list.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					KTCacheManager cacheManager = KTCacheManager
							.getCacheManager(KTINSTALL_TRACKER_COOKIE_NAME
									+ mFeedValueAppId, mContext);
					if (cacheManager == null) {
						return;
					}
					synchronized (cacheManager) {
						@SuppressWarnings("unchecked")
						List<KTInstallInfo> operations = (List<KTInstallInfo>) cacheManager
								.decacheObject(KTINSTALL_TRACKER_COOKIE_KEY_OPERATIONS);
						if (operations != null) {
							int index = operations.indexOf(mInstallInfo);
							if (index >= 0) {
								operations.remove(index);
								cacheManager.cacheObject(operations,
										KTINSTALL_TRACKER_COOKIE_KEY_OPERATIONS);
								cacheManager.synchronizeKeys();
							}
						}
					}
				}

				// The body is consumed so the connection is released.
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					entity.consumeContent();
				}

			} catch (IllegalStateException e) {
				Log.e(TAG, "Error during sending stat", e);
			} catch (IOException e) {
				Log.e(TAG, "Error during sending stat", e);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Error during sending stat", e);
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
		}
	}

	@Override
	public String componentVersion() {
		return "KTInstallTracker version " + COMPONENT_VERSION + " from 25/06/2012";
	}

	@Override
	public void setDebugMode(boolean debugMode) {
		DEBUG_MODE = debugMode;

	}
	
	/**
	 * Inner class, so it can reach mUdidSetReceiver and mInstance.
	 */
	private class UDIDSetReceiver extends BroadcastReceiver {

		String mFeedValueAppId;
		
		public UDIDSetReceiver(String feedValueAppId) {
			super();
			mFeedValueAppId = feedValueAppId;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String UDID = intent.getStringExtra("com.cyvivik.feedget.udid.EXTRA_UDID");

			// The receiver unregisters itself after the first broadcast, so begin runs once per
			// registration.
			mInstance.begin(context, mFeedValueAppId, UDID);

			/* Don't listen to new message */
			context.unregisterReceiver(mUdidSetReceiver);
		}
	}
}
