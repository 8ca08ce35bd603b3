/*
 * Runs KTAdsLayout under Robolectric against a StandInServer that records every request it
 * receives as a hit with a host and parameters. The tests cover the hub call, ad loading, tracking
 * hits, in-app opening of a clicked ad, rotation and retry scheduling, shutdown with the screen,
 * parsing of a hub answer that is not JSON, and the splash interstitial's timing. The server is
 * started and reset before each test. Helpers build a banner the same way in every test and look
 * up tracking hits by type, and Eventually polls until background work has produced the expected
 * state.
 */
package com.cyvivik.feedget.adsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.cyvivik.feedget.web.KTWebActivity;
import com.google.ads.AdView;
import com.raldebex.city.ContentActivity;
import com.raldebex.stubs.host.CityTestRunner;
import com.raldebex.city.Eventually;
import com.raldebex.stubs.server.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@RunWith(CityTestRunner.class)
public class KTAdsLayoutTest {

	private StandInServer server;
	/**
	 * The banner's listener adds each load error here, so tests can count failures.
	 */
	private final List<String> failures = new ArrayList<String>();
	/**
	 * A field, so a strong reference to the splash listener outlives each loop pass of the
	 * interstitial test.
	 */
	private KTAdsLayoutInterstitialHelper.KTAdsLayoutInterstitialHelperListener splash;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start();
		// Reset so that hits and hub answers from an earlier test do not affect the assertions
		// that count or read them.
		server.reset();
	}

	/** A banner set up as ContentActivity sets up its own. */
	private KTAdsLayout banner(Activity activity) {
		KTAdsLayout layout = new KTAdsLayout(activity);
		// These values reach the requests: width 320 appears as w, section 2 as cat and subsection
		// 1 as sCat in the hits checked below.
		layout.setMaxHeight(50);
		layout.setMaxWidth(320);
		layout.setSection(2);
		layout.setSubSection(1);
		layout.setListener(new KTAdsLayout.KTAdsLayoutListener() {
			public void adsLayoutDidLoadAdWithDisplayTime(KTAdsLayout adView, float displayTime) {}
			public void adsLayoutDidFailLoadAdWithError(KTAdsLayout adView, String error) {
				failures.add(error);
			}
			public void adsLayoutDidBeginInteraction(KTAdsLayout adView) {}
			public void adsLayoutWillLeaveApplication(KTAdsLayout adView) {}
			public void adsLayoutDidEndInteraction(KTAdsLayout adView) {}
		});
		activity.setContentView(layout);
		return layout;
	}

	private StandInServer.Hit hit(int type) {
		// Returns the first tracking hit whose type parameter equals the type written in decimal,
		// or null. Callers poll on null until the hit arrives.
		for (StandInServer.Hit hit : server.hits("/tracking.html")) {
			if (String.valueOf(type).equals(hit.params.get("type")))
				return hit;
		}
		return null;
	}

	@Test
	public void feedValueBannerShowsItsAdCountsItAndOpensItInTheApp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final KTAdsLayout layout = banner(activity);

		// Waits until the layout shows exactly one child and that child is the feed-value ad view.
		Eventually.until(() -> layout.getChildCount() == 1 && layout.getChildAt(0) instanceof KTAdsViewFeedValue);
		KTAdsViewFeedValue adView = (KTAdsViewFeedValue) layout.getChildAt(0);
		assertEquals("city-shop", adView.getCurrentAd().adID);
		KTFeedValueContentView content = (KTFeedValueContentView) adView.getChildAt(0);
		assertNotNull(((ImageView) content.getChildAt(0)).getDrawable());
		// The first hub request: its host, appID and banner width show which hub was called and
		// with what size.
		StandInServer.Hit hub = server.hits("/getadserver.php").get(0);
		assertEquals("hub.sample-network.example", hub.host);
		assertEquals("1234", hub.params.get("appID"));
		assertEquals("320", hub.params.get("w"));
		StandInServer.Hit ads = server.hits("/getads.php").get(0);
		assertEquals("city", ads.params.get("campaign"));
		assertEquals("2", ads.params.get("cat"));
		Eventually.until(() -> hit(KTAdsStatManager.KTADSSTATMANAGER_HIT_TYPE_DISPLAY) != null);
		StandInServer.Hit display = hit(KTAdsStatManager.KTADSSTATMANAGER_HIT_TYPE_DISPLAY);
		assertEquals("city-shop", display.params.get("adID"));
		assertEquals("1234", display.params.get("appID"));
		assertEquals("2", display.params.get("cat"));
		assertEquals("1", display.params.get("sCat"));
		assertEquals("1.0", display.params.get("vapp"));
		assertEquals(KTAdsManager_Constants.CURRENT_VERSION, display.params.get("ver"));
		// A feed-value display sends no srv parameter. The AdMob test checks that an AdMob display
		// sends srv 4.
		assertFalse(display.params.containsKey("srv"));

		// The ad asks first, then counts the click and opens its page in the app
		adView.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// No open hit may be sent before the user confirms the dialog.
		assertEquals(null, hit(KTAdsStatManager.KTADSSTATMANAGER_HIT_TYPE_OPEN));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted to the main looper after the confirmation, so the started activity
		// can be read.
		shadowOf(activity.getMainLooper()).idle();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(KTWebActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("http://www.sample-shop.example/city", opened.getStringExtra(KTWebActivity.DESTINATION_URL));
		Eventually.until(() -> hit(KTAdsStatManager.KTADSSTATMANAGER_HIT_TYPE_OPEN) != null);
		assertEquals("city-shop", hit(KTAdsStatManager.KTADSSTATMANAGER_HIT_TYPE_OPEN).params.get("adID"));

		// The hub gave refreshTime 3: the next rotation asks the hub again
		final int hubCalls = server.hits("/getadserver.php").size();
		// With a 3-second refresh, an 8000 ms timeout leaves margin for at least one more hub
		// call.
		Eventually.until(() -> server.hits("/getadserver.php").size() > hubCalls, 8000);
	}

	@Test
	public void adMobBannerShowsTheAdViewAndRollsOverWithoutAPublisher() throws Exception {
		server.hub("admob");
		final KTAdsLayout layout = banner(Robolectric.buildActivity(Activity.class).setup().get());

		Eventually.until(() -> layout.getChildCount() == 1 && layout.getChildAt(0) instanceof AdView);
		Eventually.until(() -> hit(KTAdsStatManager.KTADSSTATMANAGER_HIT_TYPE_DISPLAY) != null);
		// srv 4 marks a display served through AdMob.
		assertEquals("4", hit(KTAdsStatManager.KTADSSTATMANAGER_HIT_TYPE_DISPLAY).params.get("srv"));

		server.reset();
		// Now the hub names AdMob without a publisher.
		server.hub("admob-nopub");
		final KTAdsLayout rolling = banner(Robolectric.buildActivity(Activity.class).setup().get());
		// At least three hub calls with no child shown means the layout kept moving on to the hub
		// instead of displaying an ad.
		Eventually.until(() -> server.hits("/getadserver.php").size() >= 3);
		assertEquals(0, rolling.getChildCount());
	}

	@Test
	public void noHubAnswerAndServerZeroFailAndAreRetried() throws Exception {
		// Runs the same checks once with the hub failing and once with a hub answer of none. Both
		// must behave alike.
		for (String answer : new String[] { "down", "none" }) {
			server.reset();
			failures.clear();
			if (answer.equals("down"))
				server.fail("/getadserver.php");
			else
				server.hub(answer);
			final KTAdsLayout layout = banner(Robolectric.buildActivity(Activity.class).setup().get());

			// Each case must report exactly one failure through the listener.
			Eventually.until(() -> failures.size() == 1);
			ScheduledThreadPoolExecutor scheduler = (ScheduledThreadPoolExecutor) layout.scheduler;
			assertEquals(1, scheduler.getQueue().size());
			// The remaining delay in whole seconds. A 30-second retry checked shortly after
			// scheduling reads about 29, which passes the 20-to-30 range.
			long delay = ((ScheduledFuture<?>) scheduler.getQueue().peek()).getDelay(TimeUnit.SECONDS);
			assertTrue(answer, delay > 20 && delay <= 30);
			// After a failure no ad view has been added.
			assertEquals(0, layout.getChildCount());
		}
	}

	@Test
	public void aSectionScreenEndsItsBannerRotationWhenItIsDestroyed() throws Exception {
		// Opens the real ContentActivity with titleId 0. Its banner is the view with id 10.
		Intent news = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class).putExtra("titleId", 0);
		ActivityController<ContentActivity> screen = Robolectric.buildActivity(ContentActivity.class, news).setup();
		final KTAdsLayout banner = (KTAdsLayout) screen.get().findViewById(10);
		Eventually.until(() -> banner.getChildCount() == 1);

		screen.pause().stop().destroy();
		// awaitTermination returns true only if the banner's scheduler was shut down when the
		// screen was destroyed and its tasks ended within 5 seconds.
		assertTrue(banner.scheduler.awaitTermination(5, TimeUnit.SECONDS));
	}

	@Test
	public void aHubBodyThatIsNotJsonGivesAnEmptyResponse() throws Exception {
		server.hub("notjson");
		KTAdsParameters params = new KTAdsParameters();
		params.bannerWidth = 320;
		params.bannerHeight = 50;
		// The manager is given the application context through a WeakReference and a 320x50 banner
		// size.
		KTAdsManager manager = new KTAdsManager(new WeakReference<Context>(RuntimeEnvironment.getApplication()), params);

		// The assertions read mHubResponse right after this call, so the answer is expected to be
		// handled synchronously here.
		manager.callHub(null);

		assertNotNull(manager.mHubResponse);
		// A hub body that is not JSON leaves the defaults: -1 ids and refresh time, and a null
		// hubParameter.
		assertEquals(-1, manager.mHubResponse.adServerFeedValueId);
		assertEquals(-1, manager.mHubResponse.refreshTime);
		assertEquals(null, manager.mHubResponse.hubParameter);
	}

	@Test
	public void splashInterstitialIsShownForItsDisplayTimeAndTheWatchdogEndsAnAdThatNeverLoads() throws Exception {
		// The first pass loads the interstitial successfully. The second makes the hub fail, so
		// only the 3000 ms watchdog can end the ad.
		for (boolean serverUp : new boolean[] { true, false }) {
			server.reset();
			if (!serverUp)
				server.fail("/getadserver.php");
			// As MainActivity's splash: set up in onCreate, shown once ready
			ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
			Activity activity = controller.get();
			KTAdsLayout layout = new KTAdsLayout(activity);
			// Section 1, subsection 0 are the splash screen's values, unlike the banner helper's 2
			// and 1.
			layout.setSection(1);
			layout.setSubSection(0);
			activity.setContentView(layout);
			final List<String> events = new ArrayList<String>();
			// Held here, as MainActivity holds itself: the helper keeps its listener weakly
			splash = new KTAdsLayoutInterstitialHelper.KTAdsLayoutInterstitialHelperListener() {
						public void onInterstitialAdReady(KTAdsLayoutInterstitialHelper helper) {
							events.add("ready");
							// Showing the ad as soon as it is ready, as the splash does, starts
							// the 3000 ms display time.
							helper.displayInterstitialWhenReady();
						}
						public void onAdFinishDisplayed(KTAdsLayoutInterstitialHelper helper) {
							events.add("finished");
						}
					};
			// The helper is built without keeping a reference to it. 3000 ms is both the display
			// time and the watchdog limit.
			new KTAdsLayoutInterstitialHelper(layout, activity, 3000L, splash);
			// The layout stays hidden until an ad is ready.
			assertEquals(View.INVISIBLE, layout.getVisibility());
			// The activity is started only after the helper is set up, matching the order on the
			// splash screen.
			controller.start().resume().visible();

			if (serverUp) {
				Eventually.until(() -> events.contains("ready"));
				assertEquals(View.VISIBLE, layout.getVisibility());
				// 2900 ms is just short of the 3000 ms display time, so "finished" must not have
				// arrived yet.
				shadowOf(activity.getMainLooper()).idleFor(2900, TimeUnit.MILLISECONDS);
				assertFalse(events.contains("finished"));
				// Another 200 ms brings the total to 3100 ms, past the display time, so "ready"
				// and then "finished" are recorded.
				shadowOf(activity.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
				assertEquals(java.util.Arrays.asList("ready", "finished"), events);
			} else {
				// With the hub down nothing loads. After 3000 ms the watchdog reports "finished"
				// alone, with no "ready" before it.
				shadowOf(activity.getMainLooper()).idleFor(3000, TimeUnit.MILLISECONDS);
				assertEquals(java.util.Arrays.asList("finished"), events);
			}
		}
	}
}
