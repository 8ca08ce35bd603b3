/*
 * Builds the static listRadio from two resource string arrays, with one Radio per name and the
 * same drawable for each, and keeps the given context.
 */
package com.raldebex.city.service;

import android.content.Context;

import com.raldebex.city.R;
import com.raldebex.city.models.Radio;

import java.util.ArrayList;
import java.util.List;

public class RadioList {
	
	public static List<Radio> listRadio;
	public static Context context;
	
	/**
	 * Fills the list from the radio_names and radio_links arrays, in the same order.
	 */
	public static void init(Context c) {
		context = c;
		String[] names = c.getResources().getStringArray(R.array.radio_names);
		String[] links = c.getResources().getStringArray(R.array.radio_links);
		listRadio = new ArrayList<Radio>();
		// The loop is driven by names, so radio_links needs at least as many entries as
		// radio_names.
		for (int i = 0; i < names.length; i++) {
			listRadio.add(new Radio(names[i], links[i], c.getResources().getDrawable(R.drawable.radio)));
		}
	}
	
}
