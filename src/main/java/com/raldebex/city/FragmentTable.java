/*
 * Shows the league table through the SyncListFragment base; synchronization refreshes
 * UpdateTable's static listTable and returns it, and there is no "more" loader.
 */
package com.raldebex.city;

import com.raldebex.city.adapters.RowAdapter;
import com.raldebex.city.adapters.TableListAdapter;
import com.raldebex.city.models.Standing;
import com.raldebex.city.service.UpdateTable;

import java.util.List;

/**
 * Section 1: the league table.
 */
public class FragmentTable extends SyncListFragment<Standing>
{
	@Override
	protected RowAdapter<Standing> createAdapter()
	{
		return new TableListAdapter(context);
	}

	@Override
	protected List<Standing> fromDatabase() throws Exception
	{
		return UpdateTable.getList(context);
	}

	@Override
	protected boolean needSynchronization()
	{
		return UpdateTable.needSynchronization(context);
	}

	@Override
	protected List<Standing> synchronization() throws Exception
	{
		UpdateTable.synchronization(context);
		return UpdateTable.listTable;
	}
}
