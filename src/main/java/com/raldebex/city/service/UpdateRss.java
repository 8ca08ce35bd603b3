/*
 * Caches news articles fetched through NewsParser in a static list that is mirrored in the content
 * provider's RSS table, and records the distinct sites the articles come from. getList serves the
 * cache or reloads it from the database. synchronization fetches page 1, keeps only articles from
 * sites enabled in preferences, rebuilds listRssSource and saves a copy in the background, while
 * getMore appends later pages. init clears the item cache, the source list and lastUpdate, so the
 * next getList reloads from the database and needSynchronization reports stale.
 */
package com.raldebex.city.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.raldebex.city.R;
import com.raldebex.city.database.DataProvider;
import com.raldebex.city.models.RssItem;
import com.raldebex.city.models.Source;
import com.raldebex.city.parsers.NewsParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class UpdateRss {

	/**
	 * Reached only through the accessors and loaders below. It stays null until it is set, loaded
	 * or synchronized.
	 */
	private static List<RssItem> listRssItems;
	public static RssItem currentArticle;
	public static List<Source> listRssSource;
	public static Boolean fromWidget = false;
	public static Date lastUpdate;
	public static Integer currentPosition = 0;
	/**
	 * 900000 ms is fifteen minutes, the freshness window used by needSynchronization.
	 */
	private static int timeToUpdate = 900000;

	/**
	 * Resetting lastUpdate makes needSynchronization return true on its next call.
	 */
	public static void init(){
		listRssItems = null;
		listRssSource = null;
		lastUpdate = null;
	}
	
	public static void setRssList(List<RssItem> list){
		listRssItems = list;
	}
	
	/**
	 * Sorts the whole list after appending, unlike getMore. The list must already be set.
	 */
	public static void addToRssList(List<RssItem> list){
		listRssItems.addAll(list);
		Collections.sort(listRssItems);
	}
	
	public static List<RssItem> getRssList(){
		return listRssItems;
	}

	/**
	 * Same strict comparison as the poll cache: lastUpdate plus 900000 ms must be passed, not just
	 * reached.
	 */
	public static boolean needSynchronization(Context context){
		Date currentDate = new Date();
		if (lastUpdate == null || currentDate.getTime() > (lastUpdate.getTime() + timeToUpdate))
			return true;
		else
			return false;
	}

	/**
	 * Returns the cached articles, loading them from the database when missing.
	 */
	public static List<RssItem> getList(Context context) throws Exception{
		List<RssItem> list = null;
		if (listRssItems != null){
			list = listRssItems;
		} else {		
			// There is no server fallback here. An empty table yields an empty list, and no fetch
			// is made.
			getFromDatabase(context);
			if (listRssItems != null){
				list =listRssItems;
			} 
		}
		return list;
	}
	
	public static void getFromDatabase(final Context context) throws Exception{
		Log.i("City News", "Get Rss from DB");
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(DataProvider.URI_RSS, DataProvider.projection_rss, null, null, null);
			listRssItems = new ArrayList<RssItem>();
			try {
				while (cursor.moveToNext()) {
					// Columns are read without NULL checks, and pubDate is stored as epoch
					// milliseconds.
					String title = cursor.getString(cursor.getColumnIndex("title"));
					String description = cursor.getString(cursor.getColumnIndex("description"));
					String link = cursor.getString(cursor.getColumnIndex("link"));
					String site = cursor.getString(cursor.getColumnIndex("site"));
					Long pubDateMillis = cursor.getLong(cursor.getColumnIndex("pubDate"));
					String image = cursor.getString(cursor.getColumnIndex("image"));

					Date pubDate = new Date(pubDateMillis);
					RssItem rssItem = new RssItem(title,description, pubDate, link, site, image);
					listRssItems.add(rssItem);
				}
				Collections.sort(listRssItems);
			}catch (Exception e) {e.printStackTrace(); Log.e("City News","Failed to get the Rss in the database.");
			throw new Exception(context.getResources().getString(R.string.error_get_rss_database));}
			finally {cursor.close();}
		}catch (InterruptedException e) {e.printStackTrace(); Log.e("City News","Failed to get the Rss in the database.");
		throw new Exception(context.getResources().getString(R.string.error_add_more_poll_comments));}
	}

	/**
	 * Fetches the first page of articles, keeps those from enabled sites and stores them.
	 */
	public static void synchronization(final Context context) throws Exception {
		List<RssItem> listRssItemsTemp = null;
		try {
			// Only encoding and I/O failures are wrapped into the localized message. Any other
			// exception from the parser propagates unchanged.
			listRssItemsTemp =  NewsParser.getArticles(context, 1);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace(); Log.e("City News","Failed to get the Rss from the server. (UnsupportedEncodingException)");
			throw new Exception(context.getResources().getString(R.string.error_synchronize_rss));
		} catch (IOException e) {
			e.printStackTrace(); Log.e("City News","Failed to get the Rss from the server. (IOException)");
			throw new Exception(context.getResources().getString(R.string.error_synchronize_rss));
		}
		
		// An empty fetch leaves the cache, the sources and lastUpdate as they were.
		if (listRssItemsTemp != null && listRssItemsTemp.size()>0){		
			lastUpdate = new Date();
			listRssItems = new ArrayList<RssItem>();
			listRssItems = getActive(context, listRssItemsTemp);
			listRssSource = new ArrayList<Source>();
			// Sources are built from the unfiltered fetch, so a site switched off in preferences
			// still gets a Source entry while its articles are dropped.
			listRssSource = checkListSource(listRssItemsTemp);
			// The saved copy is the filtered list, so reloading from the database does not bring
			// back articles from disabled sites.
			saveDatabase(context);
		}
	}

	public static void getMore(final Context context, int page) throws Exception {
		List<RssItem> listRssItemsTemp = null;
		try {
			listRssItemsTemp =  NewsParser.getArticles(context, page);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace(); Log.e("City News","Failed to get the Rss from the server. (UnsupportedEncodingException)");
			throw new Exception(context.getResources().getString(R.string.error_synchronize_rss));
		} catch (IOException e) {
			e.printStackTrace(); Log.e("City News","Failed to get the Rss from the server. (IOException)");
			throw new Exception(context.getResources().getString(R.string.error_synchronize_rss));
		}
		
		if (listRssItemsTemp != null && listRssItemsTemp.size()>0){		
			// Appends the enabled sites' articles without sorting, and throws if the cache was
			// never loaded.
			listRssItems.addAll(getActive(context, listRssItemsTemp));
		}
	}

	/**
	 * Collects one source per distinct site of the given articles.
	 */
	private static List<Source> checkListSource(List<RssItem> rssItems) {
		boolean isNewSite = false;
		List<Source> listRssSourceTemp = new ArrayList<Source>();

		// Keeps sites in order of first appearance, using a linear scan per article; for example,
		// sites A, B, A give sources A and B.
		for (RssItem rssItem:rssItems){
			isNewSite = true;
			for (Source source:listRssSourceTemp){
				if (rssItem.getSite().equals(source.getSite())) {isNewSite = false; break;}
			}
			if (isNewSite == true){
				// The second Source field is left empty.
				listRssSourceTemp.add(new Source(rssItem.getSite(), ""));
			}
		}
		return listRssSourceTemp;
	}

	/**
	 * Keeps the articles whose site is enabled in the preferences (enabled by default).
	 */
	private static List<RssItem> getActive(Context context,	List<RssItem> rssItems) {
		List<RssItem> listRssItemActive = new ArrayList<RssItem>();
		String site;
		SharedPreferences settings = context.getSharedPreferences("CityNewsPrefsFile", Context.MODE_PRIVATE);
		for (RssItem rssItem:rssItems){
			site = rssItem.getSite();
			// Each site name is a preference key. A missing key defaults to "1" and counts as
			// enabled, while any other stored value, such as "0", drops the article.
			if (settings.getString(site, "1").equals("1")) listRssItemActive.add(rssItem);
		}
		return listRssItemActive;
	}

	/**
	 * Replaces the stored articles with the cached list on a background thread.
	 */
	public static void saveDatabase(final Context context) throws Exception{
		// Copies the list on the calling thread, so later changes to listRssItems do not affect
		// what the background thread writes. The delete and the inserts run without a transaction,
		// and errors are only logged.
		final List<RssItem> list = new ArrayList<RssItem>(listRssItems);
		new Thread(new Runnable() {
			public void run() {
				Log.i("City News", "Save Rss in the DB");
				try {
					context.getContentResolver().delete(DataProvider.URI_RSS, null, null);
					for(RssItem rssItem: list){
						context.getContentResolver().insert(DataProvider.URI_RSS, DataProvider.addRss(rssItem));
					}
				}catch (Exception e) {e.printStackTrace(); Log.e("City News","Failed to save the Rss in the database.");}
			}
		}).start();
	}
}
