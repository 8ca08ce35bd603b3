package com.raldebex.city.service;

import android.content.Context;

import com.raldebex.city.models.Radio;

import java.util.List;

public class RadioList {
	
	public static List<Radio> listRadio;
	public static Context context;
	
	public static void init(Context c) {
	}
	
}
