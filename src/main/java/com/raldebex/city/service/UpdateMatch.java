/*
 * Keeps the club's matches in a static list that is filled from two places: a download from the
 * club service, or the content provider's match table. A successful download sorts the matches,
 * replaces the cache and, on a background thread, rewrites the table. lastUpdate and timeToUpdate
 * decide when another download is due. getResults and getFixtures only read the cache, so call
 * getListResults or synchronization first, or both return empty lists.
 */
package com.raldebex.city.service;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.raldebex.city.R;
import com.raldebex.city.database.DataProvider;
import com.raldebex.city.models.Match;
import com.raldebex.city.utils.Util;
import com.raldebex.city.utils.Xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Static cache of the club's matches, newest first; the calendar splits it into results (played)
 * and fixtures (to come).
 */
public class UpdateMatch {

	/**
	 * Newest first after any load. It stays null until the first database read or successful
	 * download.
	 */
	public static List<Match> listMatch;
	/**
	 * Set only by a successful, non-empty download, never by a database read. After a restart the
	 * first needSynchronization check is therefore true.
	 */
	public static Date lastUpdate;
	/**
	 * In milliseconds: 900000 ms is 15 minutes.
	 */
	public static int timeToUpdate = 900000;

	/**
	 * True when no download has succeeded yet, or when more than 15 minutes have passed. For
	 * example, a download at 10:00:00 makes this true from 10:15:00.001 on.
	 */
	public static boolean needSynchronization(Context context) {
		Date currentDate = new Date();
		return (lastUpdate == null || currentDate.getTime() > (lastUpdate.getTime() + timeToUpdate));
	}

	/**
	 * Loads the stored matches into the cache.
	 */
	public static List<Match> getListResults(Context context) throws Exception {
		// Unlike the getList methods of the other Update classes, this re-reads the database on
		// every call instead of only when the cache is null.
		getFromDatabase(context);
		return listMatch;
	}

	/**
	 * The matches already played, the latest first.
	 */
	public static List<Match> getResults() {
		List<Match> results = new ArrayList<Match>();
		Date now = new Date();
		if (listMatch != null) {
			for (Match match : listMatch) {
				// Uses a strict before(now), so a match dated exactly now counts as a fixture. The
				// cache's newest-first order carries over, so the latest result comes first.
				if (match.getDate().before(now))
					results.add(match);
			}
		}
		return results;
	}

	/**
	 * The matches to come, the next one first.
	 */
	public static List<Match> getFixtures() {
		List<Match> fixtures = new ArrayList<Match>();
		Date now = new Date();
		if (listMatch != null) {
			for (Match match : listMatch) {
				if (!match.getDate().before(now))
					fixtures.add(match);
			}
		}
		// The cache is newest first, so the fixtures come out latest first. Reversing them puts
		// the nearest match at the top.
		Collections.reverse(fixtures);
		return fixtures;
	}

	public static void getFromDatabase(Context context) throws Exception {
		Log.i("City News", "Get Matches from DB");
		// The cursor is closed in the finally block whether or not reading fails.
		Cursor cursor = context.getContentResolver().query(DataProvider.URI_MATCH, DataProvider.projection_match, null, null, null);
		List<Match> list = new ArrayList<Match>();
		try {
			while (cursor.moveToNext()) {
				// The isNull check keeps an unplayed match's score null instead of reading a
				// number from an empty column.
				Integer homeScore = cursor.isNull(cursor.getColumnIndex("homeScore")) ? null : cursor.getInt(cursor.getColumnIndex("homeScore"));
				Integer awayScore = cursor.isNull(cursor.getColumnIndex("awayScore")) ? null : cursor.getInt(cursor.getColumnIndex("awayScore"));
				list.add(new Match(cursor.getString(cursor.getColumnIndex("id")),
						new Date(cursor.getLong(cursor.getColumnIndex("date"))),
						cursor.getString(cursor.getColumnIndex("competition")),
						cursor.getString(cursor.getColumnIndex("homeTeam")),
						cursor.getString(cursor.getColumnIndex("awayTeam")), homeScore, awayScore));
			}
			// The cache is replaced only after every row has been read and sorted. If reading
			// fails, listMatch keeps its previous value.
			Collections.sort(list);
			listMatch = list;
		} catch (Exception e) {e.printStackTrace(); Log.e("City News","Failed to get the Matches in the database.");
			// Replaces the original exception with a localized message that the caller can show.
			// The stack trace is only printed.
			throw new Exception(context.getResources().getString(R.string.error_get_calendar_database));}
		finally {cursor.close();}
	}

	/**
	 * Replaces the stored matches with the cached list on a background thread.
	 */
	public static void saveDatabase(final Context context) {
		// Captures the list when the method is called, so if listMatch is replaced before the
		// thread runs, this save still writes the list it started with.
		final List<Match> list = listMatch;
		new Thread(new Runnable() {
			public void run() {
				try {
					// The table is emptied and then refilled one row per match. Failures are only
					// logged, so the caller never learns that the save failed.
					context.getContentResolver().delete(DataProvider.URI_MATCH, null, null);
					for (Match match : list) {
						context.getContentResolver().insert(DataProvider.URI_MATCH, DataProvider.addMatch(match));
					}
				} catch (Exception e) {e.printStackTrace(); Log.e("City News","Failed to save the Matches in the database.");}
			}
		}).start();
	}

	/**
	 * Turns each element into a Match. Xml.text returns null for a missing or empty element, which
	 * gives a null score for an unplayed match. The date text goes through the Date(String)
	 * parser, and a non-numeric score throws NumberFormatException, which synchronization catches.
	 */
	private static List<Match> parseData(NodeList nodeList) {
		List<Match> list = new ArrayList<Match>();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element n = (Element) nodeList.item(i);
			String homeScore = Xml.text(n, "homeScore");
			String awayScore = Xml.text(n, "awayScore");
			list.add(new Match(Xml.text(n, "id"), new Date(Xml.text(n, "date")), Xml.text(n, "competition"),
					Xml.text(n, "homeTeam"), Xml.text(n, "awayTeam"),
					homeScore == null ? null : Integer.valueOf(homeScore),
					awayScore == null ? null : Integer.valueOf(awayScore)));
		}
		return list;
	}

	/**
	 * Fetches the matches; an empty answer keeps the cache.
	 */
	public static void synchronization(Context context) throws Exception {
		Log.i("City News", "Synchronization of the Matches");
		try {
			List<Match> list = parseData(Xml.get("https://service.example/secure/getMatches?api_version=2&club=mancity&language="
					+ Util.getLanguage(context), "match"));
			// An empty answer leaves listMatch and lastUpdate untouched, so needSynchronization
			// stays true and the next check tries again.
			if (list.size() > 0) {
				lastUpdate = new Date();
				Collections.sort(list);
				listMatch = list;
				// Must run after listMatch is assigned, because saveDatabase reads listMatch to
				// get the list to save.
				saveDatabase(context);
			}
		} catch (Exception e) {Log.e("City News","Failed to Synchronize the Matches");e.printStackTrace();
			// Any failure, whether network, HTTP status, XML or number parsing, is reported to the
			// caller as one localized message.
			throw new Exception(context.getResources().getString(R.string.error_synchronize_calendar));}
	}
}
