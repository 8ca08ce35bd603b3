/*
 * Drives UpdateCommunity end to end against StandInServer on a Robolectric activity. The first
 * getList runs a synchronization that yields ten messages, newest first. moreCommunity pages on
 * from offset 10. Posting is refused until Accounts.signIn sets a session cookie, and a posted
 * message heads listCommunity after the next synchronization. The steps share the static
 * listCommunity and the server's recorded hits, so their order matters.
 */
package com.raldebex.city.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.raldebex.city.Accounts;
import com.raldebex.city.AccountsActivity;
import com.raldebex.stubs.host.CityTestRunner;
import com.raldebex.city.R;
import com.raldebex.city.models.Community;
import com.raldebex.city.utils.Util;
import com.raldebex.stubs.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.List;

@RunWith(CityTestRunner.class)
public class UpdateCommunityTest {

	@Test
	public void messagesAreListedPagedPostedAfterSignInAndReported() throws Exception {
		StandInServer server = StandInServer.start();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// Nothing stored yet: the list comes from the first synchronization
		assertTrue(UpdateCommunity.needSynchronization(activity));
		List<Community> messages = UpdateCommunity.getList(activity);
		assertEquals(10, messages.size());
		assertEquals("What a finish last night!", messages.get(0).getMessage());
		assertEquals("bluefan", messages.get(0).getUser());
		assertEquals("http://www.club-news.example/story1", messages.get(0).getLink());
		assertEquals("That free kick & the celebration!", messages.get(7).getMessage());
		assertTrue(messages.get(0).getDate().after(messages.get(1).getDate()));
		// Paging with offset 10 grows the list from 10 to 12, and the second recorded getCommunity
		// request carries min=10.
		UpdateCommunity.moreCommunity(activity, 10);
		assertEquals(12, UpdateCommunity.listCommunity.size());
		assertEquals("10", server.hits("/secure/getCommunity").get(1).params.get("min"));

		// Not signed in: the sign-in screen opens
		assertEquals("unknown", UpdateCommunity.addCommunity(activity, "Come on City", "", null));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(AccountsActivity.class.getName(), next.getComponent().getClassName());
		Accounts.signIn("fan@gmail.com");
		assertTrue(Util.getCookie(activity).startsWith("session="));

		assertEquals("", UpdateCommunity.addCommunity(activity, "Come on City", "http://www.club-news.example/go", null));
		// Index 1 because the signed-out attempt above was recorded first; the signed post must
		// send the stored session cookie.
		assertEquals(Util.getCookie(activity), server.hits("/secure/addCommunity").get(1).cookie);
		UpdateCommunity.synchronization(activity);
		Community posted = UpdateCommunity.listCommunity.get(0);
		assertEquals("Come on City", posted.getMessage());
		assertEquals("fan", posted.getUser());
		assertEquals("http://www.club-news.example/go", posted.getLink());

		// With this fourth argument the post is refused, and the error_banish text comes back
		// instead of an empty string.
		assertEquals(activity.getString(R.string.error_banish),
				UpdateCommunity.addCommunity(activity, "Spam", "", "358240051111110"));
		assertEquals("", UpdateCommunity.addAbuse(activity, posted.getId(), "device-1"));
		assertEquals(posted.getId(), server.abuses().get(0).get("messageId"));
	}
}
