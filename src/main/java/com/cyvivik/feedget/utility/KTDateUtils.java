/*
 * Converts between text and Date values with SimpleDateFormat patterns, and rejects an empty input
 * or pattern with IllegalArgumentException before any parsing or formatting. A parse failure is
 * logged and returns null rather than throwing, so callers must check the returned Date.
 */
package com.cyvivik.feedget.utility;

import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class KTDateUtils {
	private static final String	TAG							= "KTDateUtils";

	/**
	 * Suffix that stringToDateWithGMTCompleted appends directly to the input, with no separator,
	 * before parsing, so the pattern given there must account for it.
	 */
	private static final String	DEFAULT_TIMEZONE			= "+00:00";

	/**
	 * A literal T sits between the date and the time, and a space comes before the Z zone field.
	 */
	public static final String	DATE_PATTERN_yyyy_MM_dd_T_HH_mm_ss_Z	= "yyyy-MM-dd'T'HH:mm:ss Z";



	/**
	 * Parse String to a Date object
	 */
	public static Date stringToDate(String sDate, String pattern)
	{
		if (TextUtils.isEmpty(sDate)) {
			throw new IllegalArgumentException(
					"Error, sDate is null or empty");
		}
		if (TextUtils.isEmpty(pattern)) {
			throw new IllegalArgumentException("pattern cannot be null");
		}
		Date date = null;
		try {
			// Parsing uses the default locale, unlike stringToDateWithGMTCompleted, so text fields
			// such as month names follow the device setting.
			date = new SimpleDateFormat(pattern).parse(sDate);

		}
		catch (ParseException e) {
			Log.e(TAG, "parsing error for stringToDate(String sDate)",
					e);
		}
		// A null result means the text did not match the pattern.
		return date;
	}

	/**
	 * Parse String to a Date object, appending the "+00:00" timezone first
	 */
	public static Date stringToDateWithGMTCompleted(String sDate,
			String pattern)
	{
		if (TextUtils.isEmpty(sDate)) {
			throw new IllegalArgumentException(
					"Error, sDate is null or empty");
		}
		if (TextUtils.isEmpty(pattern)) {
			throw new IllegalArgumentException("pattern cannot be null");
		}
		Date date = null;
		try {
			// Locale.ENGLISH makes text fields parse the same on every device. For example, input
			// X is parsed as X+00:00.
			date = new SimpleDateFormat(pattern, Locale.ENGLISH)
					.parse(sDate + DEFAULT_TIMEZONE);

		}
		catch (ParseException e) {
			Log.e(TAG, "parsing error for stringToDate(String sDate)",
					e);
		}
		return date;
	}

	/**
	 * Format a Date object with the given pattern
	 */
	public static String dateToString(Date date, String pattern)
	{
		if (date == null) {
			throw new IllegalArgumentException("Error, date is null");
		}
		if (TextUtils.isEmpty(pattern)) {
			throw new IllegalArgumentException("pattern cannot be null");
		}
		// Formatting uses the device's default locale and time zone.
		return new SimpleDateFormat(pattern).format(date);
	}

}
