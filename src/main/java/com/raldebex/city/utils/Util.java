package com.raldebex.city.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.raldebex.city.constants.Constants;

public class Util {

	public static final String PREFS_NAME = "CityNewsPrefsFile";

	/**
	 * The session cookie AccountsActivity stores once the user has signed in.
	 */
	public static final String COOKIE = "COOKIE";

	private static SharedPreferences settings(Context context) {
		// Private mode: only this app reads the file.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The language the user chose, else the phone's.
	 */
	public static String getLanguage(Context context) {
		String language = settings(context).getString("LANGUAGE", "");
		// An unset or empty preference falls back to the Constants default.
		return language.equals("") ? Constants.LANGUAGE : language;
	}

	public static String getEffect(Context context) {
		String effect = settings(context).getString("EFFECT", "");
		// An unset or empty preference falls back to the Constants default.
		return effect.equals("") ? Constants.EFFECT : effect;
	}

	/**
	 * Empty until the user has signed in.
	 */
	public static String getCookie(Context context) {
		// An empty string, never null, when no cookie is stored.
		return settings(context).getString(COOKIE, "");
	}
}
