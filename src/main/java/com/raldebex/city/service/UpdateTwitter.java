/*
 * Keeps the club's tweets in a static list, newest first, filled either from the content
 * provider's twitter table or from a download from the club service. A non-empty download is
 * sorted, becomes the cache and is written back to the table on a background thread. Tweets are
 * considered stale after 5 minutes, sooner than the other feeds.
 */
package com.raldebex.city.service;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.raldebex.city.R;
import com.raldebex.city.database.DataProvider;
import com.raldebex.city.models.Tweet;
import com.raldebex.city.utils.Util;
import com.raldebex.city.utils.Xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Static cache of the club's tweets, newest first, stored in the twitter table.
 */
public class UpdateTwitter {

	/**
	 * Null until the first database read or successful download, and newest first after either.
	 */
	public static List<Tweet> listTweet;
	public static Date lastUpdate;
	/**
	 * 300000 ms, which is 5 minutes between downloads.
	 */
	public static int timeToUpdate = 300000;

	public static boolean needSynchronization(Context context) {
		Date currentDate = new Date();
		// True before any successful download, and afterwards once more than 5 minutes have
		// passed. For example, a download at 12:00 makes this true after 12:05.
		return (lastUpdate == null || currentDate.getTime() > (lastUpdate.getTime() + timeToUpdate));
	}

	/**
	 * Returns the cached tweets, loading them from the database when missing.
	 */
	public static List<Tweet> getList(Context context) throws Exception {
		// Reads the database only when there is no cache yet. After that, the cached list is
		// returned until a download replaces it.
		if (listTweet == null)
			getFromDatabase(context);
		return listTweet;
	}

	public static void getFromDatabase(Context context) throws Exception {
		Log.i("City News", "Get Tweets from DB");
		// The cursor is released in finally, even when a row cannot be read.
		Cursor cursor = context.getContentResolver().query(DataProvider.URI_TWITTER, DataProvider.projection_twitter, null, null, null);
		List<Tweet> list = new ArrayList<Tweet>();
		try {
			while (cursor.moveToNext()) {
				list.add(new Tweet(cursor.getString(cursor.getColumnIndex("id")),
						cursor.getString(cursor.getColumnIndex("user")),
						cursor.getString(cursor.getColumnIndex("message")),
						new Date(cursor.getLong(cursor.getColumnIndex("date"))),
						cursor.getString(cursor.getColumnIndex("image"))));
			}
			// The tweets are sorted before the cache is replaced, so on failure listTweet keeps
			// its previous list.
			Collections.sort(list);
			listTweet = list;
		} catch (Exception e) {e.printStackTrace(); Log.e("City News","Failed to get the Tweets in the database.");
			throw new Exception(context.getResources().getString(R.string.error_get_twitter_database));}
		finally {cursor.close();}
	}

	public static void saveDatabase(final Context context) {
		// Captured when the method is called: the background thread saves this list even if
		// listTweet is reassigned in the meantime.
		final List<Tweet> list = listTweet;
		new Thread(new Runnable() {
			public void run() {
				try {
					// Wipes and then refills the twitter table. Errors are only logged, not passed
					// to the caller.
					context.getContentResolver().delete(DataProvider.URI_TWITTER, null, null);
					for (Tweet tweet : list) {
						context.getContentResolver().insert(DataProvider.URI_TWITTER, DataProvider.addTweet(tweet));
					}
				} catch (Exception e) {e.printStackTrace(); Log.e("City News","Failed to save the Tweets in the database.");}
			}
		}).start();
	}

	private static List<Tweet> parseData(NodeList nodeList) {
		List<Tweet> list = new ArrayList<Tweet>();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element n = (Element) nodeList.item(i);
			// A missing image gives null through Xml.text. The date text is parsed with the
			// Date(String) constructor, which throws on text it cannot read and so fails the whole
			// download.
			list.add(new Tweet(Xml.text(n, "id"), Xml.text(n, "user"), Xml.text(n, "message"),
					new Date(Xml.text(n, "date")), Xml.text(n, "image")));
		}
		return list;
	}

	/**
	 * Fetches the tweets; an empty answer keeps the cache.
	 */
	public static void synchronization(Context context) throws Exception {
		Log.i("City News", "Synchronization of the Tweets");
		try {
			List<Tweet> list = parseData(Xml.get("https://service.example/secure/getTweets?api_version=2&club=mancity&language="
					+ Util.getLanguage(context), "tweet"));
			// An empty answer keeps the current tweets, and lastUpdate stays old, so the next
			// check tries again.
			if (list.size() > 0) {
				lastUpdate = new Date();
				Collections.sort(list);
				listTweet = list;
				// Runs after listTweet is assigned, since saveDatabase writes whatever listTweet
				// holds.
				saveDatabase(context);
			}
		} catch (Exception e) {Log.e("City News","Failed to Synchronize the Tweets");e.printStackTrace();
			throw new Exception(context.getResources().getString(R.string.error_synchronize_twitter));}
	}
}
