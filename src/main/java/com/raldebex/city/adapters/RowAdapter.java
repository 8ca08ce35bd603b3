/*
 * Subclasses give a layout id and a bind method; getView reuses the recycled row or inflates that
 * layout, then bind fills it through the text and date helpers.
 */
package com.raldebex.city.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A list adapter that fills one row layout per item; the screens replace its items with
 * updateList when their data changes.
 */
public abstract class RowAdapter<T> extends ArrayAdapter<T> {

	private final int layout;

	public RowAdapter(Context context, int layout) {
		// The base resource id is 0; rows come from the layout field in getView.
		super(context, 0, new ArrayList<T>());
		this.layout = layout;
	}

	public void updateList(List<T> list) {
		// Notifications are held off during clear and addAll so the list redraws once, at
		// notifyDataSetChanged; a null list leaves the adapter empty.
		setNotifyOnChange(false);
		clear();
		if (list != null)
			addAll(list);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layout, parent, false);
		bind(row, getItem(position));
		return row;
	}

	protected abstract void bind(View row, T item);

	protected static void text(View row, int id, CharSequence text) {
		((TextView) row.findViewById(id)).setText(text);
	}

	protected static String date(Date date) {
		// A new formatter per call gives day, month, four-digit year and 24-hour time; a null date
		// gives an empty string.
		return date == null ? "" : new SimpleDateFormat("dd/MM/yyyy HH:mm").format(date);
	}
}
