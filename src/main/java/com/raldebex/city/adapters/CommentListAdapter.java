/*
 * Fills the shared list row for a poll comment with its user, then its date followed by " · link"
 * only when a link is set, then the message.
 */
package com.raldebex.city.adapters;

import android.content.Context;
import android.view.View;

import com.raldebex.city.R;
import com.raldebex.city.models.Comment;

public class CommentListAdapter extends RowAdapter<Comment> {

	public CommentListAdapter(Context context) {
		super(context, R.layout.row_list);
	}

	@Override
	protected void bind(View row, Comment item) {
		text(row, R.id.row_title, item.getUser());
		text(row, R.id.row_detail, date(item.getDate()) + (item.getLink() == null ? "" : " · " + item.getLink()));
		text(row, R.id.row_text, item.getMessage());
	}
}
