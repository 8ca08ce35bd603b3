/*
 * Shows a match as "home - away", its competition and date, and a score line that stays empty
 * whenever the home score is null.
 */
package com.raldebex.city.adapters;

import android.content.Context;
import android.view.View;

import com.raldebex.city.R;
import com.raldebex.city.models.Match;

/**
 * Results show their score, fixtures their date.
 */
public class MatchListAdapter extends RowAdapter<Match> {

	public MatchListAdapter(Context context) {
		super(context, R.layout.row_list);
	}

	@Override
	protected void bind(View row, Match item) {
		text(row, R.id.row_title, item.getHomeTeam() + " - " + item.getAwayTeam());
		text(row, R.id.row_detail, item.getCompetition() + " · " + date(item.getDate()));
		text(row, R.id.row_text, item.getHomeScore() == null ? "" : item.getHomeScore() + " - " + item.getAwayScore());
	}
}
