/*
 * Holds one poll comment, set once in the constructor, and orders comments by date, newest first.
 */
package com.raldebex.city.models;

import java.util.Date;

public class Comment implements Comparable<Comment> {

	private String id;
	private String idPoll;
	private String user;
	private String message;
	private Date date;
	private String link;

	public Comment(String id, String idPoll, String user, String message, Date date, String link) {
		this.id = id;
		this.idPoll = idPoll;
		this.user = user;
		this.message = message;
		this.date = date;
		this.link = link;
	}

	public String getId() {
		return id;
	}

	public String getIdPoll() {
		return idPoll;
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

	public String getLink() {
		return link;
	}

	@Override
	public int compareTo(Comment c) {
		// Equal dates give 0, a later date gives -1, so a comment from noon sorts before one from
		// nine the same day; both dates must be non-null, since equals and after are called on
		// them.
		return date.equals(c.getDate()) ? 0
				: (date.after(c.getDate())) ? -1 : 1;
	}
}
