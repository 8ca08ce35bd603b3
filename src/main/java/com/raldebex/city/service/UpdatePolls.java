/*
 * Keeps an in-memory list of polls in the static listPoll, filled from the content provider or
 * from an XML feed fetched over HTTPS, and sends new polls, votes and abuse reports to the same
 * server. getList serves the cache first, then the database, then the network. synchronization
 * replaces the cache, stamps lastUpdate and hands a copy to saveDatabase, while morePolls appends
 * further pages to the cache. needSynchronization compares lastUpdate with timeToUpdate so callers
 * can decide when to synchronize again. The three add methods share one pattern: build UTF-8 query
 * parameters, send the session cookie, and map the first response line to a message string.
 */
package com.raldebex.city.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.raldebex.city.AccountsActivity;
import com.raldebex.city.R;
import com.raldebex.city.database.DataProvider;
import com.raldebex.city.models.Poll;
import com.raldebex.city.utils.Util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdatePolls {

	/**
	 * Shared cache for every method here. getFromDatabase and synchronization assign a new list,
	 * but morePolls appends to the current one, so listPoll must be non-null before morePolls
	 * runs.
	 */
	public static List<Poll> listPoll;
	/**
	 * Set only when a synchronization returns at least one poll. While it is null,
	 * needSynchronization returns true.
	 */
	public static Date lastUpdate;
	/**
	 * Freshness window in milliseconds, so 10000 is ten seconds.
	 */
	public static int timeToUpdate = 10000;

	/**
	 * The comparison is strict. With lastUpdate at time 1000 and timeToUpdate 10000, a call at
	 * 11000 returns false and a call at 11001 returns true.
	 */
	public static boolean needSynchronization(Context context){
		Date currentDate = new Date();
		if (lastUpdate == null || currentDate.getTime() > (lastUpdate.getTime() + timeToUpdate))
			return true;
		else
			return false;
	}

	/**
	 * Returns the cached polls, loading them from the database and then from the server when missing.
	 */
	public static List<Poll> getList(Context context) throws Exception{
		List<Poll> list = null;
		if (listPoll != null){
			// A non-null cache is returned even when it is empty, so neither the database nor the
			// server is consulted again until listPoll is replaced.
			list = listPoll;
		} else {
			getFromDatabase(context);
			// getFromDatabase assigns an empty list before reading rows, so an empty table is
			// followed by the server.
			if (listPoll != null && !listPoll.isEmpty()){
				list =listPoll;
			} else {
				// If the server returns no polls, listPoll stays the empty list left by
				// getFromDatabase, so the caller gets an empty list rather than null.
				synchronization(context);
				if (listPoll != null){
					list =listPoll;
				}
			}
		}
		return list;
	}

	public static void getFromDatabase(final Context context) throws Exception{
		Log.i("City News", "Get Poll from DB");
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(DataProvider.URI_POLL, DataProvider.projection_poll, null, null, null);
			// listPoll is replaced before any row is read. If reading fails midway, the cache
			// keeps the rows read so far while the exception is thrown.
			listPoll = new ArrayList<Poll>();
			try {
				while (cursor.moveToNext()) {
					String id = null;
					// Each nullable column is first read as a string to test for SQL NULL and only
					// then read in its own type, so a NULL becomes a null field on the Poll.
					if (cursor.getString(cursor.getColumnIndex("id")) != null)
						id = cursor.getString(cursor.getColumnIndex("id"));
					String user = null;
					if (cursor.getString(cursor.getColumnIndex("user")) != null)
						user = cursor.getString(cursor.getColumnIndex("user"));
					String title = null;
					if (cursor.getString(cursor.getColumnIndex("title")) != null)
						title = cursor.getString(cursor.getColumnIndex("title"));
					// date and lastComment get no such check, so every row gets two Date objects
					// built from the stored milliseconds.
					Long millis = cursor.getLong(cursor.getColumnIndex("date"));
					Date date = new Date(millis);
					millis = cursor.getLong(cursor.getColumnIndex("lastComment"));
					Date lastComment = new Date(millis);
					Integer iLikeNum = null;
					if (cursor.getString(cursor.getColumnIndex("iLikeNum")) != null)
						iLikeNum = cursor.getInt(cursor.getColumnIndex("iLikeNum"));
					Integer iDislikeNum = null;
					if (cursor.getString(cursor.getColumnIndex("iDislikeNum")) != null)
						iDislikeNum = cursor.getInt(cursor.getColumnIndex("iDislikeNum"));
					Integer iDontcareNum = null;
					if (cursor.getString(cursor.getColumnIndex("iDontcareNum")) != null)
						iDontcareNum = cursor.getInt(cursor.getColumnIndex("iDontcareNum"));
					Integer nbComments = null;
					if (cursor.getString(cursor.getColumnIndex("nbComments")) != null)
						nbComments = cursor.getInt(cursor.getColumnIndex("nbComments"));
					Poll poll = new Poll(id, user, title, date, lastComment, iLikeNum, iDislikeNum, iDontcareNum, nbComments);
					listPoll.add(poll);
				}
				// Uses Poll's own ordering, the same sort synchronization applies, so cache order
				// does not depend on whether the list came from the database or the server.
				Collections.sort(listPoll);
			}catch (Exception e) {e.printStackTrace(); Log.e("City News","Failed to get the Poll in the database.");
			throw new Exception(context.getResources().getString(R.string.error_get_polls_database));}
			finally {cursor.close();}
		}catch (InterruptedException e) {e.printStackTrace(); Log.e("City News","Failed to get the Poll in the database.");
		throw new Exception(context.getResources().getString(R.string.error_get_polls_database));}
	}

	/**
	 * Replaces the stored polls with the cached list on a background thread.
	 */
	public static void saveDatabase(final Context context) throws Exception{
		// The write runs off the caller's thread, so this method returns before anything is
		// stored. The thread iterates a copy of listPoll taken here, so other methods may replace
		// or append to listPoll meanwhile.
		final List<Poll> list = new ArrayList<Poll>(listPoll);
		new Thread(new Runnable() {
			public void run() {
				Log.i("City News", "Save Poll in the DB");
				try {
					// The table is cleared, then rows are inserted one at a time without a
					// transaction. A failure partway leaves only the polls inserted before it, and
					// the error is only logged.
					context.getContentResolver().delete(DataProvider.URI_POLL, null, null);
					for(Poll poll: list){
						context.getContentResolver().insert(DataProvider.URI_POLL, DataProvider.addPoll(poll));
					}
				}catch (Exception e) {e.printStackTrace(); Log.e("City News","Failed to save the Poll in the database.");}
			}
		}).start();
	}

	/**
	 * Builds polls from the "poll" elements; text split over several child nodes is joined.
	 */
	private static ArrayList<Poll> parseData(NodeList nodeList) {
		ArrayList<Poll> listPollsTemp = new ArrayList<Poll>();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element n = (Element) nodeList.item(i);
			Element elementId = (Element) n.getElementsByTagName("id").item(0);
			Element elementUser = (Element) n.getElementsByTagName("user").item(0);
			Element elementTitle = (Element) n.getElementsByTagName("title").item(0);
			Element elementDate = (Element) n.getElementsByTagName("date").item(0);
			Element elementLastComment = (Element) n.getElementsByTagName("lastComment").item(0);
			Element elementiLikeNum = (Element) n.getElementsByTagName("iLikeNum").item(0);
			Element elementIDislikeNum = (Element) n.getElementsByTagName("iDislikeNum").item(0);
			Element elementIDontcareNum = (Element) n.getElementsByTagName("iDontcareNum").item(0);
			Element elementNbComments = (Element) n.getElementsByTagName("nbComments").item(0);

			// Every poll element must hold id, user, title and the four count elements with text.
			// getFirstChild on a missing one throws, and that exception ends the parse in the
			// caller's catch.
			String id = elementId.getFirstChild().getNodeValue();
			String user = elementUser.getFirstChild().getNodeValue();
			// Appends each following sibling's value to the first child's value, so children "ab"
			// and "cd" give "abcd".
			if (elementUser.getChildNodes().getLength()>1){
				Node node = elementUser.getFirstChild();
				node = node.getNextSibling();
				while (node != null) {
					user = user + node.getNodeValue();
					node = node.getNextSibling();
				}
			}
			String title = elementTitle.getFirstChild().getNodeValue();
			if (elementTitle.getChildNodes().getLength()>1){
				Node node = elementTitle.getFirstChild();
				node = node.getNextSibling();
				while (node != null) {
					title = title + node.getNodeValue();
					node = node.getNextSibling();
				}
			}
			Date date = null;
			// date and lastComment are optional. A missing element, a missing child or empty text
			// leaves the field null; otherwise the text goes through the Date(String) parsing
			// constructor.
			if (elementDate != null && elementDate.getFirstChild() != null && !elementDate.getFirstChild().getNodeValue().equals("")){
				date = new Date(elementDate.getFirstChild().getNodeValue());}
			Date lastComment = null;
			if (elementLastComment != null && elementLastComment.getFirstChild() != null && !elementLastComment.getFirstChild().getNodeValue().equals("")){
				lastComment = new Date(elementLastComment.getFirstChild().getNodeValue());}
			// The counts are required and must be decimal integers. Integer.valueOf throws
			// NumberFormatException on any other text, which stops the whole parse.
			int iLikeNum = Integer.valueOf(elementiLikeNum.getFirstChild().getNodeValue());
			int iDislikeNum = Integer.valueOf(elementIDislikeNum.getFirstChild().getNodeValue());
			int iDontcareNum = Integer.valueOf(elementIDontcareNum.getFirstChild().getNodeValue());
			int nbComments = Integer.valueOf(elementNbComments.getFirstChild().getNodeValue());
			Poll poll = new Poll(id, user, title, date, lastComment, iLikeNum, iDislikeNum, iDontcareNum, nbComments);
			listPollsTemp.add(poll);
		}
		return listPollsTemp;
	}

	public static void synchronization(final Context context) throws Exception {
		Log.i("City News", "Synchronization of the Polls");
		HttpsURLConnection conn = null;
		try {
			// Unlike morePolls, this request carries no min offset. The language value comes from
			// Util.getLanguage.
			URL url = new URL("https://poll-server.example/secure/getPolls?api_version=2&club=mancity&language="+Util.getLanguage(context));
			conn = (HttpsURLConnection) url.openConnection();
			// A non-200 status throws here, and the catch below rewraps it with the same message,
			// so callers see one error string for every failure.
			if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK) {
				Log.e("City News","Failed to Synchronize the Polls");
				throw new Exception(context.getResources().getString(R.string.error_synchronize_polls));
			}
			ArrayList<Poll> listPollsTemp = new ArrayList<Poll>();
			InputStream is = conn.getInputStream();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document document = db.parse(is);
			Element element = document.getDocumentElement();
			// getElementsByTagName searches all descendants of the root, not only its direct
			// children.
			NodeList nodeList = element.getElementsByTagName("poll");
			if (nodeList != null && nodeList.getLength() > 0) {
				listPollsTemp = parseData(nodeList);
			}
			// An empty result leaves listPoll and lastUpdate untouched. needSynchronization
			// therefore keeps returning true, and the existing cache is not wiped.
			if (listPollsTemp!= null && listPollsTemp.size()>0){
				lastUpdate = new Date();
				listPoll = new ArrayList<Poll>();
				listPoll.addAll(listPollsTemp);
				Collections.sort(listPoll);
				// Sorting happens before saveDatabase, so the copy it stores is already in display
				// order.
				saveDatabase(context);
			}
		} 
		catch (Exception e) {Log.e("City News","Failed to Synchronize the Polls");e.printStackTrace();throw new Exception(context.getResources().getString(R.string.error_synchronize_polls));}
		finally {if (conn != null) conn.disconnect();}
	}

	/**
	 * Appends the polls the server returns from the given offset to the cached list.
	 */
	public static void morePolls(final Context context, int index) throws Exception{
		Log.i("City News", "MorePolls");
		HttpsURLConnection conn = null;
		try{
			// index is sent to the server as min, the offset of the first poll requested.
			URL url = new URL("https://poll-server.example/secure/getPolls?api_version=2&club=mancity&language="+
					Util.getLanguage(context)+"&min="+index);
			conn = (HttpsURLConnection) url.openConnection();
			if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK) {
				Log.e("City News","Failed to add more Polls");
				throw new Exception(context.getResources().getString(R.string.error_add_more_polls));
			}
			ArrayList<Poll> listPollsTemp = new ArrayList<Poll>();
			InputStream is = conn.getInputStream();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document document = db.parse(is);
			Element element = document.getDocumentElement();
			NodeList nodeList = element.getElementsByTagName("poll");
			if (nodeList != null && nodeList.getLength() > 0) {
				listPollsTemp = parseData(nodeList);
			}
			if (listPollsTemp!= null && listPollsTemp.size()>0){
				// Only the new batch is sorted before appending, so order holds within each batch
				// but not across the join. Neither lastUpdate nor the database is updated here.
				Collections.sort(listPollsTemp);
				listPoll.addAll(listPollsTemp);
			}
		} 
		catch (Exception e) {Log.e("City News","Failed to add more Polls");throw new Exception(context.getResources().getString(R.string.error_add_more_polls));}
		finally {if (conn != null) conn.disconnect();}
	}

	/**
	 * Returns "" on success, "unknown" when the user must log in, otherwise an error message.
	 */
	public static String addPoll(final Context context, String title, String device) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpGet httpGet;
			List<NameValuePair> qparams = new ArrayList<NameValuePair>();
			// A null title or device is sent as an empty value rather than left out, so both
			// parameters are always present.
			if (title != null) qparams.add(new BasicNameValuePair("title", title));
			else qparams.add(new BasicNameValuePair("title", ""));
			if (device != null) qparams.add(new BasicNameValuePair("device", device));		
			else qparams.add(new BasicNameValuePair("device", ""));	
			qparams.add(new BasicNameValuePair("club",  "mancity"));
			qparams.add(new BasicNameValuePair("language", Util.getLanguage(context)));
			// Encodes names and values as UTF-8 form data; for example, a title of "a b" becomes
			// title=a+b.
			String param = URLEncodedUtils.format(qparams, "UTF-8");
			String addUrl = "https://poll-server.example/secure/addPoll" + "?" + param;
			httpGet = new HttpGet(addUrl);
			httpGet.setHeader("Cookie", Util.getCookie(context));
			HttpResponse response = httpClient.execute(httpGet);
			BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			if (br!= null)
			{
			// Only the first response line is read, and the checks run in order. A line holding
			// both "banish" and "failed" yields the banish message, and any line matching none of
			// the checks counts as success.
			String answer = br.readLine(); 
			if (answer.contains("banish")) 
				return context.getResources().getString(R.string.error_banish);
			
			else if (answer.contains("user unknown") || answer.contains("not logged in")) {
				// Opens the accounts screen from the given context before returning the "unknown"
				// marker.
				Intent intent = new Intent(context, AccountsActivity.class);
				context.startActivity(intent);
				return "unknown";
			}
			else if (answer.contains("failed")) 
				return context.getResources().getString(R.string.error_save);
		}
		}catch (Exception e) {e.printStackTrace(); return context.getResources().getString(R.string.error_save);}
		finally {httpClient.getConnectionManager().shutdown();}
		return "";
}
	
	/**
	 * Same request and answer handling as addPoll, against the addVote endpoint. The vote is sent
	 * as score in its decimal form, so 1 becomes "1", and a null vote is sent as an empty value.
	 */
	public static String addVote(final Context context, String pollId, Integer vote) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpGet httpGet;
			List<NameValuePair> qparams = new ArrayList<NameValuePair>();
			if (pollId != null) qparams.add(new BasicNameValuePair("pollId", pollId));
			else qparams.add(new BasicNameValuePair("pollId", ""));
			if (vote != null) qparams.add(new BasicNameValuePair("score", vote.toString()));		
			else qparams.add(new BasicNameValuePair("score", ""));	
			qparams.add(new BasicNameValuePair("club",  "mancity"));
			qparams.add(new BasicNameValuePair("language", Util.getLanguage(context)));
			String param = URLEncodedUtils.format(qparams, "UTF-8");
			String addUrl = "https://poll-server.example/secure/addVote" + "?" + param;
			httpGet = new HttpGet(addUrl);
			httpGet.setHeader("Cookie", Util.getCookie(context));
			HttpResponse response = httpClient.execute(httpGet);
			BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			if (br!= null){
				String answer = br.readLine(); 
				if (answer.contains("banish")) 
					return context.getResources().getString(R.string.error_banish);
				
				else if (answer.contains("user unknown") || answer.contains("not logged in")) {
					Intent intent = new Intent(context, AccountsActivity.class);
					context.startActivity(intent);
					return "unknown";
				}
				else if (answer.contains("failed")) 
					return context.getResources().getString(R.string.error_save);
			}
		}catch (Exception e) {e.printStackTrace(); return context.getResources().getString(R.string.error_save);}
		finally {httpClient.getConnectionManager().shutdown();}
		return "";
	}
	
	/**
	 * Same request and answer handling as addPoll, against the abuse endpoint. Only pollId, club
	 * and language are sent.
	 */
	public static String addAbuse(final Context context, String pollId) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpGet httpGet;
			List<NameValuePair> qparams = new ArrayList<NameValuePair>();
			if (pollId != null) qparams.add(new BasicNameValuePair("pollId", pollId));
			else qparams.add(new BasicNameValuePair("pollId", ""));	
			qparams.add(new BasicNameValuePair("club",  "mancity"));
			qparams.add(new BasicNameValuePair("language", Util.getLanguage(context)));
			String param = URLEncodedUtils.format(qparams, "UTF-8");
			String addUrl = "https://poll-server.example/secure/addAbusePoll" + "?" + param;
			httpGet = new HttpGet(addUrl);
			httpGet.setHeader("Cookie", Util.getCookie(context));
			HttpResponse response = httpClient.execute(httpGet);
			BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			if (br!= null){
				String answer = br.readLine(); 
				if (answer.contains("banish")) 
					return context.getResources().getString(R.string.error_banish);
				
				else if (answer.contains("user unknown") || answer.contains("not logged in")) {
					Intent intent = new Intent(context, AccountsActivity.class);
					context.startActivity(intent);
					return "unknown";
				}
				else if (answer.contains("failed")) 
					return context.getResources().getString(R.string.error_save);
			}
		}catch (Exception e) {e.printStackTrace(); return context.getResources().getString(R.string.error_save);}
		finally {httpClient.getConnectionManager().shutdown();}
		return "";
	}
}
