package com.raldebex.city.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.raldebex.city.AccountsActivity;
import com.raldebex.city.R;
import com.raldebex.city.database.DataProvider;
import com.raldebex.city.models.Comment;
import com.raldebex.city.utils.Util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

/**
 * Call web service to retrieve the Match Comments for a given Poll.
 * First, the comments are retrieved in the database and displayed to the User
 * Then, the comments are retrieved from the web service and saved in the database
 * To avoid any overload between the web service and the Android Application, timeToUpdate variable is used.
 * To start, an Android Application call the webservice to get the various Match Comments for a given Poll, then try to call the web service only every timeToUpdate.
 */
public class UpdatePollComments {
	
	/**
	 * Cache of sorted comment lists keyed by poll id. getFromDatabase, synchronization and
	 * morePollComments all write into it, and saveDatabase copies from it for its own thread.
	 */
	public static Map<String, List<Comment>> commentsByPoll = new HashMap<String, List<Comment>>();
	
	//Stamp of the last update 
	public static Date lastUpdate;
	
	//Time to wait before calling the web service to force the synchronization
	public static int timeToUpdate = 1000;
	
	public static String currentPollId;
	
	/**
	 * Check if the Match Comments of a certain Poll need to be Synchronized with the web service or not. The amount of the database is 
	 * lastUpdate + timeToUpdate
	 * If the current date is greater than the amount of the database, a refresh is done.
	 * If not, the current Match Comments are used. 
	 * @param context - Current Context of the Application
	 * @return return true if the Poll Comments need to be synchronize. False if not.
	 */
	public static boolean needSynchronization(Context context) {
		Date currentDate = new Date();
		// timeToUpdate is in milliseconds. For example, with lastUpdate at 10:00:00.000 and
		// timeToUpdate 1000, a refresh is due only from 10:00:01.001, since the comparison is
		// strict. A null lastUpdate means no successful fetch has happened yet, so a refresh is
		// always due.
		return (lastUpdate == null ||  currentDate.getTime() > (lastUpdate.getTime() + timeToUpdate));	
	}
	
	/**
	 * Get the Match Comments for a certain Poll. 
	 * First try to get the comments of the Poll in the database. If nothing is found, 
	 * Then synchronize the data with the web service. Finally if nothing is returned, return null.
	 * @param context - Current Context of the Application
	 * @param pollId - Poll Id
	 * @return the list of Match Comments to display to the Users
	 * @throws Exception 
	 */
	public static List<Comment> getList(Context context, String pollId) throws Exception {
		// The lookup order is memory cache, then local database, then web service. The database step
		// runs only while the cache holds no list for this poll, the web service only while it
		// holds no comments for it.
		currentPollId = pollId;
		List<Comment> returnList = null;
		
		//Try to get the Match comments database
		if (commentsByPoll.get(pollId) != null) {
			returnList = commentsByPoll.get(pollId);
		} else {
			// Returning normally means an entry for pollId has been put in the cache, though it
			// may be an empty list.
			UpdatePollComments.getFromDatabase(context, pollId);
			if (commentsByPoll.get(pollId) != null && !commentsByPoll.get(pollId).isEmpty()) {
				returnList = commentsByPoll.get(pollId);
			} else {
				//Try to synchronize the Match comments then
				UpdatePollComments.synchronization(context, pollId);
				if (commentsByPoll.get(pollId) != null) {
					returnList = commentsByPoll.get(pollId);
				}
			}
		}
		return returnList;
	}
	
