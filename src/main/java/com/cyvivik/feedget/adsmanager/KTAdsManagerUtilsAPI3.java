/*
 * Reports SMS support as whether the older gsm SmsManager returns a default instance.
 */
package com.cyvivik.feedget.adsmanager;

import android.content.Context;
import android.telephony.gsm.SmsManager;

class KTAdsManagerUtilsAPI3
{
	static boolean getSMSAvailability(Context aContext)
	{
		SmsManager smsm = SmsManager.getDefault();
		return smsm != null;
	}
}
