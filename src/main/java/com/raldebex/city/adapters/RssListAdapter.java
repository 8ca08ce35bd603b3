/*
 * Shows an article's title, its site joined to getDisplayDate with a dot, and its description on
 * the shared list row.
 */
package com.raldebex.city.adapters;

import android.content.Context;
import android.view.View;

import com.raldebex.city.R;
import com.raldebex.city.models.RssItem;

public class RssListAdapter extends RowAdapter<RssItem> {

	public RssListAdapter(Context context) {
		super(context, R.layout.row_list);
	}

	@Override
	protected void bind(View row, RssItem item) {
		text(row, R.id.row_title, item.getTitle());
		text(row, R.id.row_detail, item.getSite() + " · " + item.getDisplayDate());
		text(row, R.id.row_text, item.getDescription());
	}
}
