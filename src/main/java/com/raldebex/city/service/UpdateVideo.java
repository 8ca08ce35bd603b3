/*
 * Keeps the club's videos in a static list, newest first, filled either from the content
 * provider's video table or from a download from the club service. A non-empty download replaces
 * the cache and rewrites the table on a background thread. init clears both the cache and the
 * table, so the next getList reads an empty table and the next needSynchronization check asks for
 * a download.
 */
package com.raldebex.city.service;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.raldebex.city.R;
import com.raldebex.city.database.DataProvider;
import com.raldebex.city.models.Video;
import com.raldebex.city.utils.Util;
import com.raldebex.city.utils.Xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Static cache of the club's videos, newest first.
 */
public class UpdateVideo {

	/**
	 * Null until loaded, and also after init. That null makes getList go back to the database.
	 */
	public static List<Video> listVideo;
	public static Date lastUpdate;
	/**
	 * 900000 ms, which is 15 minutes between downloads.
	 */
	public static int timeToUpdate = 900000;

	/**
	 * Forgets the cached and the stored videos, for example when the language changes.
	 */
	public static void init(Context context) {
		// With listVideo null, getList reloads from the database. With lastUpdate null,
		// needSynchronization returns true.
		listVideo = null;
		lastUpdate = null;
		// Runs on the calling thread, so the stored videos are gone before this method returns.
		context.getContentResolver().delete(DataProvider.URI_VIDEO, null, null);
	}

	public static boolean needSynchronization(Context context) {
		Date currentDate = new Date();
		// True before the first successful download or after init, and again once 15 minutes have
		// passed since the last download.
		return (lastUpdate == null || currentDate.getTime() > (lastUpdate.getTime() + timeToUpdate));
	}

	/**
	 * Returns the cached videos, loading them from the database when missing.
	 */
	public static List<Video> getList(Context context) throws Exception {
		// Loads from the database only when there is no cache. After init that table is empty, so
		// this returns an empty list until a download fills it.
		if (listVideo == null)
			getFromDatabase(context);
		return listVideo;
	}

	public static void getFromDatabase(Context context) throws Exception {
		Log.i("City News", "Get Videos from DB");
		// The cursor is closed in finally in every case.
		Cursor cursor = context.getContentResolver().query(DataProvider.URI_VIDEO, DataProvider.projection_video, null, null, null);
		List<Video> list = new ArrayList<Video>();
		try {
			while (cursor.moveToNext()) {
				list.add(new Video(cursor.getString(cursor.getColumnIndex("id")),
						cursor.getString(cursor.getColumnIndex("title")),
						cursor.getString(cursor.getColumnIndex("url")),
						cursor.getString(cursor.getColumnIndex("image")),
						new Date(cursor.getLong(cursor.getColumnIndex("date")))));
			}
			// The videos are sorted before the cache is replaced. If reading fails, the previous
			// list stays.
			Collections.sort(list);
			listVideo = list;
		} catch (Exception e) {e.printStackTrace(); Log.e("City News","Failed to get the Videos in the database.");
			throw new Exception(context.getResources().getString(R.string.error_get_videos_database));}
		finally {cursor.close();}
	}

	public static void saveDatabase(final Context context) {
		// Captures the list at call time, so a reassignment of listVideo before the thread runs
		// does not change what is saved.
		final List<Video> list = listVideo;
		new Thread(new Runnable() {
			public void run() {
				try {
					// Clears the video table and then inserts one row per video. A failure is only
					// logged.
					context.getContentResolver().delete(DataProvider.URI_VIDEO, null, null);
					for (Video video : list) {
						context.getContentResolver().insert(DataProvider.URI_VIDEO, DataProvider.addVideo(video));
					}
				} catch (Exception e) {e.printStackTrace(); Log.e("City News","Failed to save the Videos in the database.");}
			}
		}).start();
	}

	private static List<Video> parseData(NodeList nodeList) {
		List<Video> list = new ArrayList<Video>();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element n = (Element) nodeList.item(i);
			// Missing elements become null through Xml.text, except the date: it is parsed with
			// the Date(String) constructor, which throws on text it cannot read, and that fails
			// the download.
			list.add(new Video(Xml.text(n, "id"), Xml.text(n, "title"), Xml.text(n, "url"), Xml.text(n, "image"),
					new Date(Xml.text(n, "date"))));
		}
		return list;
	}

	/**
	 * Fetches the videos; an empty answer keeps the cache.
	 */
	public static void synchronization(Context context) throws Exception {
		Log.i("City News", "Synchronization of the Videos");
		try {
			List<Video> list = parseData(Xml.get("https://service.example/secure/getVideos?api_version=2&club=mancity&language="
					+ Util.getLanguage(context), "video"));
			// An empty answer keeps the cache and leaves lastUpdate as it was, so a later check
			// retries.
			if (list.size() > 0) {
				lastUpdate = new Date();
				Collections.sort(list);
				listVideo = list;
				// Called after listVideo is assigned, because saveDatabase saves whatever
				// listVideo holds.
				saveDatabase(context);
			}
		} catch (Exception e) {Log.e("City News","Failed to Synchronize the Videos");e.printStackTrace();
			throw new Exception(context.getResources().getString(R.string.error_synchronize_videos));}
	}
}
