/*
 * Fetches alert messages from a notification endpoint and stores them in the static listAlerts,
 * along with the last context passed in. The list is replaced by a new empty one before the
 * request, so after any failure it is empty rather than holding earlier alerts. The query carries
 * the installed version code, a club, the device language and an owner tag. Only an HTTP 200 reply
 * is parsed as XML, giving one Alert per alert element.
 */
package com.raldebex.city.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.raldebex.city.models.Alert;
import com.raldebex.city.utils.Util;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Notification {

	public static Context context;
	public static List<Alert> listAlerts = null;	
	
	public static void getAlerts(Context appContext) {
		
		context = appContext;
		
		Log.i("City", "check alert");
		
		listAlerts = new ArrayList<Alert>();
		HttpsURLConnection conn = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		    params.add(new BasicNameValuePair("version", String.valueOf(pInfo.versionCode)));
            params.add(new BasicNameValuePair("club", "mancity"));
            params.add(new BasicNameValuePair("language", Util.getLanguage(context)));
            params.add(new BasicNameValuePair("appOwner", "topmercato"));
            String notificationUrl = "https://community.example/secure/notification";
	        notificationUrl += "?" + URLEncodedUtils.format(params, "UTF-8");
	        conn = (HttpsURLConnection) new URL(notificationUrl).openConnection();
	        // Only the connection phase is limited, to 1000 ms.
	        conn.setConnectTimeout(1000);
			if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
				InputStream is = conn.getInputStream();
				DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				Element element = db.parse(is).getDocumentElement();
				NodeList nodeList = element.getElementsByTagName("alert");
				if (nodeList.getLength() > 0) {
					for (int i = 0; i < nodeList.getLength(); i++) {
		        		Element entry = (Element) nodeList.item(i);
		        		Element idE = (Element) entry.getElementsByTagName("id").item(0);
		        		Element messageE = (Element) entry.getElementsByTagName("message").item(0);
		        		Element linkE = (Element) entry.getElementsByTagName("link").item(0);
		        		Element dateE = (Element) entry.getElementsByTagName("date").item(0);
		        		// A non-numeric id throws, and the outer catch then ends the loop. Alerts
		        		// added before that entry stay in the list.
		        		int id = Integer.valueOf(idE.getFirstChild().getNodeValue());
		        		String message = messageE.getFirstChild().getNodeValue();
			    		// Text split across several child nodes is joined by appending each
			    		// following sibling's value to the first one.
			    		if (messageE.getChildNodes().getLength() > 1) {
			    			Node n = messageE.getFirstChild().getNextSibling();
			    			while (n != null) {
			    				message += n.getNodeValue();
			    				n = n.getNextSibling();
			    			}
			    		}
			    		String link = null;
			    		if (linkE != null) {
			    			link = linkE.getFirstChild().getNodeValue();
				    		if (linkE.getChildNodes().getLength() > 1) {
				    			Node n = linkE.getFirstChild().getNextSibling();
								while (n != null) {
									link += n.getNodeValue();
									n = n.getNextSibling();
								}
				    		}
			    		}
			    		Date date = null;
			    		// A missing or empty date leaves the alert's date null. Otherwise the text
			    		// goes through the Date(String) constructor.
			    		if (dateE != null && dateE.getFirstChild() != null && !dateE.getFirstChild().getNodeValue().equals(""))
			    			date = new Date(dateE.getFirstChild().getNodeValue());
			    		Alert alert = new Alert(id, date, message, link);
			    		listAlerts.add(alert);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		
	}
	
}
