/*
 * Checks UDID sync. At app start it binds the UDID services, makes a UDID, stores it in shared
 * preferences and broadcasts it. A later sync reads the stored UDID back and broadcasts it again.
 * With preferences cleared and the only service refusing binding, a new UDID is still made, stored
 * and broadcast.
 */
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
import android.content.SharedPreferences;
import android.os.Looper;

import com.raldebex.stubs.host.CityTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(CityTestRunner.class)
public class KTUDIDServiceManagerTest {

	@Test
	public void startMakesStoresAndBroadcastsAUdidThatTheNextSyncReadsBack() {
		Application app = RuntimeEnvironment.getApplication();
		// The app's start (KTAdsLayout.init) synced: it binds the UDID services, here its own
		shadowOf(Looper.getMainLooper()).idle();

		// A connection has already been unbound, so the manager let go of the service it bound
		// during start.
		assertFalse(shadowOf(app).getUnboundServiceConnections().isEmpty());
		assertTrue(KTUDIDServiceManager.isInitialized());
		String udid = KTUDIDServiceManager.getUDID();
		assertNotNull(udid);
		assertEquals(udid, app.getSharedPreferences(KTUDIDServiceManager.PREFS_NAME, Context.MODE_PRIVATE)
				.getString(KTUDIDServiceManager.PREF_KEY, null));
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		// The test relies on this same list growing as later broadcasts are sent; sent marks where
		// the start's broadcasts end.
		int sent = broadcasts.size();
		assertEquals(KTUDIDServiceManager.ACTION_ON_UDID_SET, broadcasts.get(sent - 1).getAction());
		assertEquals(udid, broadcasts.get(sent - 1).getStringExtra(KTUDIDServiceManager.EXTRA_UDID));

		KTUDIDServiceManager.sync(app);

		assertEquals(udid, KTUDIDServiceManager.getUDID());
		// Exactly one more broadcast, carrying the unchanged UDID.
		assertEquals(sent + 1, broadcasts.size());
		assertEquals(udid, broadcasts.get(sent).getStringExtra(KTUDIDServiceManager.EXTRA_UDID));

		// With no UDID stored and the only matching service refusing binding, one is still made
		SharedPreferences prefs = app.getSharedPreferences(KTUDIDServiceManager.PREFS_NAME, Context.MODE_PRIVATE);
		// With the stored value gone, sync can't read the UDID back from preferences.
		prefs.edit().clear().commit();
		// Binding to KTUDIDService now fails, so the UDID has to be made without the service.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, KTUDIDService.class));
		KTUDIDServiceManager.sync(app);
		shadowOf(Looper.getMainLooper()).idle();

		String made = prefs.getString(KTUDIDServiceManager.PREF_KEY, null);
		assertNotNull(made);
		// Second new broadcast since the start, carrying the newly made UDID.
		assertEquals(sent + 2, broadcasts.size());
		assertEquals(made, broadcasts.get(sent + 1).getStringExtra(KTUDIDServiceManager.EXTRA_UDID));
	}
}
