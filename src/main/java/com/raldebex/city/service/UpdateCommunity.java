/*
 * Caches community messages in a static list and keeps it in step with a local content provider
 * and a remote service. Reads try memory first, then the database, then the server. A successful
 * server sync replaces the list, records lastUpdate and rewrites the database on a background
 * thread. moreCommunity appends further batches, while addCommunity and addAbuse send user actions
 * as cookie-bearing GET requests and turn the first line of the reply into an error text or an
 * empty string.
 */
package com.raldebex.city.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.raldebex.city.AccountsActivity;
import com.raldebex.city.R;
import com.raldebex.city.database.DataProvider;
import com.raldebex.city.models.Community;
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

public class UpdateCommunity {

	/**
	 * Shared cache that stays null until it is first filled from the database or by a successful
	 * sync.
	 */
	public static List<Community> listCommunity;
	public static Date lastUpdate;
	/**
	 * Minimum age in milliseconds before needSynchronization reports true.
	 */
	public static int timeToUpdate = 1000;
	
	/**
	 * Check if the last update is older than timeToUpdate milliseconds.
	 * @return boolean
	 */
	public static boolean needSynchronization(Context context) {
		Date currentDate = new Date();
		
		// The comparison is strictly greater: with lastUpdate at T, a check at T+1000 returns
		// false and one at T+1001 returns true. A cache that was never synced always needs a sync.
		if ((lastUpdate == null) || (currentDate.getTime() > lastUpdate.getTime() + timeToUpdate))
			return true;
		return false;
	}
	
	/**
	 * Get the Community list.
	 * @return list
	 * @throws Exception 
	 */
	public static List<Community> getList(Context context) throws Exception {
		// A non-null list is returned as is, even when empty, so once any list is cached neither
		// the database nor the server is asked again.
		if (listCommunity != null) {
			return listCommunity;
		} else {
			getFromDatabase(context);
			if (listCommunity != null && !listCommunity.isEmpty()) {
				return listCommunity;
			} else {
				// Reached when the database has no rows. A server failure here reaches the caller
				// as the exception thrown by synchronization.
				synchronization(context);
				if (listCommunity != null) {
					return listCommunity;
				} else {
					return null;
				}
			}
		}
	}
	
	/**
	 * Get the Community from the content provider.
	 * @throws Exception 
	 */
	public static void getFromDatabase(Context context) throws Exception {
		
		Log.i("City News", "Get Community from DB");
		
		Cursor cursor = context.getContentResolver().query(DataProvider.URI_COMMUNITY, DataProvider.projection_community, null, null, null);
		// The list is replaced before reading, so if a row fails midway the cache keeps the rows
		// read so far while the caller gets the exception.
		listCommunity = new ArrayList<Community>();
		try {
			while (cursor.moveToNext()) {
				String id = null;
				if (cursor.getString(cursor.getColumnIndex("id")) != null) {
					id = cursor.getString(cursor.getColumnIndex("id"));
				}
				String user = null;
				if (cursor.getString(cursor.getColumnIndex("user")) != null) {
					user = cursor.getString(cursor.getColumnIndex("user"));
				}
				String message = null;
				if (cursor.getString(cursor.getColumnIndex("message")) != null) {
					message = cursor.getString(cursor.getColumnIndex("message"));
				}
				String link = null;
				if (cursor.getString(cursor.getColumnIndex("link")) != null) {
					link = cursor.getString(cursor.getColumnIndex("link"));
				}
				// The date column is read as epoch milliseconds.
				Date date = new Date(cursor.getLong(cursor.getColumnIndex("date")));
				Community community = new Community(id, user, message, link, date);
				listCommunity.add(community);
			}
			// Sorting uses Community's own ordering, the same ordering applied after a sync.
			Collections.sort(listCommunity);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("City News", "Failed to get the Community in the database.");
			throw new Exception(context.getResources().getString(R.string.error_get_community_database));
		} finally {
			cursor.close();
		}
	}
	
	/**
	 * Save the Community in the content provider.
	 * @throws Exception 
	 */
	public static void saveDatabase(final Context context) throws Exception {
		// The copy is taken on the calling thread, so later appends by moreCommunity cannot change
		// what the background thread iterates. listCommunity must be non-null here.
		final List<Community> list = new ArrayList<Community>(listCommunity);
		new Thread(new Runnable() {
		    public void run() {
		    	try {
		    		// All stored rows are deleted before the inserts, so the table mirrors exactly
		    		// this snapshot. An error midway leaves a partial table and is only logged,
		    		// never reported to the caller.
		    		context.getContentResolver().delete(DataProvider.URI_COMMUNITY, null, null);
		    		for (Community community : list) {
		    			context.getContentResolver().insert(DataProvider.URI_COMMUNITY, DataProvider.addCommunity(community));
		    		}
		    	} catch (Exception e) {
		    		e.printStackTrace();
					Log.e("City News", "Failed to save the Community in the database.");
		    	}
			}
		}).start();
	}	
	
