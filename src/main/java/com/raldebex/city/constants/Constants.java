package com.raldebex.city.constants;

import java.util.Locale;

public class Constants {

	/**
	 * The theme chosen in this process; -1 until MainActivity has applied one.
	 */
	public static int CURRENT_THEME = -1;

	/**
	 * The phone's language as one of the app's codes (eng, esp, fra, ita, deu), eng otherwise.
	 */
	public static String LANGUAGE = phoneLanguage();

	public static String EFFECT = "max";

	private static String phoneLanguage() {
		// Only the language part of the default locale at class load counts. For example, fr_CA
		// gives fra; a later locale change is not picked up.
		String language = Locale.getDefault().getLanguage();
		if (language.equals("es"))
			return "esp";
		else if (language.equals("fr"))
			return "fra";
		else if (language.equals("it"))
			return "ita";
		else if (language.equals("de"))
			return "deu";
		return "eng";
	}
}
