/*
 * Starts the app as a device would and checks how the ad layer starts. The app ID read is 1234.
 * Once the main activity starts, a launch hit is sent, version 1.0 is cached under the app's key
 * and an install-tracking hit is sent. Each wait polls its own condition, so the three can finish
 * in any order.
 */
package com.raldebex.city;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.cyvivik.feedget.adsmanager.KTAdsLayout;
import com.cyvivik.feedget.cachemanager.KTCacheManager;
import com.raldebex.stubs.host.CityTestRunner;
import com.raldebex.stubs.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The first start of the app in a process, as a device starts it.
 */
@RunWith(CityTestRunner.class)
public class AppStartTest {

	@Test
	public void adsStartWithTheManifestsAppIdTrackTheInstallAndTheLaunch() throws Exception {
		StandInServer server = StandInServer.start();
		Application app = RuntimeEnvironment.getApplication();
		// Stored before the start, so the main activity starts with a language already set.
		app.getSharedPreferences("CityNewsPrefsFile", Context.MODE_PRIVATE).edit().putString("LANGUAGE", "eng").commit();
		assertEquals("1234", KTAdsLayout.getFeedValueApplicationID());

		MainActivityTest.start(app);

		Eventually.until(() -> !server.hits("/launch/applicationName-android.xml").isEmpty());
		Eventually.until(() -> "1.0".equals(KTCacheManager.getCacheManager("KTAdsManagerT_1234", app).decacheObject("version")));
		Eventually.until(() -> !server.hits("/tracking.html").isEmpty());
		// The same type value the install tracker's own test expects for its hit.
		assertEquals("3", server.hits("/tracking.html").get(0).params.get("type"));
	}
}
