/*
 * Shows news items through the SyncListFragment base with UpdateRss as source, keeping count of
 * the pages loaded. Synchronization resets that count to 1, and each "more" asks for the next page
 * and returns UpdateRss' whole list. A tap stores the article in UpdateRss and opens its link in
 * another app; the menu opens the sources dialog.
 */
package com.raldebex.city;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.raldebex.city.adapters.RowAdapter;
import com.raldebex.city.adapters.RssListAdapter;
import com.raldebex.city.models.RssItem;
import com.raldebex.city.service.UpdateRss;

import java.util.List;

/**
 * Section 0: the news of the chosen language from the enabled sites; more pages at the end of
 * the list, a row opens its article, the menu manages the sources.
 */
public class FragmentRss extends SyncListFragment<RssItem>
{
	/**
	 * Number of the last page loaded, 1 after synchronization.
	 */
	private int page = 1;

	@Override
	protected RowAdapter<RssItem> createAdapter()
	{
		return new RssListAdapter(context);
	}

	@Override
	protected List<RssItem> fromDatabase() throws Exception
	{
		return UpdateRss.getList(context);
	}

	@Override
	protected boolean needSynchronization()
	{
		return UpdateRss.needSynchronization(context);
	}

	@Override
	protected List<RssItem> synchronization() throws Exception
	{
		UpdateRss.synchronization(context);
		page = 1;
		return UpdateRss.getRssList();
	}

	@Override
	protected List<RssItem> more(int count) throws Exception
	{
		// page grows only after getMore returns; if it throws, the next try asks for the same
		// page. After a synchronization the first "more" asks for page 2.
		UpdateRss.getMore(context, page + 1);
		page++;
		return UpdateRss.getRssList();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		RssItem item = (RssItem) l.getItemAtPosition(position);
		// The article and its position are stored in UpdateRss before the link is opened.
		UpdateRss.currentArticle = item;
		UpdateRss.currentPosition = position;
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink())));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_sources, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_sources)
		{
			ManageRssDialogFragment.setFragment(this);
			ManageRssDialogFragment.newInstance().show(getFragmentManager(), "sources");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
