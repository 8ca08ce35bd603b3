/*
 * Shows a standing as "position. team", its played games and points through the table_row string,
 * and sets the third text to empty.
 */
package com.raldebex.city.adapters;

import android.content.Context;
import android.view.View;

import com.raldebex.city.R;
import com.raldebex.city.models.Standing;

public class TableListAdapter extends RowAdapter<Standing> {

	public TableListAdapter(Context context) {
		super(context, R.layout.row_list);
	}

	@Override
	protected void bind(View row, Standing item) {
		text(row, R.id.row_title, item.getPosition() + ". " + item.getTeam());
		text(row, R.id.row_detail, getContext().getString(R.string.table_row, item.getPlayed(), item.getPoints()));
		text(row, R.id.row_text, "");
	}
}
