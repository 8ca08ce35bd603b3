/*
 * Holds one alert's id, date, message and link, set once in the constructor and read through
 * getters.
 */
package com.raldebex.city.models;

import java.util.Date;

public class Alert implements Comparable<Alert> {

	private int id;
	private Date date;
	private String message;
	private String link;

	public Alert(int id, Date date, String message, String link) {
		this.id = id;
		this.date = date;
		this.message = message;
		this.link = link;
	}

	public int getId() {
		return id;
	}

	public Date getDate() {
		return date;
	}

	public String getMessage() {
		return message;
	}

	public String getLink() {
		return link;
	}

	/**
	 * Alerts come in the order of their ids.
	 */
	@Override
	public int compareTo(Alert a) {
		// Explicit comparisons instead of id - a.getId(), which can overflow for far-apart ids of
		// opposite sign; 3 against 7 gives -1.
		return id < a.getId() ? -1 : (id == a.getId() ? 0 : 1);
	}
}
