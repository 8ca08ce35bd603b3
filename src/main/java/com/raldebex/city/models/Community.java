/*
 * Holds one community post with its author, text, link and date, immutable after construction. It
 * sorts newest first by date.
 */
package com.raldebex.city.models;

import java.util.Date;

public class Community implements Comparable<Community> {

	private String id;
	private String user;
	private String message;
	private String link;
	private Date date;

	public Community(String id, String user, String message, String link, Date date) {
		this.id = id;
		this.user = user;
		this.message = message;
		this.link = link;
		this.date = date;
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

	public String getLink() {
		return link;
	}

	public Date getDate() {
		return date;
	}

	@Override
	public int compareTo(Community c) {
		// Newest first: if this date is later than the other's, -1 puts this post before it, so 10
		// January sorts ahead of 5 January. Equal dates give 0.
		return date.equals(c.getDate()) ? 0
				: (date.after(c.getDate())) ? -1 : 1;
	}
}
