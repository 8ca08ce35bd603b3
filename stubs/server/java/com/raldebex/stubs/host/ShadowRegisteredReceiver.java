/*
 * The host's part that Robolectric does not play as a device does; not part of the product.
 * A device drops a broadcast still queued for a receiver that has been unregistered since;
 * Robolectric delivers it. This shadow drops it, as a device does.
 */
package com.raldebex.stubs.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;

@Implements(BroadcastReceiver.class)
public class ShadowRegisteredReceiver extends ShadowBroadcastReceiver {

	@RealObject
	private BroadcastReceiver realReceiver;

	@Override
	public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
		ShadowApplication app = Shadow.extract(RuntimeEnvironment.getApplication());
		// Registration is checked at delivery, not when sent; Robolectric's own shadow always
		// delivers.
		for (ShadowApplication.Wrapper wrapper : app.getRegisteredReceivers()) {
			if (wrapper.broadcastReceiver == realReceiver) {
				super.onReceive(context, intent, abort);
				return;
			}
		}
	}
}
