package com.cyvivik.feedget.utility;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Reads package information from the PackageManager.
 */
public class KTAppUtils {

	/**
	 * Returns the versionName of the context's package, or null when it cannot be read.
	 */
	public static String getApplicationVersion(Context ctx)
	{
		try {
			// Flag 0 asks for no extra package details; only versionName is used.
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
