package com.cyvivik.feedget.adsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvivik.feedget.cachemanager.KTSoundCacheManager;
import com.raldebex.stubs.host.CityTestRunner;
import com.raldebex.city.Eventually;
import com.raldebex.stubs.server.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(CityTestRunner.class)
public class KTFeedValueAdRequestTest {

	/**
	 * Its recorded hits tell how often each path was fetched since the last reset.
	 */
	private StandInServer server;
	private Activity activity;
	/**
	 * Every callback from both listeners lands here in arrival order: an ad list, a "failed: "
	 * string, loaded content or a content view. Waits compare its size or contents, so a stray
	 * callback shifts which entry a test reads.
	 */
	private final List<Object> results = new ArrayList<Object>();

	/**
	 * Ad list, errors and per-ad content all go into results; errors get a prefix so a test can
	 * tell them from content with startsWith.
	 */
	private final KTFeedValueAdRequest.KTFeedValueAdRequestListener listener = new KTFeedValueAdRequest.KTFeedValueAdRequestListener() {
		public void feedValueAdRequestDidLoadAds(KTFeedValueAdRequest sender, List<KTFeedValueAd> ads) {
			results.add(ads);
		}
		public void feedValueAdRequestDidFailWithError(KTFeedValueAdRequest sender, String error) {
			results.add("failed: " + error);
		}
		public void feedValueAdRequestDidLoadAdContentForAd(KTFeedValueAdRequest sender, Object content, KTFeedValueAd ad) {
			results.add(content);
		}
	};

