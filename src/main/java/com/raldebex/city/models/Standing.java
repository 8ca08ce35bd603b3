/*
 * Holds one league-table row: position, team, matches played and points. Unlike the other models,
 * rows sort in ascending order of position.
 */
package com.raldebex.city.models;

/**
 * One line of the league table.
 */
public class Standing implements Comparable<Standing> {

	private Integer position;
	private String team;
	private Integer played;
	private Integer points;

	public Standing(Integer position, String team, Integer played, Integer points) {
		this.position = position;
		this.team = team;
		this.played = played;
		this.points = points;
	}

	public Integer getPosition() {
		return position;
	}

	public String getTeam() {
		return team;
	}

	public Integer getPlayed() {
		return played;
	}

	public Integer getPoints() {
		return points;
	}

	@Override
	public int compareTo(Standing s) {
		// Ascending by position, so position 1 comes before 2. A sorted list therefore reads from
		// the top of the table down.
		return position.compareTo(s.getPosition());
	}
}
