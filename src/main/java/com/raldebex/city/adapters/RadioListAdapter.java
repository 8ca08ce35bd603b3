/*
 * Binds a row_radio row with the station's picture and name and a status picked by isLoading
 * first, then isEnEcoute, so a loading station shows loading even if isEnEcoute is true.
 */
package com.raldebex.city.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.raldebex.city.R;
import com.raldebex.city.models.Radio;

public class RadioListAdapter extends RowAdapter<Radio> {

	public RadioListAdapter(Context context) {
		super(context, R.layout.row_radio);
	}

	@Override
	protected void bind(View row, Radio item) {
		((ImageView) row.findViewById(R.id.row_image)).setImageDrawable(item.getImage());
		text(row, R.id.row_title, item.getNom());
		text(row, R.id.row_detail, getContext().getString(item.isLoading() ? R.string.radio_loading
				: item.isEnEcoute() ? R.string.radio_playing : R.string.radio_stopped));
	}
}
