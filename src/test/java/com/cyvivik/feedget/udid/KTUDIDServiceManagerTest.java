package com.cyvivik.feedget.udid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.raldebex.city.CityTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(CityTestRunner.class)
public class KTUDIDServiceManagerTest {

	@Test
	public void syncMakesStoresAndBroadcastsAUdidThatTheNextSyncReadsBack() {
		Application app = RuntimeEnvironment.getApplication();
		// The manifest's KTUDIDService answers the bind, as the device would bind it.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, KTUDIDService.class),
				Robolectric.setupService(KTUDIDService.class).onBind(new Intent()));

		KTUDIDServiceManager.sync(app);
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(shadowOf(app).getUnboundServiceConnections().isEmpty());
		assertTrue(KTUDIDServiceManager.isInitialized());
		String udid = KTUDIDServiceManager.getUDID();
		assertNotNull(udid);
		assertEquals(udid, app.getSharedPreferences(KTUDIDServiceManager.PREFS_NAME, Context.MODE_PRIVATE)
				.getString(KTUDIDServiceManager.PREF_KEY, null));
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		Intent first = broadcasts.get(broadcasts.size() - 1);
		assertEquals(KTUDIDServiceManager.ACTION_ON_UDID_SET, first.getAction());
		assertEquals(udid, first.getStringExtra(KTUDIDServiceManager.EXTRA_UDID));

		KTUDIDServiceManager.sync(app);

		assertEquals(udid, KTUDIDServiceManager.getUDID());
		Intent second = broadcasts.get(broadcasts.size() - 1);
		assertEquals(2, broadcasts.size());
		assertEquals(udid, second.getStringExtra(KTUDIDServiceManager.EXTRA_UDID));
	}
}
