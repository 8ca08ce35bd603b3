/*
 * Holds one club video: id, title, url, thumbnail image and date, all set once. Videos sort newest
 * first by date.
 */
package com.raldebex.city.models;

import java.util.Date;

public class Video implements Comparable<Video> {

	private String id;
	private String title;
	private String url;
	private String image;
	private Date date;

	public Video(String id, String title, String url, String image, Date date) {
		this.id = id;
		this.title = title;
		this.url = url;
		this.image = image;
		this.date = date;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public String getImage() {
		return image;
	}

	public Date getDate() {
		return date;
	}

	@Override
	public int compareTo(Video v) {
		// Later date first: against an older video this returns -1, so the list opens with the
		// newest. Equal dates give 0.
		return date.equals(v.getDate()) ? 0
				: (date.after(v.getDate())) ? -1 : 1;
	}
}
