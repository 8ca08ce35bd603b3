package com.raldebex.city.models;

/**
 * A news site; the user can leave its articles out.
 */
public class Source {

	private String site;
	private String url;
	/**
	 * Every new source starts included until the user turns it off.
	 */
	private boolean active = true;

	public Source(String site, String url) {
		this.site = site;
		this.url = url;
	}

	public String getSite() {
		return site;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
