/*
 * Lists the section names from R.array.sections; a tap opens ContentActivity with the id at the
 * same index in R.array.section_ids, and back() ends MainActivity.
 */
package com.raldebex.city;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The main screen's list of sections; a row opens its section in ContentActivity.
 */
public class FragmentSections extends MyContentListFragment
{
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		setListAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.sections)));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		Intent intent = new Intent(context, ContentActivity.class);
		// The position indexes section_ids directly, so the two arrays must keep the same order
		// and length.
		intent.putExtra("titleId", getResources().getIntArray(R.array.section_ids)[position]);
		startActivity(intent);
	}

	@Override
	public void back()
	{
		((MainActivity) context).finishActivity();
	}
}