	/**
	 * Get the Match Comments for a certain pollId
	 * @param context - Current Context of the Application.
	 * @param pollId - PollId to get the Match Comments
	 * @throws Exception 
	 */
	public static void getFromDatabase(Context context, String pollId) throws Exception {
		Log.i("City News", "Get Poll Comments from DB");
		currentPollId = pollId;
		//Get the Match Comments from the URI
		Uri uri = Uri.parse(DataProvider.URI_POLLCOMMENT + "/" + pollId);
		Cursor c = context.getContentResolver().query(uri, DataProvider.projection_pollcomment, null, null, null);
		// The list is stored before any row is read so the loop can append to it. If reading fails
		// partway, the partial list stays cached while the exception is still thrown.
		commentsByPoll.put(pollId, new ArrayList<Comment>());
		try {
			while (c.moveToNext()) {
				String id = null;
				String idPoll = null;
				String user = null;
				String message = null;
				String link = null;
				Date date;
				if (c.getString(c.getColumnIndex("id")) != null) {
					id = c.getString(c.getColumnIndex("id"));
				}
				if (c.getString(c.getColumnIndex("idPoll")) != null) {
					idPoll = c.getString(c.getColumnIndex("idPoll"));
				}
				if (c.getString(c.getColumnIndex("user")) != null) {
					user = c.getString(c.getColumnIndex("user"));
				}
				if (c.getString(c.getColumnIndex("message")) != null) {
					message = c.getString(c.getColumnIndex("message"));
				}
				// The date column holds epoch milliseconds and is read as a primitive long, unlike
				// the text columns, which are null-checked.
				date = new Date(c.getLong(c.getColumnIndex("date")));
				if (c.getString(c.getColumnIndex("link")) != null) {
					link = c.getString(c.getColumnIndex("link"));
				}
				
				Comment comment = new Comment(id, idPoll, user, message, date, link);
				
				commentsByPoll.get(pollId).add(comment);
			}
			
			//Sort the List of Poll Comments
			Collections.sort(commentsByPoll.get(pollId));
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("City News", "Failed to get the Poll comments in the database.");
			// The cause is only printed. Callers receive a new Exception carrying a localized
			// message meant for display.
			throw new Exception(context.getResources().getString(R.string.error_get_poll_comments_database));
		}
		finally
		{
			// The cursor is closed on both the success path and the rethrow path.
			c.close();
		}
	}
	
