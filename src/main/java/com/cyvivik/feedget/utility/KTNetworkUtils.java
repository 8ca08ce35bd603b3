/*
 * Reports device connectivity and mobile operator details from Android system services.
 * getConnection classifies the active network as none, Wi-Fi, carrier or unknown, and it checks
 * Wi-Fi before mobile. getMNC and getOpeName read operator values through TelephonyManager and
 * cache them in static fields. Once a non-null value is stored, later calls return it without
 * querying again for the rest of the process.
 */
package com.cyvivik.feedget.utility;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

public class KTNetworkUtils {
	private static String TAG = "KTNetworkUtils";

	/**
	 * When true, getConnection logs a warning if the network-state permission is missing.
	 */
	static boolean debugMode = false;

	public final static int KTNETWORK_TYPE_WIFI = 1;

	public final static int KTNETWORK_TYPE_CARRIER = 2;

	public final static int KTNETWORK_TYPE_UNKNOWN = 3;

	public final static int KTNETWORK_TYPE_NONE = 4;

	// MCC = Mobile Country Code
	// MNC = Mobile Network Code
	private static String		mMNC_MCC	= null;
	/**
	 * Cached operator name; while it is null, each call tries the query again, and a value is
	 * stored only when the SIM reports ready.
	 */
	private static String		mOpName		= null;

	public static boolean checkPermissionString(Context context,
			String permission)
	{
		String package_name = context.getPackageName();
		PackageManager pm = context.getPackageManager();
		// Any result other than PERMISSION_DENIED counts as granted.
		return (pm.checkPermission(permission, package_name) != PackageManager.PERMISSION_DENIED);
	}

	public static int getConnection(Context context)
	{
		int result = KTNETWORK_TYPE_NONE;
		// A missing permission only produces a log line, and only in debug mode; the method then
		// goes on to the ConnectivityManager queries.
		if (checkPermissionString(context,
				"android.permission.ACCESS_NETWORK_STATE") == false) {
			if (debugMode)
				Log.w(TAG,
						"Missing permission android.permission.ACCESS_NETWORK_STATE");
		}

		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network, or an active network that is not both available and connected, gives
		// KTNETWORK_TYPE_NONE.
		if (conMgr == null
				|| conMgr.getActiveNetworkInfo() == null
				|| conMgr.getActiveNetworkInfo().isAvailable() == false
				|| conMgr.getActiveNetworkInfo().isConnected() == false) {
			result = KTNETWORK_TYPE_NONE;
		}
		else {
			NetworkInfo info = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (info != null
					&& info.getState().equals(NetworkInfo.State.CONNECTED)) {
				result = KTNETWORK_TYPE_WIFI;
			}
			else {
				info = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (info != null
						&& info.getState().equals(NetworkInfo.State.CONNECTED)) {
					result = KTNETWORK_TYPE_CARRIER;
				}
				else {
					// Reached when an active connection exists but neither the Wi-Fi nor the
					// mobile network reports CONNECTED, for example when some other transport is
					// in use.
					result = KTNETWORK_TYPE_UNKNOWN;
				}
			}
		}
		return result;
	}

	public static boolean getTelephonyAvailability(Context context)
	{
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		int phone_type = telephonyManager.getPhoneType();
		// A device without a phone radio reports PHONE_TYPE_NONE, so the result is false.
		return phone_type != TelephonyManager.PHONE_TYPE_NONE;
	}


	public static String getMNC(Context ctx)
	{
		// A cached value is returned at once; otherwise the query runs only when a context is
		// given and the device has telephony.
		if (mMNC_MCC == null && ctx != null && getTelephonyAvailability(ctx)) {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
				// getNetworkOperator returns the MCC followed by the MNC as one numeric string.
				mMNC_MCC = tm.getNetworkOperator();
			}
		}
		return mMNC_MCC;
	}

	public static String getOpeName(Context ctx)
	{
		if (mOpName == null && ctx != null && getTelephonyAvailability(ctx)) {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
				mOpName = tm.getNetworkOperatorName();
			}
		}
		return mOpName;

	}
}
