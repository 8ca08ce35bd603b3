/*
 * Shows a tweet's user, its date through the shared date format, and its message in the three
 * texts of row_list.
 */
package com.raldebex.city.adapters;

import android.content.Context;
import android.view.View;

import com.raldebex.city.R;
import com.raldebex.city.models.Tweet;

public class TwitterListAdapter extends RowAdapter<Tweet> {

	public TwitterListAdapter(Context context) {
		super(context, R.layout.row_list);
	}

	@Override
	protected void bind(View row, Tweet item) {
		text(row, R.id.row_title, item.getUser());
		text(row, R.id.row_detail, date(item.getDate()));
		text(row, R.id.row_text, item.getMessage());
	}
}
