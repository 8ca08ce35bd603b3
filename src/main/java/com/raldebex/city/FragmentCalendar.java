/*
 * Shows match results and fixtures as two action-bar tabs whose fragments swap inside this
 * fragment's own container. On start it loads the stored lists from the database and, when
 * UpdateMatch reports that a sync is due, also fetches them from the network; the refresh item
 * forces the same fetch. Both background tasks end by pushing UpdateMatch's current results and
 * fixtures into whichever tab adapters already exist, so the task that finishes last decides what
 * is shown.
 */
package com.raldebex.city;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.raldebex.city.service.UpdateMatch;
import com.raldebex.city.utils.AsyncTaskIO;
import com.raldebex.city.utils.AsyncTaskNetwork;

public class FragmentCalendar extends MyContentFragment
{
	private View mContentView;
	private Context context;
	private Fragment fragmentResults;
	private Fragment fragmentFixtures;

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mContentView = inflater.inflate(R.layout.fragment_calendar, null);
		context = getActivity();
		return mContentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		// The context is read again here because the host is attached by now; the tasks, the
		// toasts and back() all rely on it.
		context = getActivity();

		// Needed so that onCreateOptionsMenu is called and the sync menu appears.
		setHasOptionsMenu(true);

		ActionBar actionbar = ((SherlockFragmentActivity)context).getSupportActionBar();
		// Tab mode is set on the host's action bar; tab listeners swap the result and fixture
		// fragments in the calendar's own container.
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		ActionBar.Tab tabResults = actionbar.newTab().setText(R.string.Results);
		ActionBar.Tab tabFixtures = actionbar.newTab().setText(R.string.Fixtures);

		fragmentResults = new FragmentResults();
		fragmentFixtures = new FragmentFixtures();
		tabResults.setTabListener(new MyTabsListener(fragmentResults));
		tabFixtures.setTabListener(new MyTabsListener(fragmentFixtures));

		// Adding the first tab to an empty bar selects it, which runs onTabSelected and shows the
		// results list first.
		actionbar.addTab(tabResults);
		actionbar.addTab(tabFixtures);
		// The database load always runs so stored data appears at once, while the network sync
		// runs only when it is due.
		new GetDataTaskCalendarDB().execute();
		if(UpdateMatch.needSynchronization(context))
			new GetDataTaskCalendar().execute();
	}

	class MyTabsListener implements ActionBar.TabListener
	{
		public Fragment fragment;

		public MyTabsListener(Fragment fragment) {
			this.fragment = fragment;
		}

		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		/**
		 * The tab's list goes into the calendar's own container, so the calendar, its menu and
		 * its tasks stay.
		 */
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			ft.replace(R.id.calendar_container, fragment);
		}

		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Removing the fragment on unselect lets the next onTabSelected add the same instance
			// again through replace.
			ft.remove(fragment);
		}

	}

	@Override
	public void back()
	{
		// Finishing goes through the host's finishActivity; with any other host nothing happens.
		if (context instanceof ContentActivity)
		{
			((ContentActivity) context).finishActivity();
		}
		else if (context instanceof MainActivity)
		{
			((MainActivity) context).finishActivity();
		}
	}	

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		inflater.inflate(R.menu.menu_sync, menu);
		mOptionsMenu=menu;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// ret stays false for home and refresh, so only other items report the superclass's
		// handling result.
		boolean ret = false;
		switch (item.getItemId()) 
		{
		case android.R.id.home:
			back();
			break;
		case R.id.menu_refresh:
			new GetDataTaskCalendar().execute();
			break;
		default: 
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}
	
	private class GetDataTaskCalendar extends AsyncTaskNetwork<Void, Void, Boolean>
	{
		@Override
		protected void onPreExecute()
		{
			// The refresh state goes on before the sync and back off in onPostExecute, whatever
			// the outcome.
			setRefreshActionItemState(true);
			
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			// A lower priority keeps the sync from competing with the UI thread.
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			try
			{
				// Any exception becomes false, which shows an error toast, but the adapters are
				// still refreshed with whatever UpdateMatch holds.
				UpdateMatch.synchronization(context);
			} 
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}

			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) 
		{
			if(!result)
				Toast.makeText(context, context.getResources().getString(R.string.error_synchronize_calendar), Toast.LENGTH_SHORT).show();
			// The casts hold because these fields only ever receive FragmentResults and
			// FragmentFixtures. An adapter stays null until its tab has built its list, and that
			// tab is skipped until then.
			if(fragmentResults != null && ((FragmentResults)fragmentResults).resultsListAdapter != null)
				((FragmentResults)fragmentResults).resultsListAdapter.updateList(UpdateMatch.getResults());
			if(fragmentFixtures != null && ((FragmentFixtures)fragmentFixtures).fixturesListAdapter != null)
				((FragmentFixtures)fragmentFixtures).fixturesListAdapter.updateList(UpdateMatch.getFixtures());
			setRefreshActionItemState(false);
		}
	}
	
	private class GetDataTaskCalendarDB extends AsyncTaskIO<Void, Void, Boolean>
	{
		@Override
		protected void onPreExecute()
		{}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			try
			{
				// Reads the stored matches without the refresh indicator, and a failure shows a
				// different toast from the one the network task uses.
				UpdateMatch.getListResults(context);
			} 
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}

			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) 
		{
			if(!result)
				Toast.makeText(context, context.getResources().getString(R.string.error_get_calendar_database), Toast.LENGTH_SHORT).show();
			if(fragmentResults != null && ((FragmentResults)fragmentResults).resultsListAdapter != null)
				((FragmentResults)fragmentResults).resultsListAdapter.updateList(UpdateMatch.getResults());
			if(fragmentFixtures != null && ((FragmentFixtures)fragmentFixtures).fixturesListAdapter != null)
				((FragmentFixtures)fragmentFixtures).fixturesListAdapter.updateList(UpdateMatch.getFixtures());
		}
	}
	
}
