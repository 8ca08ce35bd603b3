/*
 * Static helpers for the ads manager. They read the FeedValueAppId from the manifest, check
 * permissions, read the SDK level and choose the matching SMS helper from it, convert dip to
 * pixels and read the app version. The app version and the screen density are cached in static
 * fields after their first successful read.
 */
package com.cyvivik.feedget.adsmanager;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.Locale;

class KTAdsManagerUtils
{
	private static String TAG = "KTAdsManagerUtils";

	static boolean mDebugMode = false;

	private static String mAppVersion;

	static String getApplicationIDFromMetaData(Context theContext)
	{
		String app_ID = null;

		if (theContext != null)
		{

			String package_name = theContext.getPackageName();
			// The context's class name is used as the activity component, so this lookup works
			// only when the context is an activity declared in the manifest. Otherwise the
			// NameNotFoundException sends the search to the application meta-data.
			String activity_name = theContext.getClass().getName();
			PackageManager appMgr = theContext.getPackageManager();
			try
			{

				ActivityInfo activityInfo = appMgr.getActivityInfo(new ComponentName(package_name, activity_name),PackageManager.GET_META_DATA);
				Bundle bundle = activityInfo.metaData;

				// getInt returns 0 for a missing key, so only a bundle holding the key gives an ID.
				if (bundle != null && bundle.containsKey("FeedValueAppId"))
				{

					// The ID is stored as an int, so a value of 1234 comes back as "1234".
					app_ID = String.valueOf(bundle.getInt("FeedValueAppId"));

				}
			}
			catch (PackageManager.NameNotFoundException e)
			{

			}

			// Activity meta-data wins. Application meta-data is read only when the activity gave
			// no ID.
			if (app_ID == null || app_ID.length() == 0)
			{
				try
				{

					ApplicationInfo application = appMgr.getApplicationInfo(package_name, PackageManager.GET_META_DATA);
					Bundle bundle = application.metaData;
					if (bundle != null && bundle.containsKey("FeedValueAppId"))
					{
						app_ID = String.valueOf(bundle.getInt("FeedValueAppId"));	
					}
				}
				catch (PackageManager.NameNotFoundException e)
				{
				}
			}
		}
		return app_ID;

	}

	static boolean checkPermissionString(Context aContext, String permUri)
	{
		String packageName = aContext.getPackageName();
		PackageManager myPackageManager = aContext.getPackageManager();
		// Any result other than PERMISSION_DENIED counts as granted.
		return myPackageManager.checkPermission(permUri, packageName) != PackageManager.PERMISSION_DENIED;
	}

	static void getLocation(Context theContext)
	{

		// Only checks and logs the location permissions. No location is read or returned.
		if (!checkPermissionString(theContext, "android.permission.ACCESS_FINE_LOCATION"))
		{
			if (mDebugMode)
			{
				Log.w(TAG, "Missing permission android.permission.ACCESS_FINE_LOCATION");
			}
			if (!checkPermissionString(theContext, "android.permission.ACCESS_COARSE_LOCATION"))
			{
				if (mDebugMode)
				{
					Log.w(TAG, "Missing permission android.permission.ACCESS_COARSE_LOCATION");
				}
			}
		}
	}

	static String getLocale()
	{
		return Locale.getDefault().toString();
	}

	static boolean getSMSAvailability(Context aContext)
	{
		// CUPCAKE is API level 3, so level 4 and up uses the android.telephony class. A result of
		// -1 from getPlatformVersion also takes the level 3 path.
		if (getPlatformVersion() > Build.VERSION_CODES.CUPCAKE)
		{
			return KTAdsManagerUtilsAPI4AndUp.getSMSAvailability(aContext);
		}
		else
		{
			return KTAdsManagerUtilsAPI3.getSMSAvailability(aContext);
		}
	}

	public static int getPlatformVersion()
	{
		try
		{
			// Use SDK_INT
			Field fld = Class.forName("android.os.Build$VERSION").getField("SDK_INT");
			// SDK_INT is a static field, so the object passed to getInt is ignored.
			return fld.getInt(fld);
		}
		catch (Exception e)
		{
			try
			{
				// Fall back to the SDK field
				Field fld = Class.forName("android.os.Build$VERSION").getField("SDK");
				// Falls back to the older SDK field, which holds the level as a string.
				String version = (String) fld.get(fld);
				return Integer.parseInt(version);
			}
			catch (Exception e2)
			{

			}

		}
		// -1 means neither field could be read.
		return -1;
	}

	private static float sScale = 0;

	public static int dipToPixels(Context context, int dipValue)
	{
		// The density is cached on first use and reused for every later call. The + 0.5 rounds to
		// the nearest pixel, for example 10 dip at 1.5 gives 15. Negative values are the
		// MATCH_PARENT and WRAP_CONTENT sizes and are kept as they are.
		if (dipValue < 0)
		{
			return dipValue;
		}
		if (sScale == 0)
		{
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			sScale = metrics.density;
		}

		return (int) (dipValue * sScale + 0.5f);
	}


	public static String getApplicationVersion(Context ctx)
	{
		// A version read once is reused for the life of the process.
		if (mAppVersion != null)
			return mAppVersion;
		
		if (ctx != null)
		{
			try
			{
				mAppVersion = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
				return mAppVersion;
			}
			catch (PackageManager.NameNotFoundException e)
			{
			}
		}
		
		// Returns the text "null", which is not cached, so the next call tries again.
		return "null";
	}
}
