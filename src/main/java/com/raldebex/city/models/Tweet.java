/*
 * Holds one tweet: id, author, text, date and an optional image, all set once. Tweets sort newest
 * first by date.
 */
package com.raldebex.city.models;

import java.util.Date;

public class Tweet implements Comparable<Tweet> {

	private String id;
	private String user;
	private String message;
	private Date date;
	private String image;

	public Tweet(String id, String user, String message, Date date, String image) {
		this.id = id;
		this.user = user;
		this.message = message;
		this.date = date;
		this.image = image;
	}

	public String getId() {
		return id;
	}

	public String getUser() {
		return user;
	}

	public String getMessage() {
		return message;
	}

	public Date getDate() {
		return date;
	}

	public String getImage() {
		return image;
	}

	@Override
	public int compareTo(Tweet t) {
		// Descending by date: a tweet from 18:00 returns -1 against one from 17:00 and sorts
		// first. Equal dates give 0.
		return date.equals(t.getDate()) ? 0
				: (date.after(t.getDate())) ? -1 : 1;
	}
}