	/**
	 * Save the Poll Comments of the pollId in the database in a background thread. 
	 * Delete the previous comments of the poll and insert the new comments
	 * @param context - Current Context of the Application
	 * @throws Exception 
	 */
	public static void saveDatabase(final Context context, final String pollId) throws Exception {
		// The list is copied from the cache when the thread is started, so later changes to the
		// cache entry do not reach this save. One save runs at a time.
		final List<Comment> comments = new ArrayList<Comment>(commentsByPoll.get(pollId));
		new Thread(new Runnable() {
			public void run() {
				Log.i("City News", "Save Poll Comments in the DB");
				//Try to save the comment in the URI then
				synchronized (UpdatePollComments.class) {
					try {
						Uri uri = Uri.parse(DataProvider.URI_POLLCOMMENT + "/" + pollId);
						// Deleting before inserting replaces the poll's stored rows instead of
						// appending to them. A failure after the delete can leave fewer rows than the
						// cache holds.
						context.getContentResolver().delete(uri, null, null);
						for (Comment comment : comments) {
							context.getContentResolver().insert(DataProvider.URI_POLLCOMMENT, DataProvider.addPollComment(comment));
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Errors here are only logged. The caller has already returned and is never
						// told the save failed.
						Log.e("City News", "Failed to save the Poll comment in the database.");
					}
				}
			}
		}).start();
	}
	
	/**
	 * Parse the data from the web service to convert in Poll Comment list
	 * @param nodeList
	 * @return list of Poll Comment
	 */
	private static ArrayList<Comment> parseData(NodeList nodeList, String pollId) {
		ArrayList<Comment> listCommentsTemp = new ArrayList<Comment>();
		
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element node = (Element) nodeList.item(i);
			Element id = (Element) node.getElementsByTagName("id").item(0);
			
			Element user = (Element) node.getElementsByTagName("user").item(0);
			
			Element message = (Element) node.getElementsByTagName("message").item(0);
			
			Element date = (Element) node.getElementsByTagName("date").item(0);
			
			Element link = null;
			// getElementsByTagName returns a list, which may be empty, and item(0) is then null.
			// The null check on link further down covers a missing tag.
			if (node.getElementsByTagName("link") != null) {
				link = (Element) node.getElementsByTagName("link").item(0);
			}
						
			//Id Comment
			String idC = id.getFirstChild().getNodeValue();
			
			//User
			String userC = user.getFirstChild().getNodeValue();
			// A parser can split one text value into several sibling nodes, for example around an
			// entity such as &amp;. The siblings are joined so the full text is kept.
			if (user.getChildNodes().getLength() > 1) {
				Node n = user.getFirstChild();
				n = n.getNextSibling();
				while (n != null) {
					userC = userC + n.getNodeValue();
					n = n.getNextSibling();
				}
			}
			//Message
			String messageC = message.getFirstChild().getNodeValue();
			if (message.getChildNodes().getLength() > 1) {
				Node n = message.getFirstChild();
				n = n.getNextSibling();
				while (n != null) {
					messageC = messageC + n.getNodeValue();
					n = n.getNextSibling();
				}
			}
			
			//Date
			Date dateC = null; 
			// A missing or empty date element leaves the comment's date null instead of failing
			// the whole parse.
			if (date != null && date.getFirstChild() != null && !date.getFirstChild().getNodeValue().equals("")) {
				// Date(String) parses the service's textual date format.
				dateC = new Date(date.getFirstChild().getNodeValue());
			}
			
			//Link 
			String linkC = null;
			if (link != null && link.getFirstChild() != null) {
				linkC = link.getFirstChild().getNodeValue();
				if (link.getChildNodes().getLength() > 1) {
					Node n = link.getFirstChild();
					n = n.getNextSibling();
					while (n != null) {
						linkC = linkC + n.getNodeValue();
						n = n.getNextSibling();
					}
				}
			}
			// The poll id comes from the request parameter, not from the XML.
			Comment comment = new Comment(idC, pollId, userC, messageC, dateC, linkC);
			listCommentsTemp.add(comment);
		}
	
		return listCommentsTemp;	
	}
	
	/**
	 * Synchronize the data with the web service.
	 * If success, save in a local list the Comments retrieved from the web service. 
	 * @param context - Current Context of the Application
	 * @throws Exception If the synchronization goes wrong
	 */
	public static void synchronization (Context context, String pollId) throws Exception {
		Log.i("City News", "Synchronization of the Poll Comments");
		currentPollId = pollId;
		HttpsURLConnection conn = null;
		try {
			//Open Connection to the web service
			URL url = new URL("https://service.example/secure/getPollComments?api_version=2&club=mancity" + "&language=" + Util.getLanguage(context) + "&pollId=" + pollId);
			conn = (HttpsURLConnection) url.openConnection();
			
			//If ok, retrieve the Comments
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				ArrayList<Comment> listCommentsTemp = new ArrayList<Comment>();
				
				//Create an XML Object from the data
				InputStream is = conn.getInputStream();
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				
				Document document = db.parse(is);
				NodeList nodeList = document.getDocumentElement().getElementsByTagName("comment");
				// A response with no comment elements leaves the list empty, so the cache,
				// lastUpdate and the database all stay as they were.
				if (nodeList != null && nodeList.getLength() > 0) {
					listCommentsTemp = parseData(nodeList, pollId);
				}
				if (listCommentsTemp != null && listCommentsTemp.size() > 0) {
					// lastUpdate moves only when at least one comment arrives. An empty answer
					// lets needSynchronization report a refresh as still due.
					lastUpdate = new Date();
					// A fresh list replaces the cached one, so earlier pages loaded through
					// morePollComments are dropped.
					ArrayList<Comment> list = new ArrayList<Comment>();
					list.addAll(listCommentsTemp);
					Collections.sort(list);
					commentsByPoll.put(pollId, list);
					saveDatabase(context, pollId);
				}
			} else {
				Log.e("City News", "Failed to Synchronize the Poll comments");
				throw new Exception(context.getResources().getString(R.string.error_synchronize_poll_comments));
			}	
		} catch (Exception e) {
			Log.e("City News", "Failed to Synchronize the Poll comments");
			throw new Exception(context.getResources().getString(R.string.error_synchronize_poll_comments));
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
	}
	
