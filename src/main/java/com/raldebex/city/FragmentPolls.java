package com.raldebex.city;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.raldebex.city.adapters.PollListAdapter;
import com.raldebex.city.adapters.RowAdapter;
import com.raldebex.city.models.Poll;
import com.raldebex.city.service.UpdatePolls;

import java.util.List;

/**
 * Section 7: the polls; more at the end of the list, a poll is added from the menu, voted on or
 * reported with a long press, and a row opens the poll's comments.
 */
public class FragmentPolls extends SyncListFragment<Poll>
{
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				final Poll poll = (Poll) parent.getItemAtPosition(position);
				String[] choices = { getString(R.string.poll_like), getString(R.string.poll_dislike),
						getString(R.string.poll_dontcare), getString(R.string.poll_abuse) };
				new AlertDialog.Builder(context).setTitle(poll.getTitle())
						.setItems(choices, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which)
							{
								// Scores 1 like, 2 dislike, 3 don't care; the last choice reports
								new Send(poll.getId(), which < 3 ? which + 1 : null).execute();
							}
						}).show();
				return true;
			}
		});
	}

	@Override
	protected RowAdapter<Poll> createAdapter()
	{
		return new PollListAdapter(context);
	}

	@Override
	protected List<Poll> fromDatabase() throws Exception
	{
		return UpdatePolls.getList(context);
	}

	@Override
	protected boolean needSynchronization()
	{
		return UpdatePolls.needSynchronization(context);
	}

	@Override
	protected List<Poll> synchronization() throws Exception
	{
		UpdatePolls.synchronization(context);
		return UpdatePolls.listPoll;
	}

	@Override
	protected List<Poll> more(int count) throws Exception
	{
		UpdatePolls.morePolls(context, count);
		return UpdatePolls.listPoll;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		Poll poll = (Poll) l.getItemAtPosition(position);
		Intent intent = new Intent(context, ContentActivity.class);
		intent.putExtra("titleId", 8);
		intent.putExtra("pollId", poll.getId());
		startActivity(intent);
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
			AddPollDialogFragment.setFragment(this);
			AddPollDialogFragment.newInstance().show(getFragmentManager(), "add");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sends a vote, or an abuse report when there is no score; the list is synchronized after a vote.
	 */
	private class Send extends AsyncTask<Void, Void, String>
	{
		private final String pollId;
		private final Integer score;

		Send(String pollId, Integer score)
		{
			this.pollId = pollId;
			this.score = score;
		}

		@Override
		protected String doInBackground(Void... params)
		{
			return score == null ? UpdatePolls.addAbuse(context, pollId) : UpdatePolls.addVote(context, pollId, score);
		}

		@Override
		protected void onPostExecute(String error)
		{
			if (error.equals(""))
			{
				toast(context.getString(score == null ? R.string.abuse_sent : R.string.vote_sent));
				if (score != null)
					synchronize();
			}
			else if (!error.equals("unknown"))
				toast(error);
		}
	}
}
