package com.raldebex.city;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.raldebex.city.adapters.CommentListAdapter;
import com.raldebex.city.adapters.RowAdapter;
import com.raldebex.city.models.Comment;
import com.raldebex.city.service.UpdatePollComments;

import java.util.List;

/**
 * Section 8: the comments of one poll (the "pollId" extra); more at the end of the list, a
 * comment is added from the menu and reported with a long press. The list comes back to
 * lastPosition once reloaded.
 */
public class FragmentPollComments extends SyncListFragment<Comment>
{
	public String pollId;
	public int lastPosition = 0;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		pollId = getArguments().getString("pollId");
		super.onActivityCreated(savedInstanceState);
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				final Comment comment = (Comment) parent.getItemAtPosition(position);
				FragmentCommunity.confirmAbuse(context, new Runnable() {
					public void run()
					{
						new Report().execute(comment.getId());
					}
				});
				return true;
			}
		});
	}

	@Override
	protected RowAdapter<Comment> createAdapter()
	{
		return new CommentListAdapter(context) {
			@Override
			public void updateList(List<Comment> list)
			{
				super.updateList(list);
				lv.setSelection(lastPosition);
			}
		};
	}

	@Override
	protected List<Comment> fromDatabase() throws Exception
	{
		return UpdatePollComments.getList(context, pollId);
	}

	@Override
	protected boolean needSynchronization()
	{
		return UpdatePollComments.needSynchronization(context) || !pollId.equals(UpdatePollComments.currentPollId);
	}

	@Override
	protected List<Comment> synchronization() throws Exception
	{
		UpdatePollComments.synchronization(context, pollId);
		return UpdatePollComments.hm.get(pollId);
	}

	@Override
	protected List<Comment> more(int count) throws Exception
	{
		lastPosition = lv.getFirstVisiblePosition();
		UpdatePollComments.morePollComments(context, pollId, count);
		return UpdatePollComments.hm.get(pollId);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_add, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_add)
		{
			AddPollCommentDialogFragment.setFragment(this);
			AddPollCommentDialogFragment.newInstance().show(getFragmentManager(), "add");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private class Report extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... id)
		{
			return UpdatePollComments.addAbuse(context, id[0]);
		}

		@Override
		protected void onPostExecute(String error)
		{
			if (error.equals(""))
				toast(context.getString(R.string.abuse_sent));
			else if (!error.equals("unknown"))
				toast(error);
		}
	}
}
