/*
 * Reports SMS support as whether android.telephony SmsManager returns a default instance.
 */
package com.cyvivik.feedget.adsmanager;

import android.content.Context;
import android.telephony.SmsManager;

class KTAdsManagerUtilsAPI4AndUp
{
	static boolean getSMSAvailability(Context aContext)
	{
		SmsManager smsm = SmsManager.getDefault();
		return smsm != null;
	}
}
