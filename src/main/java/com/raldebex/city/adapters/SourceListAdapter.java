package com.raldebex.city.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.raldebex.city.R;
import com.raldebex.city.models.Source;
import com.raldebex.city.service.UpdateRss;
import com.raldebex.city.utils.Util;

/**
 * One check box per news site; a toggle sets the source and writes the site's preference, "1" to
 * keep its articles, "0" to leave them out, as UpdateRss reads it.
 */
public class SourceListAdapter extends RowAdapter<Source> {

	public SourceListAdapter(Context context) {
		super(context, R.layout.row_source);
		// The rows start from UpdateRss.listRssSource as it stands when the adapter is built.
		updateList(UpdateRss.listRssSource);
	}

	@Override
	protected void bind(View row, final Source item) {
		CheckBox box = (CheckBox) row;
		// The old listener is cleared before setChecked, so a recycled box does not write the
		// previous site's preference.
		box.setOnCheckedChangeListener(null);
		box.setText(item.getSite());
		box.setChecked(item.isActive());
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				// The in-memory source and the stored preference are both set, keyed by the site
				// name.
				item.setActive(checked);
				SharedPreferences.Editor editor = getContext().getSharedPreferences(Util.PREFS_NAME, Context.MODE_PRIVATE).edit();
				editor.putString(item.getSite(), checked ? "1" : "0");
				// commit writes synchronously, on the UI thread.
				editor.commit();
			}
		});
	}
}
