package com.raldebex.city.utils;

import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reading the XML lists the club's services answer.
 */
public class Xml {

	/**
	 * The elements of this name in the answer of the url; any answer but 200 throws.
	 */
	public static NodeList get(String url, String tag) throws Exception {
		HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
		// Checked before reading the body, so an error answer never reaches the parser.
		if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK) {
			throw new Exception("HTTP " + conn.getResponseCode() + " for " + url);
		}
		InputStream is = conn.getInputStream();
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement()
					.getElementsByTagName(tag);
		} finally {
			// parse has built the whole document by now, so the returned nodes stay usable after
			// the stream closes.
			is.close();
		}
	}

	/**
	 * The whole text of the first child element of this name, or null when there is none or it is
	 * empty.
	 */
	public static String text(Element parent, String tag) {
		// Searches all descendants, not only direct children, in document order.
		NodeList nodes = parent.getElementsByTagName(tag);
		if (nodes.getLength() == 0)
			return null;
		String text = nodes.item(0).getTextContent();
		// Empty text becomes null, so callers test for one case only.
		return text.equals("") ? null : text;
	}
}
