/*
 * Holds one poll's identifier, author, title, creation and last-comment dates, three vote counters
 * and a comment count, all as mutable fields set through the constructor or the setters. Its
 * natural ordering puts the poll with the most recent last comment first, so sorting a list of
 * polls brings the newest activity to the top.
 */
package com.raldebex.city.models;

import java.util.Date;

public class Poll implements Comparable<Poll>{

	private String id;
	private String user;
	private String title;
	private Date date;
	private Date lastComment;
	private Integer iLikeNum;
	private Integer iDislikeNum;
	private Integer iDontcareNum;
	private Integer nbComments;
	
	public Poll(String id, String user, String title, Date date,
			Date lastComment, Integer iLikeNum, Integer iDislikeNum,
			Integer iDontcareNum, Integer nbComments) {
		super();
		this.id = id;
		this.user = user;
		this.title = title;
		this.date = date;
		this.lastComment = lastComment;
		this.iLikeNum = iLikeNum;
		this.iDislikeNum = iDislikeNum;
		this.iDontcareNum = iDontcareNum;
		this.nbComments = nbComments;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Date getLastComment() {
		return lastComment;
	}

	public void setLastComment(Date lastComment) {
		this.lastComment = lastComment;
	}

	public Integer getiLikeNum() {
		return iLikeNum;
	}

	public void setiLikeNum(Integer iLikeNum) {
		this.iLikeNum = iLikeNum;
	}

	public Integer getiDislikeNum() {
		return iDislikeNum;
	}

	public void setiDislikeNum(Integer iDislikeNum) {
		this.iDislikeNum = iDislikeNum;
	}

	public Integer getiDontcareNum() {
		return iDontcareNum;
	}

	public void setiDontcareNum(Integer iDontcareNum) {
		this.iDontcareNum = iDontcareNum;
	}

	public Integer getNbComments() {
		return nbComments;
	}

	public void setNbComments(Integer nbComments) {
		this.nbComments = nbComments;
	}

	@Override
	public int compareTo(Poll p) {
		// Orders by lastComment, newest first: if this poll's last comment is later than p's, the
		// result is -1 and this poll sorts first. Equal timestamps give 0, and an earlier one
		// gives 1. Both polls need a non-null lastComment for the comparison to finish.
		return lastComment.equals(p.getLastComment()) ? 0
				: (lastComment.after(p.getLastComment())) ? -1 : 1;
	}
	
}
