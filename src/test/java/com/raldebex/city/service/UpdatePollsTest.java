/*
 * Exercises UpdatePolls and UpdatePollComments against StandInServer. Polls and each poll's
 * comments load on first use. A vote returns "unknown" before Accounts.signIn and succeeds after
 * it, and a later synchronization shows the new counts with the changed poll first. Comments are
 * cached in the static commentsByPoll map keyed by poll id and stored under a per-poll provider
 * URI, so clearing the map makes getList read back from the database.
 */
package com.raldebex.city.service;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;

import com.raldebex.city.Accounts;
import com.raldebex.stubs.host.CityTestRunner;
import com.raldebex.city.Eventually;
import com.raldebex.city.database.DataProvider;
import com.raldebex.city.models.Comment;
import com.raldebex.city.models.Poll;
import com.raldebex.stubs.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.List;

@RunWith(CityTestRunner.class)
public class UpdatePollsTest {

	/**
	 * Looks a poll up by id in the static listPoll, because synchronization can reorder it;
	 * returns null when absent.
	 */
	private static Poll poll(String id) {
		for (Poll poll : UpdatePolls.listPoll) {
			if (poll.getId().equals(id))
				return poll;
		}
		return null;
	}

	private static int storedComments(Activity activity, String pollId) {
		// Comments are stored under URI_POLLCOMMENT plus "/" and the poll id, so each query counts
		// one poll's rows only.
		Cursor cursor = activity.getContentResolver().query(Uri.parse(DataProvider.URI_POLLCOMMENT + "/" + pollId),
				DataProvider.projection_pollcomment, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Test
	public void pollsAreListedVotedPostedAndReported() throws Exception {
		StandInServer server = StandInServer.start();
		server.reset();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// Nothing stored yet: the list comes from the first synchronization
		assertEquals(3, UpdatePolls.getList(activity).size());
		Poll striker = UpdatePolls.listPoll.get(0);
		assertEquals("Should we sign a new striker in January?", striker.getTitle());
		assertEquals(Integer.valueOf(42), striker.getiLikeNum());
		assertEquals(Integer.valueOf(12), striker.getNbComments());
		// Offset 10 finds nothing further; the server holds three polls, so the list stays at
		// three.
		UpdatePolls.morePolls(activity, 10);
		assertEquals(3, UpdatePolls.listPoll.size());

		assertEquals("unknown", UpdatePolls.addVote(activity, "1", 1));
		Accounts.signIn("fan@gmail.com");
		assertEquals("", UpdatePolls.addVote(activity, "1", 1));
		// Both votes by the same user are accepted; the counts checked below come from the next
		// synchronization, not from these replies.
		assertEquals("", UpdatePolls.addVote(activity, "1", 3));
		assertEquals("", UpdatePolls.addPoll(activity, "Bring back the old badge?", null));
		UpdatePolls.synchronization(activity);
		assertEquals(Integer.valueOf(43), poll("1").getiLikeNum());
		assertEquals(Integer.valueOf(7), poll("1").getiDislikeNum());
		assertEquals(Integer.valueOf(4), poll("1").getiDontcareNum());
		// The newly added poll is placed first after synchronization.
		assertEquals("Bring back the old badge?", UpdatePolls.listPoll.get(0).getTitle());
		assertEquals("", UpdatePolls.addAbuse(activity, "4"));
		// Poll reports go to /secure/addAbusePoll, and the server records the path of each report.
		assertEquals("/secure/addAbusePoll", server.abuses().get(0).get("path"));
	}

	@Test
	public void commentsAreListedPerPollPagedAndRaiseThePollsCount() throws Exception {
		StandInServer server = StandInServer.start();
		server.reset();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		List<Comment> comments = UpdatePollComments.getList(activity, "1");
		assertEquals(10, comments.size());
		assertEquals("Comment 1 on the striker question", comments.get(0).getMessage());
		assertEquals("1", comments.get(0).getIdPoll());
		// Paging poll 1 from offset 10 adds the last two comments, 10 to 12; poll 2 then syncs
		// into its own map entry.
		UpdatePollComments.morePollComments(activity, "1", 10);
		assertEquals(12, UpdatePollComments.commentsByPoll.get("1").size());
		UpdatePollComments.synchronization(activity, "2");
		assertEquals(2, UpdatePollComments.commentsByPoll.get("2").size());
		// Stored rows appear only after a delay, so the wait polls both per-poll URIs.
		Eventually.until(() -> storedComments(activity, "1") == 12 && storedComments(activity, "2") == 2);

		Accounts.signIn("fan@gmail.com");
		assertEquals("", UpdatePollComments.addPollComment(activity, "2", "What a save on Sunday", null, null));
		UpdatePollComments.synchronization(activity, "2");
		assertEquals("What a save on Sunday", UpdatePollComments.commentsByPoll.get("2").get(0).getMessage());
		UpdatePolls.synchronization(activity);
		// After the added comment, poll 2 reads 3 comments and moves to the top of listPoll.
		assertEquals(Integer.valueOf(3), poll("2").getNbComments());
		assertEquals("2", UpdatePolls.listPoll.get(0).getId());
		assertEquals("", UpdatePollComments.addAbuse(activity, "15"));
		assertEquals("15", server.abuses().get(0).get("pollCommentId"));

		// Read back per poll once the memory cache is gone
		Eventually.until(() -> storedComments(activity, "2") == 3);
		// With the map cleared, getList must rebuild each poll's list from its own stored rows,
		// keeping the new comment first for poll 2.
		UpdatePollComments.commentsByPoll.clear();
		assertEquals(12, UpdatePollComments.getList(activity, "1").size());
		assertEquals("What a save on Sunday", UpdatePollComments.getList(activity, "2").get(0).getMessage());
	}
}
