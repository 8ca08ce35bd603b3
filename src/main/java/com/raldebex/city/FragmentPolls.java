/*
 * Shows the polls through the SyncListFragment base, with loaders that refresh UpdatePolls' static
 * listPoll and return it. A long press opens a dialog with four choices: three are votes and the
 * last reports the poll, all sent through send with a matching confirmation text. A tap opens
 * ContentActivity on the comments section for that poll.
 */
package com.raldebex.city;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.raldebex.city.adapters.PollListAdapter;
import com.raldebex.city.adapters.RowAdapter;
import com.raldebex.city.models.Poll;
import com.raldebex.city.service.UpdatePolls;

import java.util.List;
import java.util.concurrent.Callable;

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
				// Final so the dialog's click handler, which runs after this method has returned,
				// still refers to the pressed poll.
				final Poll poll = (Poll) parent.getItemAtPosition(position);
				String[] choices = { getString(R.string.poll_like), getString(R.string.poll_dislike),
						getString(R.string.poll_dontcare), getString(R.string.poll_abuse) };
				new AlertDialog.Builder(context).setTitle(poll.getTitle())
						.setItems(choices, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which)
							{
								// Scores 1 like, 2 dislike, 3 don't care; the last choice reports
								final Integer score = which < 3 ? which + 1 : null;
								// The last argument is true for a vote and false for a report, and
								// the message id follows the same choice.
								send(new Callable<String>() {
									public String call()
									{
										return score == null ? UpdatePolls.addAbuse(context, poll.getId())
												: UpdatePolls.addVote(context, poll.getId(), score);
									}
								}, score == null ? R.string.abuse_sent : R.string.vote_sent, score != null);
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
		// count goes to UpdatePolls, and the grown list is read back from its shared field.
		UpdatePolls.morePolls(context, count);
		return UpdatePolls.listPoll;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		Poll poll = (Poll) l.getItemAtPosition(position);
		Intent intent = new Intent(context, ContentActivity.class);
		// Section 8 is the comments of a poll; that section reads the "pollId" extra set below.
		intent.putExtra("titleId", 8);
		intent.putExtra("pollId", poll.getId());
		startActivity(intent);
	}

	@Override
	protected SherlockDialogFragment addDialog()
	{
		AddPollDialogFragment.setFragment(this);
		return AddPollDialogFragment.newInstance();
	}
}
