/*
 * Fills the shared row layout for a community post with its user, its date followed by " · link"
 * only when a link is set, and its message.
 */
package com.raldebex.city.adapters;

import android.content.Context;
import android.view.View;

import com.raldebex.city.R;
import com.raldebex.city.models.Community;

public class CommunityListAdapter extends RowAdapter<Community> {

	public CommunityListAdapter(Context context) {
		super(context, R.layout.row_list);
	}

	@Override
	protected void bind(View row, Community item) {
		text(row, R.id.row_title, item.getUser());
		text(row, R.id.row_detail, date(item.getDate()) + (item.getLink() == null ? "" : " · " + item.getLink()));
		text(row, R.id.row_text, item.getMessage());
	}
}
