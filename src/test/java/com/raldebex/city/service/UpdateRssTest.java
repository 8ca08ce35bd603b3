/*
 * Checks that UpdateRss fetches only the feed for the language stored in shared preferences and
 * fills getRssList and listRssSource. It also checks that the items are stored through
 * DataProvider and, after init, read back with the same titles in date order. getMore then extends
 * the list by a given count. The site preference set to "0" still leaves that site among the
 * sources.
 */
package com.raldebex.city.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;

import com.raldebex.stubs.host.CityTestRunner;
import com.raldebex.city.Eventually;
import com.raldebex.city.database.DataProvider;
import com.raldebex.city.models.RssItem;
import com.raldebex.city.models.Source;
import com.raldebex.city.utils.Util;
import com.raldebex.stubs.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

@RunWith(CityTestRunner.class)
public class UpdateRssTest {

	/**
	 * Counts stored RSS rows with the provider's own projection; the cursor is closed so repeated
	 * polling leaves none open.
	 */
	private static int stored(Context context) {
		Cursor cursor = context.getContentResolver().query(DataProvider.URI_RSS, DataProvider.projection_rss, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	private static List<String> titles(List<RssItem> items) {
		List<String> titles = new ArrayList<String>();
		for (RssItem item : items) {
			titles.add(item.getTitle());
		}
		return titles;
	}

	@Test
	public void newsOfTheChosenLanguageFromEnabledSitesAreStoredReadBackAndPaged() throws Exception {
		StandInServer server = StandInServer.start();
		Application app = RuntimeEnvironment.getApplication();
		// LANGUAGE "fra" selects the mancity-fra-1.xml feed that is checked next.
		app.getSharedPreferences(Util.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("LANGUAGE", "fra").putString("Le Parisien", "0").commit();

		UpdateRss.synchronization(app);

		// Exactly one request for the French feed is made.
		assertEquals(1, server.hits("/selfoss/rss/mancity-fra-1.xml").size());
		List<RssItem> items = UpdateRss.getRssList();
		assertEquals(3, items.size());
		RssItem first = items.get(0);
		assertEquals("City remporte le derby 3-1", first.getTitle());
		assertEquals("Une seconde mi-temps brillante.", first.getDescription());
		assertEquals("L'Equipe", first.getSite());
		assertEquals("http://www.lequipe.example/fra-1", first.getLink());
		assertEquals("http://www.feeds.example/images/news.png", first.getImage());
		// The display form is day/month/year with 24-hour time; the pubDate read back below is the
		// same instant, 2026-12-10 20:30.
		assertEquals("10/12/2026 20:30", first.getDisplayDate());
		assertNull(items.get(1).getImage());
		assertEquals("So Foot", items.get(1).getSite());
		List<String> sites = new ArrayList<String>();
		for (Source source : UpdateRss.listRssSource) {
			sites.add(source.getSite());
		}
		assertEquals(java.util.Arrays.asList("L'Equipe", "Le Parisien", "So Foot"), sites);

		// Stored, then read back in date order once the memory cache is gone
		Eventually.until(() -> stored(app) == 3);
		List<String> synced = titles(items);
		// init takes no context and clears the memory list, so getList has to read the items back
		// from the provider.
		UpdateRss.init();
		List<RssItem> fromDatabase = UpdateRss.getList(app);
		assertEquals(synced, titles(fromDatabase));
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		assertEquals("2026-12-10 20:30", format.format(fromDatabase.get(0).getPubDate()));

		// getMore with 2 grows the list from three items to five, and index 3 holds the first of
		// the added items.
		UpdateRss.getMore(app, 2);
		assertEquals(5, UpdateRss.getRssList().size());
		assertEquals("Le capitaine prolonge", UpdateRss.getRssList().get(3).getTitle());
	}
}