	/**
	 * Retrieve extra Poll Comments from the web service starting at min and add the results in the super list.
	 * @param context - Current Context of the Application
	 * @throws Exception 
	 */
	public static void morePollComments (Context context, String pollId, int min) throws Exception {
		Log.i("City News", "More Poll Comments");
		currentPollId = pollId;
		HttpsURLConnection conn = null;
		try {
			// min is passed to the service as the starting point of the extra page of comments.
			URL url = new URL("https://service.example/secure/getPollComments?api_version=2&club=mancity" + "&language=" + Util.getLanguage(context) + "&pollId=" + pollId + "&min=" + min);
			conn = (HttpsURLConnection) url.openConnection();
			
			//If ok, retrieve the Comments
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				ArrayList<Comment> listCommentsTemp = new ArrayList<Comment>();
				
				//Create an XML Object from the data
				InputStream is = conn.getInputStream();
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				
				Document document = db.parse(is);
				NodeList nodeList = document.getDocumentElement().getElementsByTagName("comment");
				if (nodeList != null && nodeList.getLength() > 0) {
					listCommentsTemp = parseData(nodeList, pollId);
				}
				if (listCommentsTemp != null && listCommentsTemp.size() > 0) {
					lastUpdate = new Date();
					List<Comment> list;
					// New comments are appended to the cached list and re-sorted. The list is
					// added to in place, so any holder of the reference sees the change.
					if (commentsByPoll.get(pollId) != null && !commentsByPoll.get(pollId).isEmpty()) {
						list = commentsByPoll.get(pollId);
					} else {
						list = new ArrayList<Comment>();
					} 
					list.addAll(listCommentsTemp);
					Collections.sort(list);
					commentsByPoll.put(pollId, list);
					saveDatabase(context, pollId);
				}
			} else {
				Log.e("City News", "Failed to add more poll comments");
				throw new Exception(context.getResources().getString(R.string.error_add_more_poll_comments));
			}
		} catch (Exception e) {
			Log.e("City News", "Failed to add more poll comments");
			throw new Exception(context.getResources().getString(R.string.error_add_more_poll_comments));
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
	}
	
