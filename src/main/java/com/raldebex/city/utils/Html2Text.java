package com.raldebex.city.utils;

import org.jsoup.Jsoup;

public class Html2Text {

	/**
	 * The text of an HTML fragment, without its tags.
	 */
	public static String htmlText(String html) {
		// Null in, null out. Jsoup also decodes entities and collapses whitespace.
		return html == null ? null : Jsoup.parse(html).text();
	}

	/**
	 * Removes the CDATA markers around a text, keeping what they enclose.
	 */
	public static String stripCDATA(String text) {
		// Every marker is removed, wherever it appears in the text.
		return text == null ? null : text.replace("<![CDATA[", "").replace("]]>", "");
	}
}
