/*
 * Holds one news article from a feed: title, description, publication date, link, site and image.
 * It can be filled through the full constructor or field by field with the setters. Articles sort
 * newest first by publication date, and getDisplayDate gives the date as text for the lists.
 */
package com.raldebex.city.models;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RssItem implements Comparable<RssItem> {

	private String title;
	private String description;
	private Date pubDate;
	private String link;
	private String site;
	private String image;

	/**
	 * Builds an empty article whose fields stay null until the setters fill them. Set pubDate
	 * before sorting or formatting the article.
	 */
	public RssItem() {
	}

	public RssItem(String title, String description, Date pubDate, String link, String site, String image) {
		this.title = title;
		this.description = description;
		this.pubDate = pubDate;
		this.link = link;
		this.site = site;
		this.image = image;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getPubDate() {
		return pubDate;
	}

	public void setPubDate(Date pubDate) {
		this.pubDate = pubDate;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getSite() {
		return site;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	/**
	 * The publication date as the lists show it, for example "12/12/2026 18:30".
	 */
	public String getDisplayDate() {
		// A new formatter is built on each call, so no SimpleDateFormat instance is shared between
		// threads. It uses the device's default time zone and locale.
		return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(pubDate);
	}

	@Override
	public int compareTo(RssItem r) {
		// Newest first, as in the other models: the later pubDate returns -1 and sorts ahead, and
		// equal dates return 0.
		return pubDate.equals(r.getPubDate()) ? 0
				: (pubDate.after(r.getPubDate())) ? -1 : 1;
	}
}
