/*
 * Holds one club match: its date, competition, the two teams and the two scores, all set once in
 * the constructor. Matches sort newest first by date, and UpdateMatch depends on that order when
 * it splits them into results and fixtures.
 */
package com.raldebex.city.models;

import java.util.Date;

public class Match implements Comparable<Match> {

	private String id;
	private Date date;
	private String competition;
	private String homeTeam;
	private String awayTeam;
	/**
	 * Kept as Integer rather than int so an unplayed match can carry null instead of a score of 0.
	 */
	private Integer homeScore;
	private Integer awayScore;

	public Match(String id, Date date, String competition, String homeTeam, String awayTeam,
			Integer homeScore, Integer awayScore) {
		this.id = id;
		this.date = date;
		this.competition = competition;
		this.homeTeam = homeTeam;
		this.awayTeam = awayTeam;
		this.homeScore = homeScore;
		this.awayScore = awayScore;
	}

	public String getId() {
		return id;
	}

	public Date getDate() {
		return date;
	}

	public String getCompetition() {
		return competition;
	}

	public String getHomeTeam() {
		return homeTeam;
	}

	public String getAwayTeam() {
		return awayTeam;
	}

	/**
	 * Null until the match is played.
	 */
	public Integer getHomeScore() {
		return homeScore;
	}

	public Integer getAwayScore() {
		return awayScore;
	}

	@Override
	public int compareTo(Match m) {
		// Descending by date: a match on 20 May returns -1 against one on 13 May and comes first.
		// Identical dates return 0.
		return date.equals(m.getDate()) ? 0
				: (date.after(m.getDate())) ? -1 : 1;
	}
}
