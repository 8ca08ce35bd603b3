package com.raldebex.city.utils;

import org.jsoup.parser.Parser;

public class StringUtils {

	/**
	 * Replaces the HTML entities (&amp;amp;, &amp;#233; ...) by their characters.
	 */
	public static String unescapeHTML(String text) {
		// Null in, null out. false decodes as in body text, not inside an attribute value.
		return text == null ? null : Parser.unescapeEntities(text, false);
	}
}