	/**
	 * A loaded view adds itself, so results.contains(view) marks that particular view as done;
	 * clicks are ignored.
	 */
	private final KTFeedValueContentView.KTFeedValueContentViewListener contentListener = new KTFeedValueContentView.KTFeedValueContentViewListener() {
		public void feedValueContentViewDidLoadContent(KTFeedValueContentView contentView) {
			results.add(contentView);
		}
		public void feedValueContentViewDidFailLoadContentWithError(KTFeedValueContentView contentView, String error) {
			results.add("failed: " + error);
		}
		public void feedValueContentViewDidClick(KTFeedValueContentView contentView) {}
	};

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start();
		// Clears the hits and any failing paths left by an earlier test, so counts such as one hit
		// per file hold per test.
		server.reset();
		// A fully set-up activity gives the request and views a real context and main looper.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private KTAdsParameters params() {
		KTAdsParameters params = new KTAdsParameters();
		params.advertisingSection = 2;
		params.advertisingSubSection = 1;
		params.bannerWidth = 320;
		params.bannerHeight = 50;
		return params;
	}

	@SuppressWarnings("unchecked")
	private List<KTFeedValueAd> loadAds() {
		KTFeedValueAdRequest request = new KTFeedValueAdRequest(activity);
		request.setListener(listener);
		request.loadAdsWithParameters(params());
		// The first callback must be the ad list: a failure string here would make the cast below
		// throw ClassCastException.
		Eventually.until(() -> results.size() == 1);
		// Removing it leaves results empty, so the later waits on contains or size start from
		// nothing.
		return (List<KTFeedValueAd>) results.remove(0);
	}

	private KTFeedValueContentView load(KTFeedValueAd ad) {
		KTFeedValueContentView view = new KTFeedValueContentView(activity, ad);
		view.setListener(contentListener);
		// The load only starts here; callers wait on results for the view to appear.
		view.startContentLoad();
		return view;
	}

	@Test
	public void adsAreReadWithEveryFieldAndEachBannerLoadsByItsType() {
		List<KTFeedValueAd> ads = loadAds();

		// Four ads in server order, used below as image at 0, text at 1, web page at 2 and sound
		// at 3.
		assertEquals(4, ads.size());
		KTFeedValueAd text = ads.get(1);
		assertEquals("tickets", text.adID);
		assertEquals("Season tickets: book now", text.banner);
		assertEquals(KTFeedValueAd.KTAD_BANNER_TYPE_TEXT, text.bannerType);
		assertFalse(text.cacheEnabled);
		assertEquals("tickets@sample-shop.example", text.destination);
		assertEquals(KTFeedValueAd.KTAD_DESTINATION_TYPE_MAIL, text.destinationType);
		assertFalse(text.askToOpen);
		assertFalse(text.openInApp);
		assertTrue(text.overlay);
		assertEquals(0, text.weight);
		assertTrue(text.isExpendable);
		assertEquals(100f, text.expendedHeight, 0f);
		assertEquals(320f, text.expendedWidth, 0f);
		assertEquals(50f, text.unexpendedHeight, 0f);
		assertEquals(320f, text.unexpendedWidth, 0f);
		assertEquals(KTFeedValueAd.KTAD_EXPEND_DIRECTION_BOTTOM, text.expendDirection);
		assertTrue(text.firstDisplay);
		assertEquals(2.5f, text.displayTimeLength, 0f);
		assertEquals(50f, text.baseSize, 0f);
		assertEquals(20f, text.miniSize, 0f);
		assertEquals(KTFeedValueAd.KTAD_MINI_BANNER_POSITION_TOP, text.miniBannerPosition);
		assertEquals(50f, text.requestedHeight, 0f);
		assertEquals(320f, text.requestedWidth, 0f);
		assertEquals("Two tickets please", text.messageText);
		assertEquals("Tickets", text.messageTitle);
		assertEquals("tickets-mini", text.miniBanner.adID);
		assertEquals(KTFeedValueAd.KTAD_BANNER_TYPE_IMAGE, text.miniBanner.bannerType);
		// Fields an ad leaves out keep their defaults
		assertEquals(1, ads.get(0).weight);
		assertNull(ads.get(2).destination);
		assertEquals(-1f, ads.get(0).requestedHeight, 0f);

		// Image: decoded into the image view
		KTFeedValueContentView image = load(ads.get(0));
		Eventually.until(() -> results.contains(image));
		assertNotNull(((ImageView) image.getChildAt(0)).getDrawable());
		// Text with its image mini banner on top: both loaded, the mini one first
		KTFeedValueContentView textView = load(text);
		Eventually.until(() -> results.contains(textView));
		// The mini banner sits on top, so in the vertical layout it is child 0 and the text is
		// child 1.
		assertEquals(LinearLayout.VERTICAL, textView.getOrientation());
		assertNotNull(((ImageView) textView.getChildAt(0)).getDrawable());
		assertEquals("Season tickets: book now", ((TextView) textView.getChildAt(1)).getText().toString());
		// A count of exactly one rules out a second fetch of the mini banner image.
		assertEquals(1, server.hits("/mini.png").size());
		// Web page: loaded in its web view, finished once the page is
		KTFeedValueContentView web = load(ads.get(2));
		// The web view is made asynchronously, so the wait needs both mainContentView and a loaded
		// URL before the cast below.
		Eventually.until(() -> web.mainContentView != null && shadowOf((WebView) web.mainContentView).getLastLoadedUrl() != null);
		WebView page = (WebView) web.mainContentView;
		assertEquals("http://ads.sample-network.example/page.html", shadowOf(page).getLastLoadedUrl());
		// Starting the URL load alone doesn't report the view as loaded; only the page finishing
		// does.
		assertFalse(results.contains(web));
		// Robolectric's WebView fetches nothing, so the test calls the client's onPageFinished
		// itself.
		shadowOf(page).getWebViewClient().onPageFinished(page, "http://ads.sample-network.example/page.html");
		assertTrue(results.contains(web));
		// A page the banner goes on to does not load it again
		shadowOf(page).getWebViewClient().onPageFinished(page, "http://ads.sample-network.example/next.html");
		// Still exactly one entry: the finish for a different URL must not report the view loaded
		// a second time.
		assertEquals(1, Collections.frequency(results, web));
	}

	@Test
	public void bannersWithoutAViewStillLoad() {
		// Built by hand, with no server ad behind it and no banner URL.
		KTFeedValueAd none = new KTFeedValueAd();
		none.bannerType = KTFeedValueAd.KTAD_BANNER_TYPE_NONE;
		KTFeedValueContentView noneView = load(none);
		Eventually.until(() -> results.contains(noneView));
		// The load sets isLoaded as well as calling the listener.
		assertTrue(noneView.isLoaded);

		// An image that fills its width, with a video mini banner on top
		KTFeedValueAd image = new KTFeedValueAd();
		// Expendable with baseSize 50 and miniSize 20, the image is laid out to fill its width
		// next to a video mini banner.
		image.bannerType = KTFeedValueAd.KTAD_BANNER_TYPE_IMAGE;
		image.banner = "http://ads.sample-network.example/banner.png";
		image.isExpendable = true;
		image.baseSize = 50;
		image.miniSize = 20;
		image.miniBannerPosition = KTFeedValueAd.KTAD_MINI_BANNER_POSITION_TOP;
		image.miniBanner = new KTFeedValueAd();
		image.miniBanner.bannerType = KTFeedValueAd.KTAD_BANNER_TYPE_VIDEO;
		KTFeedValueContentView imageView = load(image);
		Eventually.until(() -> results.contains(imageView));
		// Two children, the video mini banner and the image, even though the video has no source
		// of its own.
		assertEquals(2, imageView.getChildCount());
		assertEquals(LinearLayout.LayoutParams.MATCH_PARENT, imageView.mainContentView.getLayoutParams().width);
	}

	@Test
	public void soundAdFileComesBackFromTheSoundCacheAndPlays() {
		// The device plays any sound file: media playback is the host's
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Collects each MediaPlayer as it is created, so the test can check playback without
		// reaching into the view.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Index 3 is the sound ad in the server's list.
		KTFeedValueAd sound = loadAds().get(3);

		KTFeedValueContentView view = load(sound);
		Eventually.until(() -> results.contains(view));

		// The file is looked up in the sound cache under that key, by the banner URL.
		File cached = KTSoundCacheManager.getSoundCacheManager("KTFeedValueSounds", activity).decacheFile(sound.banner);
		assertNotNull(cached);
		// 2444 bytes, the whole file the server returns, so a partial write would fail here.
		assertEquals(2444, cached.length());
		view.playContent();
		// playContent creates exactly one player, and stopContent stops that same player.
		assertEquals(1, players.size());
		assertTrue(players.get(0).isPlaying());
		view.stopContent();
		assertFalse(players.get(0).isPlaying());

		// A second load of a cached sound asks the server no more
		KTFeedValueContentView again = load(sound);
		// Waiting on the new view rather than on results size, since the earlier view is still in
		// results.
		Eventually.until(() -> results.contains(again));
		assertEquals(1, server.hits("/jingle.wav").size());
	}

	@Test
	public void failuresReachTheListenerUnlessTheRequestIsCancelled() throws Exception {
		// Makes the ads endpoint fail, so the listener gets its error callback.
		server.fail("/getads.php");
		KTFeedValueAdRequest request = new KTFeedValueAdRequest(activity);
		request.setListener(listener);
		request.loadAdsWithParameters(params());
		Eventually.until(() -> results.size() == 1);
		// Only the "failed: " prefix is checked, not the error text after it.
		assertTrue(((String) results.get(0)).startsWith("failed: "));

		server.reset();
		// Cleared so that the cancelled request's check starts from an empty list.
		results.clear();
		KTFeedValueAdRequest cancelled = new KTFeedValueAdRequest(activity);
		cancelled.setListener(listener);
		cancelled.loadAdsWithParameters(params());
		// Cancelled right after the load starts, before any response can arrive.
		cancelled.cancel();
		// The hit shows the request still went out; cancelling only keeps its result from the
		// listener.
		Eventually.until(() -> server.hits("/getads.php").size() == 1);
		// The sleep and the looper idle give a late response time to post and run its callback, so
		// an empty list means none came.
		Thread.sleep(300);
		shadowOf(activity.getMainLooper()).idle();
		assertTrue(results.isEmpty());

		// A banner the server does not have fails its content view
		KTFeedValueAd broken = new KTFeedValueAd();
		broken.bannerType = KTFeedValueAd.KTAD_BANNER_TYPE_IMAGE;
		broken.banner = "http://ads.sample-network.example/missing.png";
		// The view isn't kept: its failure is seen only through the listener.
		load(broken);
		// Size one because results was cleared and the cancelled request added nothing.
		Eventually.until(() -> results.size() == 1);
		assertTrue(((String) results.get(0)).startsWith("failed: "));
	}
}