	/**
	 * Builds Community objects from community elements. The id, user and message elements must be
	 * present or the call throws, while date and link are optional and become null when absent.
	 * Text split over several child nodes is joined by appending each following sibling's value.
	 */
	private static ArrayList<Community> parseData(NodeList nodeList) {
		ArrayList<Community> listCommunityTemp = new ArrayList<Community>();
		for (int i = 0; i < nodeList.getLength(); i++) {
    		Element entry = (Element) nodeList.item(i);
    		Element idE = (Element) entry.getElementsByTagName("id").item(0);
    		Element userE = (Element) entry.getElementsByTagName("user").item(0);
    		Element messageE = (Element) entry.getElementsByTagName("message").item(0);
    		Element dateE = (Element) entry.getElementsByTagName("date").item(0);
    		Element linkE = null;
    		if (entry.getElementsByTagName("link") != null) {
    			linkE = (Element) entry.getElementsByTagName("link").item(0);
    		}
    		Element verifiedUser = (Element) entry.getElementsByTagName("verifiedUser").item(0);
    		String id = idE.getFirstChild().getNodeValue();
    		String user = userE.getFirstChild().getNodeValue();
    		if (userE.getChildNodes().getLength() > 1) {
    			Node n = userE.getFirstChild().getNextSibling();
    			while (n != null) {
    				user += n.getNodeValue();
    				n = n.getNextSibling();
    			}
    		}
    		String message = messageE.getFirstChild().getNodeValue();
    		if (messageE.getChildNodes().getLength() > 1) {
    			Node n = messageE.getFirstChild().getNextSibling();
    			while (n != null) {
    				message += n.getNodeValue();
    				n = n.getNextSibling();
    			}
    		}
    		Date date = null;
    		// A missing or empty date stays null. Other text goes through Date(String), and text
    		// that constructor cannot parse throws and fails the whole batch.
    		if (dateE != null && dateE.getFirstChild() != null && !dateE.getFirstChild().getNodeValue().equals(""))
    			date = new Date(dateE.getFirstChild().getNodeValue());
    		String link = null;
    		if (linkE != null && linkE.getFirstChild() != null) {
    			link = linkE.getFirstChild().getNodeValue();
	    		if (linkE.getChildNodes().getLength() > 1) {
	    			Node n = linkE.getFirstChild().getNextSibling();
					while (n != null) {
						link += n.getNodeValue();
						n = n.getNextSibling();
					}
	    		}
    		}
    		Community community = new Community(id, user, message, link, date);
    		listCommunityTemp.add(community);
		}
		return listCommunityTemp;
	}
	
