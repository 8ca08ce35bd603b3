/*
 * Checks the launch tracker. Two activity starts lead to a launch hit, which stays in the cache's
 * "operations" list while the server fails. Once every tracked activity is gone and one starts
 * again, the kept hit and a new one are both sent. Both are dropped when the server answers.
 */
package com.cyvivik.feedget.mediametrie;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.cyvivik.feedget.cachemanager.KTCacheManager;
import com.raldebex.city.ApplicationController;
import com.raldebex.stubs.host.CityTestRunner;
import com.raldebex.city.Eventually;
import com.raldebex.stubs.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(CityTestRunner.class)
public class KTMediaMetrieTest {

	private static final String LAUNCH = "/launch/applicationName-android.xml";

	private static int operations(Application app) {
		// No stored list counts as zero kept operations.
		List<?> operations = (List<?>) KTCacheManager.getCacheManager("KTAdsManagerT_applicationName", app).decacheObject("operations");
		return operations == null ? 0 : operations.size();
	}

	@Test
	public void launchHitIsSentOnceTheFirstActivityStartsAndKeptUntilTheServerAnswers() throws Exception {
		StandInServer server = StandInServer.start();
		server.reset();
		// Failing the launch path keeps the first hit queued.
		server.fail(LAUNCH);
		ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();
		KTMediaMetrie tracker = app.getMediaMetrieTracker();

		tracker.addActivityTrack();
		tracker.addActivityTrack();
		Eventually.until(() -> server.hits(LAUNCH).size() == 1);
		assertEquals("mstats.company.example", server.hits(LAUNCH).get(0).host);
		Thread.sleep(300);
		assertEquals(1, operations(app));

		// Back in front later: the kept hit goes with the new one, both dropped once answered
		tracker.deleteActivityTrack();
		// Both tracks are removed, so the next addActivityTrack counts as the app coming back to
		// the front.
		tracker.deleteActivityTrack();
		server.reset();
		tracker.addActivityTrack();
		Eventually.until(() -> operations(app) == 0);
		// Two hits after the reset: the kept launch and the new one.
		assertEquals(2, server.hits(LAUNCH).size());
	}
}
