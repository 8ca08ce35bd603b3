/*
 * Fills the list once, when the activity is created, with the matches UpdateMatch.getResults
 * returns, through a MatchListAdapter kept in a public field.
 */
package com.raldebex.city;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockListFragment;
import com.raldebex.city.adapters.MatchListAdapter;
import com.raldebex.city.service.UpdateMatch;

/**
 * The Results tab of the calendar: the matches played, the latest first.
 */
public class FragmentResults extends SherlockListFragment
{
	public MatchListAdapter resultsListAdapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		resultsListAdapter = new MatchListAdapter(getActivity());
		resultsListAdapter.updateList(UpdateMatch.getResults());
		setListAdapter(resultsListAdapter);
	}
}
