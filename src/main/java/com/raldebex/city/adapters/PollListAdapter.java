/*
 * Shows a poll's title, its author and date, and a line from the poll_counts string with the like,
 * dislike, don't-care and comment counts in that order.
 */
package com.raldebex.city.adapters;

import android.content.Context;
import android.view.View;

import com.raldebex.city.R;
import com.raldebex.city.models.Poll;

public class PollListAdapter extends RowAdapter<Poll> {

	public PollListAdapter(Context context) {
		super(context, R.layout.row_list);
	}

	@Override
	protected void bind(View row, Poll item) {
		text(row, R.id.row_title, item.getTitle());
		text(row, R.id.row_detail, item.getUser() + " · " + date(item.getDate()));
		text(row, R.id.row_text, getContext().getString(R.string.poll_counts, item.getiLikeNum(), item.getiDislikeNum(),
				item.getiDontcareNum(), item.getNbComments()));
	}
}
