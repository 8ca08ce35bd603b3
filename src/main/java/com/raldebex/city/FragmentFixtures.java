package com.raldebex.city;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockListFragment;
import com.raldebex.city.adapters.MatchListAdapter;
import com.raldebex.city.service.UpdateMatch;

/**
 * The Fixtures tab of the calendar: the matches to come, the next first.
 */
public class FragmentFixtures extends SherlockListFragment
{
	public MatchListAdapter fixturesListAdapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		fixturesListAdapter = new MatchListAdapter(getActivity());
		// Filled once here from UpdateMatch. This fragment never refreshes the list itself.
		fixturesListAdapter.updateList(UpdateMatch.getFixtures());
		setListAdapter(fixturesListAdapter);
	}
}
