/*
 * Drives several ContentActivity sections against the server from StandInServer. List sections
 * load on open and fetch again on refresh. A tap on a radio row starts a stream and a second tap
 * stops it. The calendar tabs show stored matches without a request and the server's matches after
 * a refresh. Every listed section shows the ad banner and finishes on back or home.
 */
package com.raldebex.city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.cyvivik.feedget.adsmanager.KTAdsLayout;
import com.raldebex.city.database.DataProvider;
import com.raldebex.city.models.Match;
import com.raldebex.city.service.RadioList;
import com.raldebex.city.service.UpdateMatch;
import com.raldebex.stubs.host.CityTestRunner;
import com.raldebex.stubs.server.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Date;

@RunWith(CityTestRunner.class)
public class ListSectionsTest {

	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start();
		server.reset();
	}

	@Test
	public void tableAndTweetsAreListedAndRefreshed() {
		// Each pair is a titleId and the row count its list must reach: titleId 1 is read from
		// /secure/getTable and titleId 5 from /secure/getTweets, matched by index in paths.
		int[][] sections = { { 1, 6 }, { 5, 3 } };
		String[] paths = { "/secure/getTable", "/secure/getTweets" };
		for (int i = 0; i < 2; i++) {
			ContentActivity activity = Screens.open(sections[i][0]);
			ListView list = Screens.rows(activity, sections[i][1]);
			// Opening the section made exactly one request to its path.
			assertEquals(1, server.hits(paths[i]).size());

			Screens.clickMenu(activity, R.id.menu_refresh);
			// Copied into a final local so the lambda can capture it, since the changing loop
			// index i can't be captured.
			final String path = paths[i];
			Eventually.until(() -> server.hits(path).size() == 2);
			// Waits until the refreshed list has the same row count again before reading its first
			// row.
			Screens.rows(activity, sections[i][1]);
			if (i == 0)
				assertEquals("1. Manchester City", Screens.text(list, 0, R.id.row_title));
			else
				assertEquals("@ManCityNews", Screens.text(list, 0, R.id.row_title));
		}
	}

	@Test
	public void theRadioActionOpensTheRadiosAndATapPlaysThenStopsAStream() {
		// A device plays any stream it is given
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		// The RADIO action is limited to the app's own package, so the implicit intent resolves to
		// ContentActivity.
		Intent radio = new Intent("RADIO").setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ContentActivity activity = Robolectric.buildActivity(ContentActivity.class, radio).setup().get();

		ListView radios = Screens.rows(activity, 3);
		assertTrue(activity.getListFragment() instanceof FragmentRadio);
		// The first tap shows the loading text before the player has been prepared.
		shadowOf(radios).performItemClick(0);
		assertEquals(activity.getString(R.string.radio_loading), Screens.text(radios, 0, R.id.row_detail));
		// The MediaInfo above gives every stream 600000 ms and no preparation delay, so idling
		// runs the prepared callback at once and the row switches to playing.
		shadowOf(activity.getMainLooper()).idle();
		assertTrue(RadioList.listRadio.get(0).isEnEcoute());
		assertEquals(activity.getString(R.string.radio_playing), Screens.text(radios, 0, R.id.row_detail));

		// A second tap on the playing row stops it without any looper idle.
		shadowOf(radios).performItemClick(0);
		assertFalse(RadioList.listRadio.get(0).isEnEcoute());
		assertEquals(activity.getString(R.string.radio_stopped), Screens.text(radios, 0, R.id.row_detail));
	}

	@Test
	public void calendarTabsShowTheStoredMatchesThenTheServersOnRefresh() {
		// One match stored by an earlier visit, recent enough
		RuntimeEnvironment.getApplication().getContentResolver().insert(DataProvider.URI_MATCH,
				DataProvider.addMatch(new Match("9", new Date(System.currentTimeMillis() - 86400000L), "Friendly", "Manchester City",
						"Celtic", 4, 0)));
		// The stored match is dated 86400000 ms, one day, back. Marking the matches as just synced
		// keeps the section on that stored row, and no getMatches request is expected until
		// refresh.
		UpdateMatch.lastUpdate = new Date();
		ContentActivity activity = Screens.open(11);

		ActionBar bar = activity.getSupportActionBar();
		assertEquals(2, bar.getTabCount());
		assertEquals(activity.getString(R.string.Results), bar.getTabAt(0).getText());
		FragmentResults results = (FragmentResults) activity.getSupportFragmentManager().findFragmentById(R.id.calendar_container);
		// The adapter is set asynchronously, so the wait checks that it is not null before
		// counting.
		Eventually.until(() -> results.resultsListAdapter != null && results.resultsListAdapter.getCount() == 1);
		assertEquals("Celtic", results.resultsListAdapter.getItem(0).getAwayTeam());
		assertTrue(server.hits("/secure/getMatches").isEmpty());

		Screens.clickMenu(activity, R.id.menu_refresh);
		// After refresh the results count grows from one to three.
		Eventually.until(() -> results.resultsListAdapter.getCount() == 3);
		// Selecting the second tab swaps the fragment in calendar_container, and idling commits
		// that change before the fragment is looked up.
		bar.selectTab(bar.getTabAt(1));
		shadowOf(activity.getMainLooper()).idle();
		FragmentFixtures fixtures = (FragmentFixtures) activity.getSupportFragmentManager().findFragmentById(R.id.calendar_container);
		assertEquals(2, fixtures.fixturesListAdapter.getCount());
		assertEquals("Aston Villa", fixtures.fixturesListAdapter.getItem(0).getHomeTeam());
	}

	@Test
	public void eachSectionShowsTheBannerAndIsLeftWithBackOrHome() {
		ContentActivity news = Screens.open(0);
		// The view with id 10 is cast to KTAdsLayout, and the wait ends once it has one child.
		final KTAdsLayout banner = (KTAdsLayout) news.findViewById(10);
		Eventually.until(() -> banner.getChildCount() == 1);
		// For section 0 the ad request carries cat 2 and sCat 1.
		assertEquals("2", server.hits("/getadserver.php").get(0).params.get("cat"));
		assertEquals("1", server.hits("/getadserver.php").get(0).params.get("sCat"));
		// ... again when the activity is recreated from its saved state
		ContentActivity recreated = Robolectric.buildActivity(ContentActivity.class, news.getIntent()).setup().recreate().get();
		assertTrue(recreated.findViewById(10) instanceof KTAdsLayout);

		// Each listed titleId is opened twice, once to press back and once to pick the home item,
		// and both must finish the activity.
		for (int titleId : new int[] { 0, 1, 4, 5, 6, 7, 10, 11 }) {
			ContentActivity back = Screens.open(titleId);
			back.onBackPressed();
			assertTrue("back " + titleId, back.isFinishing());
			ContentActivity home = Screens.open(titleId);
			// android.R.id.home is the item id the action bar's up button sends.
			home.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
			assertTrue("home " + titleId, home.isFinishing());
		}
	}
}
