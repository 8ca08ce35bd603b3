/*
 * Checks how the sync services handle server failures. With their paths failing, each
 * synchronization throws an exception whose message is that service's error string, while
 * addCommunity returns its error string instead. An empty answer for one poll's comments leaves
 * lastUpdate and the cached comments untouched.
 */
package com.raldebex.city.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.raldebex.stubs.host.CityTestRunner;
import com.raldebex.city.R;
import com.raldebex.stubs.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.Date;
import java.util.List;

@RunWith(CityTestRunner.class)
public class ServiceErrorsTest {

	/**
	 * Lets the lambdas below call methods that throw checked exceptions, which Runnable does not
	 * allow.
	 */
	private interface Sync {
		void run() throws Exception;
	}

	/**
	 * fail throws an AssertionError, an Error and not an Exception, so a call that succeeds is not
	 * caught here and the test fails with "no error".
	 */
	private static void assertFailsWith(String message, Sync sync) {
		try {
			sync.run();
			fail("no error");
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void anUnreachableServerGivesEachServicesMessage() throws Exception {
		StandInServer server = StandInServer.start();
		// A plain Activity supplies the context and strings, with no app screen involved.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		server.fail("/selfoss/rss/mancity-eng-1.xml");
		server.fail("/secure/getCommunity");
		server.fail("/secure/getPolls");
		server.fail("/secure/getPollComments");
		server.fail("/secure/addCommunity");

		assertFailsWith(activity.getString(R.string.error_synchronize_rss), () -> UpdateRss.synchronization(activity));
		assertFailsWith(activity.getString(R.string.error_synchronize_community), () -> UpdateCommunity.synchronization(activity));
		assertFailsWith(activity.getString(R.string.error_add_more_community), () -> UpdateCommunity.moreCommunity(activity, 10));
		assertFailsWith(activity.getString(R.string.error_synchronize_polls), () -> UpdatePolls.synchronization(activity));
		assertFailsWith(activity.getString(R.string.error_synchronize_poll_comments), () -> UpdatePollComments.synchronization(activity, "1"));
		// addCommunity reports failure through its return value, so it is compared directly rather
		// than passed to assertFailsWith.
		assertEquals(activity.getString(R.string.error_save), UpdateCommunity.addCommunity(activity, "hello", "", null));
	}

	@Test
	public void anEmptyAnswerKeepsTheCache() throws Exception {
		StandInServer.start();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The sync of poll 1 fills the cache and sets lastUpdate, which the asserts compare
		// against after the sync of poll 3.
		UpdatePollComments.synchronization(activity, "1");
		Date synced = UpdatePollComments.lastUpdate;
		List<?> comments = UpdatePollComments.commentsByPoll.get("1");

		// Poll 3 has no comments yet
		UpdatePollComments.synchronization(activity, "3");

		assertEquals(synced, UpdatePollComments.lastUpdate);
		assertEquals(null, UpdatePollComments.commentsByPoll.get("3"));
		assertEquals(comments, UpdatePollComments.commentsByPoll.get("1"));
	}
}
