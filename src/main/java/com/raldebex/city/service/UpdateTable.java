/*
 * Keeps the league table in a static list, filled either from the content provider's table or from
 * a download from the club service. A download with at least one row sorts it by position,
 * replaces the cache and rewrites the stored table on a background thread. needSynchronization
 * compares the time of the last successful download with a 15-minute interval.
 */
package com.raldebex.city.service;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.raldebex.city.R;
import com.raldebex.city.database.DataProvider;
import com.raldebex.city.models.Standing;
import com.raldebex.city.utils.Util;
import com.raldebex.city.utils.Xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Static cache of the league table, in the order of the positions.
 */
public class UpdateTable {

	/**
	 * In order of position after any load. It stays null until the first read or download.
	 */
	public static List<Standing> listTable;
	public static Date lastUpdate;
	/**
	 * 900000 ms, which is 15 minutes between downloads.
	 */
	public static int timeToUpdate = 900000;

	public static boolean needSynchronization(Context context) {
		Date currentDate = new Date();
		// True before the first successful download and again once 15 minutes have passed since
		// it. A database load does not count.
		return (lastUpdate == null || currentDate.getTime() > (lastUpdate.getTime() + timeToUpdate));
	}

	/**
	 * Returns the cached table, loading it from the database when missing.
	 */
	public static List<Standing> getList(Context context) throws Exception {
		// The database is read only when there is no cache yet. Later calls return the same list
		// until a download replaces it.
		if (listTable == null)
			getFromDatabase(context);
		return listTable;
	}

	public static void getFromDatabase(Context context) throws Exception {
		Log.i("City News", "Get Table from DB");
		// The cursor is closed in finally even if reading a row throws.
		Cursor cursor = context.getContentResolver().query(DataProvider.URI_TABLE, DataProvider.projection_table, null, null, null);
		List<Standing> list = new ArrayList<Standing>();
		try {
			while (cursor.moveToNext()) {
				list.add(new Standing(cursor.getInt(cursor.getColumnIndex("position")),
						cursor.getString(cursor.getColumnIndex("team")),
						cursor.getInt(cursor.getColumnIndex("played")),
						cursor.getInt(cursor.getColumnIndex("points"))));
			}
			// The rows are sorted by position before the cache is replaced, so a failed read
			// leaves the old table in place.
			Collections.sort(list);
			listTable = list;
		} catch (Exception e) {e.printStackTrace(); Log.e("City News","Failed to get the Table in the database.");
			throw new Exception(context.getResources().getString(R.string.error_get_table_database));}
		finally {cursor.close();}
	}

	public static void saveDatabase(final Context context) {
		// Takes the list at call time, so a later replacement of listTable does not change what
		// this thread writes.
		final List<Standing> list = listTable;
		new Thread(new Runnable() {
			public void run() {
				try {
					// The table is wiped and then refilled row by row. An error part way through
					// is only logged, which can leave the stored table partly written.
					context.getContentResolver().delete(DataProvider.URI_TABLE, null, null);
					for (Standing standing : list) {
						context.getContentResolver().insert(DataProvider.URI_TABLE, DataProvider.addStanding(standing));
					}
				} catch (Exception e) {e.printStackTrace(); Log.e("City News","Failed to save the Table in the database.");}
			}
		}).start();
	}

	private static List<Standing> parseData(NodeList nodeList) {
		List<Standing> list = new ArrayList<Standing>();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element n = (Element) nodeList.item(i);
			// Integer.valueOf throws on a missing or non-numeric position, played or points value.
			// That fails the whole download, which synchronization reports as one error.
			list.add(new Standing(Integer.valueOf(Xml.text(n, "position")), Xml.text(n, "team"),
					Integer.valueOf(Xml.text(n, "played")), Integer.valueOf(Xml.text(n, "points"))));
		}
		return list;
	}

	/**
	 * Fetches the table; an empty answer keeps the cache.
	 */
	public static void synchronization(Context context) throws Exception {
		Log.i("City News", "Synchronization of the Table");
		try {
			List<Standing> list = parseData(Xml.get("https://service.example/secure/getTable?api_version=2&club=mancity&language="
					+ Util.getLanguage(context), "standing"));
			// An empty answer keeps the old table and does not set lastUpdate, so the next check
			// asks the server again.
			if (list.size() > 0) {
				lastUpdate = new Date();
				Collections.sort(list);
				listTable = list;
				// Called after listTable is assigned, because saveDatabase saves whatever
				// listTable holds.
				saveDatabase(context);
			}
		} catch (Exception e) {Log.e("City News","Failed to Synchronize the Table");e.printStackTrace();
			throw new Exception(context.getResources().getString(R.string.error_synchronize_table));}
	}
}
