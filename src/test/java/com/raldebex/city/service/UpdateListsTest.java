/*
 * Checks that each list updater (matches, videos, tweets, table) fetches from StandInServer,
 * writes rows through DataProvider, and rebuilds its list from those rows once its static
 * in-memory list is set to null. RadioList is filled from resources instead of the server. The
 * stored row count can lag behind synchronization, so each test polls the provider with
 * Eventually.until before dropping the cache. The server is reset before every test so data and
 * hit counts start fresh.
 */
package com.raldebex.city.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import com.raldebex.stubs.host.CityTestRunner;
import com.raldebex.city.Eventually;
import com.raldebex.city.database.DataProvider;
import com.raldebex.city.models.Match;
import com.raldebex.city.models.Radio;
import com.raldebex.city.models.Standing;
import com.raldebex.city.models.Tweet;
import com.raldebex.city.models.Video;
import com.raldebex.stubs.server.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

@RunWith(CityTestRunner.class)
public class UpdateListsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() throws Exception {
		// Resetting per test keeps data fetched or posted in one test out of the next.
		StandInServer.start().reset();
	}

	/**
	 * Counts every row the provider returns for uri, with no projection or selection; the cursor
	 * is closed so repeated polling leaves none open.
	 */
	private int stored(Uri uri) {
		Cursor cursor = app.getContentResolver().query(uri, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Test
	public void matchesAreStoredAndSplitIntoResultsAndFixturesByDate() throws Exception {
		assertTrue(UpdateMatch.needSynchronization(app));
		UpdateMatch.synchronization(app);
		// A successful synchronization clears the need for another one.
		assertFalse(UpdateMatch.needSynchronization(app));
		Eventually.until(() -> stored(DataProvider.URI_MATCH) == 5);
		// Dropping the memory list forces getListResults to read the five stored rows back from
		// the provider.
		UpdateMatch.listMatch = null;

		assertEquals(5, UpdateMatch.getListResults(app).size());
		Date now = new Date();
		// Of the five matches, three are results, newest first, with scores set; here the home
		// side beat Manchester United 3-1.
		List<Match> results = UpdateMatch.getResults();
		assertEquals(3, results.size());
		assertEquals("Manchester United", results.get(0).getAwayTeam());
		assertEquals(Integer.valueOf(3), results.get(0).getHomeScore());
		assertEquals(Integer.valueOf(1), results.get(0).getAwayScore());
		assertTrue(results.get(2).getDate().before(results.get(1).getDate()));
		// The other two are future fixtures in ascending date order, with a null score until
		// played.
		List<Match> fixtures = UpdateMatch.getFixtures();
		assertEquals(2, fixtures.size());
		assertEquals("Aston Villa", fixtures.get(0).getHomeTeam());
		assertNull(fixtures.get(0).getHomeScore());
		assertTrue(fixtures.get(0).getDate().after(now));
		assertTrue(fixtures.get(1).getDate().after(fixtures.get(0).getDate()));
	}

	@Test
	public void videosAreStoredReadBackAndInitLeavesNothingBehind() throws Exception {
		UpdateVideo.synchronization(app);
		Eventually.until(() -> stored(DataProvider.URI_VIDEO) == 3);
		UpdateVideo.listVideo = null;

		List<Video> videos = UpdateVideo.getList(app);
		assertEquals(3, videos.size());
		assertEquals("Derby highlights", videos.get(0).getTitle());
		assertEquals("http://www.videos.example/derby-highlights.mp4", videos.get(0).getUrl());
		assertEquals("http://www.feeds.example/images/news.png", videos.get(0).getImage());

		// init empties both the stored rows and the memory list, so a new synchronization is
		// needed and getList yields nothing.
		UpdateVideo.init(app);
		assertEquals(0, stored(DataProvider.URI_VIDEO));
		assertTrue(UpdateVideo.needSynchronization(app));
		assertTrue(UpdateVideo.getList(app).isEmpty());
	}

	@Test
	public void tweetsAreStoredAndReadBack() throws Exception {
		UpdateTwitter.synchronization(app);
		Eventually.until(() -> stored(DataProvider.URI_TWITTER) == 3);
		UpdateTwitter.listTweet = null;

		List<Tweet> tweets = UpdateTwitter.getList(app);
		assertEquals(3, tweets.size());
		assertEquals("@ManCityNews", tweets.get(0).getUser());
		assertEquals("Full time: City 3-1 United. Derby day delight!", tweets.get(0).getMessage());
		// A tweet without a picture keeps a null image rather than an empty string.
		assertNull(tweets.get(1).getImage());
	}

	@Test
	public void tableIsStoredAndReadBackInOrder() throws Exception {
		UpdateTable.synchronization(app);
		Eventually.until(() -> stored(DataProvider.URI_TABLE) == 6);
		UpdateTable.listTable = null;

		// Rows come back in table order: the first is the leader with 40 points from 16 played,
		// and the sixth row has position 6.
		List<Standing> table = UpdateTable.getList(app);
		assertEquals(6, table.size());
		assertEquals("Manchester City", table.get(0).getTeam());
		assertEquals(Integer.valueOf(16), table.get(0).getPlayed());
		assertEquals(Integer.valueOf(40), table.get(0).getPoints());
		assertEquals(Integer.valueOf(6), table.get(5).getPosition());
	}

	@Test
	public void radioListIsFilledFromTheResources() {
		// No server involved: init fills listRadio with three stations from resources, the first
		// with an image and not marked as playing.
		RadioList.init(app);

		assertEquals(3, RadioList.listRadio.size());
		Radio first = RadioList.listRadio.get(0);
		assertEquals("City Matchday Radio", first.getNom());
		assertEquals("http://streams.radio.example/city-matchday.mp3", first.getLien());
		assertNotNull(first.getImage());
		assertFalse(first.isEnEcoute());
		assertEquals("Blue Moon Talk", RadioList.listRadio.get(2).getNom());
	}
}