	/**
	 * Synchronisation of the Community. (Copy from the server)
	 * @throws Exception 
	 */
	public static void synchronization(Context context) throws Exception {
		
		Log.i("City News", "Synchronization of the Community");
		
		HttpsURLConnection conn = null;
		try {
			// api_version=2 and the club are fixed, and only the language varies by device.
			URL url = new URL("https://community.example/secure/getCommunity?api_version=2&club=mancity&language=" + Util.getLanguage(context));
			conn = (HttpsURLConnection) url.openConnection();
	        if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
	            ArrayList<Community> listCommunityTemp = new ArrayList<Community>();
	            InputStream is = conn.getInputStream();
	            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	            DocumentBuilder db = dbf.newDocumentBuilder();
	            Document document = db.parse(is);
	            Element element = document.getDocumentElement();
	            NodeList nodeList = element.getElementsByTagName("community");	            
	            if (nodeList.getLength() > 0) {
	            	listCommunityTemp = parseData(nodeList);
	            }
	            // An empty reply leaves the cache, lastUpdate and the database untouched, so
	            // needSynchronization keeps returning true.
	            if (listCommunityTemp != null && listCommunityTemp.size() > 0) {
	            	lastUpdate = new Date();
	            	listCommunity = new ArrayList<Community>();
	            	listCommunity.addAll(listCommunityTemp);
	            	Collections.sort(listCommunity);
	            	// Runs after the list is assigned and sorted, and returns before the database
	            	// write finishes.
	            	saveDatabase(context);
	            }
	        } else {
	        	Log.e("City News", "Failed to Synchronize the Community");
	        	// This exception is caught just below and replaced by one with the same message,
	        	// so every failure reaches the caller as a single localized error.
	        	throw new Exception(context.getResources().getString(R.string.error_synchronize_community));
	        }
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("City News", "Failed to Synchronize the Community");
			throw new Exception(context.getResources().getString(R.string.error_synchronize_community));
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
	
	/**
	 * Get more Community.
	 * @throws Exception 
	 */
	public static void moreCommunity(Context context, int min) throws Exception {
		
		Log.i("City News", "More Communities");
		
		HttpsURLConnection conn = null;
		try {
			URL url = new URL("https://community.example/secure/getCommunity?api_version=2&club=mancity&language=" + Util.getLanguage(context) + "&min=" + min);
			conn = (HttpsURLConnection) url.openConnection();
	        if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
	            ArrayList<Community> listCommunityTemp = new ArrayList<Community>();
	            InputStream is = conn.getInputStream();
	            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	            DocumentBuilder db = dbf.newDocumentBuilder();
	            Document document = db.parse(is);
	            Element element = document.getDocumentElement();
	            NodeList nodeList = element.getElementsByTagName("community");	            
	            if (nodeList.getLength() > 0) {
	            	listCommunityTemp = parseData(nodeList);
	            }
	            if (listCommunityTemp != null && listCommunityTemp.size() > 0) {
	            	// Only the new batch is sorted before it is appended, so the combined list is
	            	// ordered within each batch and never re-sorted as a whole. The appended rows
	            	// are not saved to the database, lastUpdate does not change, and listCommunity
	            	// must already be non-null.
	            	Collections.sort(listCommunityTemp);
	            	listCommunity.addAll(listCommunityTemp);
	            }
	        } else {
	        	Log.e("City News", "Failed to add more communities");
	        	throw new Exception(context.getResources().getString(R.string.error_add_more_community));
	        }
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("City News", "Failed to add more communities");
			throw new Exception(context.getResources().getString(R.string.error_add_more_community));
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}	
	
	/**
	 * Add a Community (message).
	 */	
	public static String addCommunity(Context context, String message, String link, String device) {
				
		// Sends the message, link and device as query parameters of a GET request. It returns an
		// empty string on success, unknown when the user must log in, or a localized error text.
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
            // Null arguments are sent as empty values, so every parameter is present in the query.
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
            
            String addUrl = "https://community.example/secure/addCommunity";
	        addUrl += "?" + URLEncodedUtils.format(params, "UTF-8");	
			
	        HttpGet httpGet = new HttpGet(addUrl);
	        
	        httpGet.setHeader("Cookie", Util.getCookie(context));
			
			HttpResponse response = client.execute(httpGet);
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		    if (reader != null) {
		    	// Only the first line of the body is checked, in this order: banish, then an
		    	// unknown or logged-out user, then failed. A line matching none of them counts as
		    	// success. An empty body makes readLine return null, which throws and yields the
		    	// error_save text.
		    	String res = reader.readLine();
		    	if (res.contains("banish")) {
		    		return context.getResources().getString(R.string.error_banish);
		    	} else if (res.contains("user unknown") || res.contains("not logged in")) {
		    		// Opens the accounts screen and returns the marker unknown, so the caller can
		    		// tell this case apart from an error message.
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
		} finally {
			// Shutting down the connection manager runs after the return value is chosen, and it
			// frees the client's connections on every path.
			client.getConnectionManager().shutdown();
		}
		
		return "";
	}	
	
	/**
	 * Add a Abuse (message).
	 */	
	public static String addAbuse(Context context, String messageId, String device) {
		
		// Uses the same request and reply handling as addCommunity, but reports the message
		// identified by messageId instead of posting one.
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
            if (messageId != null) {
				params.add(new BasicNameValuePair("messageId", messageId));
			} else {
				params.add(new BasicNameValuePair("messageId", ""));
			}
            
            if (device != null) {
				params.add(new BasicNameValuePair("device", device));
			} else {
				params.add(new BasicNameValuePair("device", ""));
			}
	        
            params.add(new BasicNameValuePair("club", "mancity"));
            params.add(new BasicNameValuePair("language", Util.getLanguage(context)));
            
            String addUrl = "https://community.example/secure/addAbuse";
	        addUrl += "?" + URLEncodedUtils.format(params, "UTF-8");	
			
	        HttpGet httpGet = new HttpGet(addUrl);
	        
	        httpGet.setHeader("Cookie", Util.getCookie(context));
			
			HttpResponse response = client.execute(httpGet);
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		    if (reader != null) {
		    	String res = reader.readLine();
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
		} finally {
			client.getConnectionManager().shutdown();
		}
		
		return "";
	}
}
