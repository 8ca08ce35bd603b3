/*
 * Checks the install tracker. Once the UDID is set, it sends an open-confirm hit carrying the app
 * ID, the device and user IDs and the versions. While the server fails, the hit is kept in the
 * cache's "operations" list. On a later start it is resent and dropped once the server answers.
 * The kept list is read through the cache manager under the app's key.
 */
package com.cyvivik.feedget.installtracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.cyvivik.feedget.cachemanager.KTCacheManager;
import com.cyvivik.feedget.udid.KTUDIDServiceManager;
import com.raldebex.stubs.host.CityTestRunner;
import com.raldebex.city.Eventually;
import com.raldebex.stubs.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(CityTestRunner.class)
public class KTInstallTrackerTest {

	private static int operations(Application app) {
		List<?> operations = (List<?>) KTCacheManager.getCacheManager("KTAdsManagerT_1234", app).decacheObject("operations");
		// No stored list counts as zero kept operations.
		return operations == null ? 0 : operations.size();
	}

	@Test
	public void openConfirmHitIsSentAndTheInstallKeptUntilTheServerAnswers() throws Exception {
		StandInServer server = StandInServer.start();
		server.reset();
		// Failing the endpoint keeps the first hit queued.
		server.fail("/tracking.html");
		Application app = RuntimeEnvironment.getApplication();

		// The app's start (KTAdsLayout.init) made the tracker; it begins once the UDID is set
		shadowOf(Looper.getMainLooper()).idle();
		Eventually.until(() -> server.hits("/tracking.html").size() == 1);
		StandInServer.Hit hit = server.hits("/tracking.html").get(0);
		assertEquals("adserver.tracking.example", hit.host);
		assertEquals("3", hit.params.get("type"));
		assertEquals("1234", hit.params.get("appID"));
		assertEquals("3", hit.params.get("devID"));
		assertEquals(KTUDIDServiceManager.getUDID(), hit.params.get("userID"));
		assertEquals("0", hit.params.get("vapp"));
		assertEquals("1.0", hit.params.get("vmaj"));
		// The sleep gives the tracker time to store the failed hit before it is counted.
		Thread.sleep(300);
		assertEquals(1, operations(app));

		// The next start sends what is kept, and drops it once answered 200
		server.reset();
		// Clearing the static instance makes getInstance build a new tracker, as on a fresh
		// process start.
		ReflectionHelpers.setStaticField(KTInstallTracker.class, "mInstance", null);
		KTInstallTracker.getInstance(app, "1234");
		Eventually.until(() -> operations(app) == 0);
		assertEquals(1, server.hits("/tracking.html").size());
		// The resent hit carries the same parameters as the first, so the kept operation is
		// replayed unchanged.
		assertEquals(hit.params, server.hits("/tracking.html").get(0).params);
	}
}
