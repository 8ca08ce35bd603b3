/*
 * Shows the community's messages through the SyncListFragment base, supplying the adapter, the
 * stored list, the synchronization check and the loaders from UpdateCommunity. A full
 * synchronization and a "more" load both refresh UpdateCommunity's static listCommunity and return
 * that list. A long press asks, through confirmAbuse, whether to report the message along with the
 * device id.
 */
package com.raldebex.city;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.raldebex.city.adapters.CommunityListAdapter;
import com.raldebex.city.adapters.RowAdapter;
import com.raldebex.city.models.Community;
import com.raldebex.city.service.UpdateCommunity;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Section 6: the community's messages; more at the end of the list, a message is added from the
 * menu and reported with a long press.
 */
public class FragmentCommunity extends SyncListFragment<Community>
{
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Captured as final so the report, run later by confirmAbuse, still targets the
				// pressed message; returning true keeps the long press from also acting as a
				// click.
				final Community message = (Community) parent.getItemAtPosition(position);
				confirmAbuse(new Callable<String>() {
					public String call()
					{
						return UpdateCommunity.addAbuse(context, message.getId(), deviceId());
					}
				});
				return true;
			}
		});
	}

	@Override
	protected RowAdapter<Community> createAdapter()
	{
		return new CommunityListAdapter(context);
	}

	@Override
	protected List<Community> fromDatabase() throws Exception
	{
		return UpdateCommunity.getList(context);
	}

	@Override
	protected boolean needSynchronization()
	{
		return UpdateCommunity.needSynchronization(context);
	}

	@Override
	protected List<Community> synchronization() throws Exception
	{
		UpdateCommunity.synchronization(context);
		return UpdateCommunity.listCommunity;
	}

	@Override
	protected List<Community> more(int count) throws Exception
	{
		// count goes to UpdateCommunity, and the result is read back from its shared list instead
		// of a return value.
		UpdateCommunity.moreCommunity(context, count);
		return UpdateCommunity.listCommunity;
	}

	@Override
	protected SherlockDialogFragment addDialog()
	{
		// The dialog is given this fragment through a static setter before it is created, so it
		// can reach back to the list.
		AddCommunityDialogFragment.setFragment(this);
		return AddCommunityDialogFragment.newInstance();
	}
}
