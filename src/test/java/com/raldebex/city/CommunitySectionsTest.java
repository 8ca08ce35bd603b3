package com.raldebex.city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;

import com.raldebex.stubs.host.CityTestRunner;
import com.raldebex.stubs.server.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(CityTestRunner.class)
public class CommunitySectionsTest {

	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start();
		server.reset();
		Accounts.signIn("fan@gmail.com");
	}

	/**
	 * The add dialog from the menu: an empty text is refused, then the text is posted.
	 */
	private void add(ContentActivity activity, int field, String text, int emptyError) {
		Screens.clickMenu(activity, R.id.menu_add);
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("add");
		// The first save, with the field still empty, must show the given error toast and leave
		// the dialog open.
		dialog.getView().findViewById(R.id.btn_save).performClick();
		assertEquals(activity.getString(emptyError), ShadowToast.getTextOfLatestToast());
		((EditText) dialog.getView().findViewById(field)).setText(text);
		dialog.getView().findViewById(R.id.btn_save).performClick();
		// The dialog goes away only after the post, so waiting on it keeps the next checks from
		// racing the post.
		Eventually.until(() -> !dialog.isAdded());
	}

	/** Reports a row as abusive, through the confirmation. */
	private void report(ListView list, int position) {
		Screens.longPress(list, position);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button confirms the report, and the wait checks that the server recorded
		// exactly one abuse.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Eventually.until(() -> server.abuses().size() == 1);
	}

	@Test
	public void communityIsPagedPostedToAndReported() {
		ContentActivity activity = Screens.open(6);

		// Waits for 10 rows on the first page; scrolling to the end then brings the list to 12.
		ListView messages = Screens.rows(activity, 10);
		assertEquals("What a finish last night!", Screens.text(messages, 0, R.id.row_text));
		Screens.scrollToEnd(messages);
		Screens.rows(activity, 12);

		add(activity, R.id.edit_message, "Blue moon, you saw me standing alone", R.string.error_message_community_2);
		Eventually.until(() -> Screens.text(messages, 0, R.id.row_text).equals("Blue moon, you saw me standing alone"));
		// The new row's title is the account name without its domain.
		assertEquals("fan", Screens.text(messages, 0, R.id.row_title));

		report(messages, 1);
		assertEquals("1", server.abuses().get(0).get("messageId"));
	}

	@Test
	public void pollsArePagedPostedVotedReportedAndOpenTheirComments() {
		ContentActivity activity = Screens.open(7);

		ListView polls = Screens.rows(activity, 3);
		Screens.scrollToEnd(polls);
		// Waits for the third poll fetch, then drains the main looper so what those fetches posted
		// reaches the adapter before the count.
		Eventually.until(() -> server.hits("/secure/getPolls").size() == 3);
		shadowOf(activity.getMainLooper()).idle();
		assertEquals(3, polls.getAdapter().getCount());

		add(activity, R.id.edit_poll, "Bring back the old badge?", R.string.error_message_poll_1);
		// After the post the list shows four polls, with the new one at the top.
		Screens.rows(activity, 4);
		assertEquals("Bring back the old badge?", Screens.text(polls, 0, R.id.row_title));

		// Long press: like, dislike, don't care or report
		Screens.longPress(polls, 1);
		// Menu item 0 is like, and the wait checks the row's new like count.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
		Eventually.until(() -> Screens.text(polls, 1, R.id.row_text).startsWith("43 like"));
		Screens.longPress(polls, 1);
		// Menu item 3 is report.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(3);
		Eventually.until(() -> server.abuses().size() == 1);
		assertEquals("1", server.abuses().get(0).get("pollId"));

		shadowOf(polls).performItemClick(1);
		// A poll click starts ContentActivity again, with titleId 8 and the row's pollId.
		Intent comments = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContentActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals(8, comments.getIntExtra("titleId", -1));
		assertEquals("1", comments.getStringExtra("pollId"));
	}

	@Test
	public void aPollIsPostedWhenItsDialogIsClosedMeanwhile() {
		ContentActivity activity = Screens.open(7);
		Eventually.until(() -> activity.getListFragment() != null && activity.getListFragment().getListAdapter() != null);
		Screens.clickMenu(activity, R.id.menu_add);
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("add");
		((EditText) dialog.getView().findViewById(R.id.edit_poll)).setText("Bring back the old badge?");
		// The post runs only once the user has closed the dialog
		List<Runnable> tasks = new ArrayList<Runnable>();
		// Async tasks are queued here instead of running, so the post can be held until after the
		// dialog is cancelled.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		dialog.getView().findViewById(R.id.btn_save).performClick();
		// The dialog is gone before the queued post runs.
		dialog.getDialog().cancel();
		shadowOf(activity.getMainLooper()).idle();

		// The held post runs by hand, and idling lets its result be handled with the dialog
		// already closed.
		tasks.get(0).run();
		shadowOf(activity.getMainLooper()).idle();
		assertEquals("Bring back the old badge?", server.hits("/secure/addPoll").get(0).params.get("title"));
	}

	@Test
	public void pollCommentsArePagedPostedToAndReported() {
		// Opens the comments for poll 1 through the same extra a poll click passes.
		ContentActivity activity = Screens.open(8, "pollId", "1");

		ListView comments = Screens.rows(activity, 10);
		assertEquals("Comment 1 on the striker question", Screens.text(comments, 0, R.id.row_text));
		Screens.scrollToEnd(comments);
		Screens.rows(activity, 12);

		add(activity, R.id.edit_poll_comment, "Sign two!", R.string.error_message_poll_comment_1);
		// Synchronized again: the first page, the new comment on top
		Eventually.until(() -> Screens.text(comments, 0, R.id.row_text).equals("Sign two!"));
		// 10 rather than 13: the reload after posting drops the two rows that scrolling had added.
		assertEquals(10, comments.getAdapter().getCount());
		assertEquals("1", server.hits("/secure/addPollComment").get(0).params.get("pollId"));

		report(comments, 0);
		assertEquals("15", server.abuses().get(0).get("pollCommentId"));
	}
}
