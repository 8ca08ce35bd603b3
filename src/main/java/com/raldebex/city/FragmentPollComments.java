/*
 * Shows the comments of one poll, named by the "pollId" argument, through the SyncListFragment
 * base. UpdatePollComments keeps comments per poll in commentsByPoll and remembers which poll it
 * last synchronized. Before "more" loads, the first visible row is saved, and the adapter scrolls
 * back to it after each list update, so the user keeps their place. A long press asks to report a
 * comment.
 */
package com.raldebex.city;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.raldebex.city.adapters.CommentListAdapter;
import com.raldebex.city.adapters.RowAdapter;
import com.raldebex.city.models.Comment;
import com.raldebex.city.service.UpdatePollComments;

import java.util.List;
import java.util.concurrent.Callable;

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
		// Read before super.onActivityCreated, so pollId is already set if the base setup calls
		// the loaders below, all of which use it.
		pollId = getArguments().getString("pollId");
		super.onActivityCreated(savedInstanceState);
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				final Comment comment = (Comment) parent.getItemAtPosition(position);
				confirmAbuse(new Callable<String>() {
					public String call()
					{
						return UpdatePollComments.addAbuse(context, comment.getId());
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
				// lastPosition is 0 at first, so a first load shows the top; after "more" it is
				// the row that was first visible before.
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
		// Also synchronizes when UpdatePollComments last held another poll, for example
		// currentPollId "12" while this poll is "15", even when the check on the context alone
		// says no.
		return UpdatePollComments.needSynchronization(context) || !pollId.equals(UpdatePollComments.currentPollId);
	}

	@Override
	protected List<Comment> synchronization() throws Exception
	{
		UpdatePollComments.synchronization(context, pollId);
		return UpdatePollComments.commentsByPoll.get(pollId);
	}

	@Override
	protected List<Comment> more(int count) throws Exception
	{
		// Saved before the fetch, so it is the row the user saw before the list grew.
		lastPosition = lv.getFirstVisiblePosition();
		UpdatePollComments.morePollComments(context, pollId, count);
		return UpdatePollComments.commentsByPoll.get(pollId);
	}

	@Override
	protected SherlockDialogFragment addDialog()
	{
		AddPollCommentDialogFragment.setFragment(this);
		return AddPollCommentDialogFragment.newInstance();
	}
}
