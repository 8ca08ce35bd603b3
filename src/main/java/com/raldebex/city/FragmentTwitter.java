/*
 * Shows the club's tweets through the SyncListFragment base; synchronization refreshes
 * UpdateTwitter's static listTweet and returns it, and there is no "more" loader.
 */
package com.raldebex.city;

import com.raldebex.city.adapters.RowAdapter;
import com.raldebex.city.adapters.TwitterListAdapter;
import com.raldebex.city.models.Tweet;
import com.raldebex.city.service.UpdateTwitter;

import java.util.List;

/**
 * Section 5: the club's tweets.
 */
public class FragmentTwitter extends SyncListFragment<Tweet>
{
	@Override
	protected RowAdapter<Tweet> createAdapter()
	{
		return new TwitterListAdapter(context);
	}

	@Override
	protected List<Tweet> fromDatabase() throws Exception
	{
		return UpdateTwitter.getList(context);
	}

	@Override
	protected boolean needSynchronization()
	{
		return UpdateTwitter.needSynchronization(context);
	}

	@Override
	protected List<Tweet> synchronization() throws Exception
	{
		UpdateTwitter.synchronization(context);
		return UpdateTwitter.listTweet;
	}
}