	/**
	 * Add a Comment to a certain Poll.
	 * @param context - Current Context of the Application
	 * @param pollId - Poll Id
	 * @param message - Comment
	 * @param link - Link associated
	 * @param device - Device used
	 * @return empty string if no issue, an error message if something goes wrong or if the user has no more access to the service, 
	 * unknown if the registration didn't go fine and that AccountsActivity is launched
	 */
	public static String addPollComment(Context context, String pollId, String message, String link, String device) {
		// Create an instance of HttpClient.
		DefaultHttpClient client = new DefaultHttpClient();
		//Try to add Comment calling the web service
		try {
			//List of Parameter for the Add Match Comment
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Null arguments are sent as empty strings so that every parameter is always present
			// in the query.
			if (pollId != null) {
				params.add(new BasicNameValuePair("pollId", pollId));
			} else {
				params.add(new BasicNameValuePair("pollId", ""));
			}
			if (message != null) {
				params.add(new BasicNameValuePair("message", message));
			} else {
				params.add(new BasicNameValuePair("message", ""));
			}
			
			if (link != null) {
				params.add(new BasicNameValuePair("link", link));
			} else {
				params.add(new BasicNameValuePair("link", ""));
			}
			if (device != null) {
				params.add(new BasicNameValuePair("device", device));
			} else {
				params.add(new BasicNameValuePair("device", ""));
			}
			
			params.add(new BasicNameValuePair("club", "mancity"));
			params.add(new BasicNameValuePair("language", Util.getLanguage(context)));
			
			//Add Parameter to the URI
			String addUrl = "https://service.example/secure/addPollComment?" + URLEncodedUtils.format(params, "UTF-8");
			HttpGet httpGet = new HttpGet(addUrl);
			
			// The stored session cookie identifies the user. The service's answers about unknown
			// or logged-out users depend on it.
			httpGet.setHeader("Cookie", Util.getCookie(context));
			
			// Execute addUrl and get result
			HttpResponse response = client.execute(httpGet);
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			
			if (reader != null) {
				// Only the first line of the body is inspected. The checks run in order, so a line
				// containing both "banish" and "failed" is reported as banish.
				String res = reader.readLine();
				if (res.contains("banish")) {
					return context.getResources().getString(R.string.error_banish);
				} else if (res.contains("user unknown") || res.contains("not logged in")) {
					// When the service reports the session as invalid, the account screen is
					// opened and the caller gets the literal "unknown" rather than a message.
					Intent intent = new Intent(context, AccountsActivity.class);
					context.startActivity(intent);
					return "unknown";
					
				} else if (res.contains("failed")) {
					return context.getResources().getString(R.string.error_save);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return context.getResources().getString(R.string.error_save);
		}
		finally
		{
			client.getConnectionManager().shutdown();
		}
		// An empty string means success. Any first line that matches none of the keywords is
		// treated as success.
		return "";
	}
	
	/**
	 * Add an Abuse for a certain Poll Comment.
	 * @param context - Current Context of the Application
	 * @param pollCommentId - Poll Comment Id
	 * @return empty string if no issue, an error message if something goes wrong or if the user has no more access to the service, 
	 * unknown if the registration didn't go fine and that AccountsActivity is launched
	 */
	public static String addAbuse(Context context, String pollCommentId) {
		// Create an instance of HttpClient.
		DefaultHttpClient client = new DefaultHttpClient();
		//Try to add Abuse calling the web service
		try {
			//List of Parameter for the Abuse
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// A null id is sent as an empty string so that the parameter is always present.
			if (pollCommentId != null) {
				params.add(new BasicNameValuePair("pollCommentId", pollCommentId));
			} else {
				params.add(new BasicNameValuePair("pollCommentId", ""));
			}
					
			params.add(new BasicNameValuePair("club", "mancity"));
			params.add(new BasicNameValuePair("language", Util.getLanguage(context)));
			
			//Add Parameter to the URI
			String addUrl = "https://service.example/secure/addAbusePollComment?" + URLEncodedUtils.format(params, "UTF-8");
			HttpGet httpGet = new HttpGet(addUrl);
			
			// The same session cookie as addPollComment is sent, so this call shares its login and
			// banish answers.
			httpGet.setHeader("Cookie", Util.getCookie(context));
			
			// Execute addUrl and get result
			HttpResponse response = client.execute(httpGet);
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			
			if (reader != null) {
				String res = reader.readLine();
				// The response handling matches addPollComment: first line only, with banish
				// checked before the session and failure keywords.
				if (res.contains("banish")) {
					return context.getResources().getString(R.string.error_banish);
				} else if (res.contains("user unknown") || res.contains("not logged in")) {
					Intent intent = new Intent(context, AccountsActivity.class);
					context.startActivity(intent);
					return "unknown";
					
				} else if (res.contains("failed")) {
					return context.getResources().getString(R.string.error_save);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return context.getResources().getString(R.string.error_save);
		}
		finally
		{
			client.getConnectionManager().shutdown();
		}
		// An empty string means the abuse report was accepted, or at least that no recognised
		// error keyword came back.
		return "";
	}
}
