/*
 * Checks the video sections. titleId 10 pages videos in a ViewPager, and a tap on a page starts
 * ContentActivity on titleId 9 with that video's url. titleId 9 plays the url given in its extras,
 * hides the bars in landscape and toggles them on each tap.
 */
package com.raldebex.city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.raldebex.stubs.host.CityTestRunner;
import com.raldebex.stubs.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

@RunWith(CityTestRunner.class)
public class VideoSectionsTest {

	@Test
	public void videosArePagedAndATapOpensTheVideo() throws Exception {
		StandInServer.start();
		ContentActivity activity = Screens.open(10);

		final ViewPager pager = (ViewPager) activity.findViewById(R.id.video_pager);
		// The pager's adapter is filled from the server, so the wait ends at three pages.
		Eventually.until(() -> pager.getAdapter().getCount() == 3);
		pager.setCurrentItem(1);
		shadowOf(activity.getMainLooper()).idle();
		View page = null;
		// The pager's child order need not follow page positions, so the page is found by its
		// title text among the children the pager holds.
		for (int i = 0; i < pager.getChildCount(); i++) {
			TextView title = (TextView) pager.getChildAt(i).findViewById(R.id.video_title);
			if (title.getText().toString().equals("The manager's press conference"))
				page = pager.getChildAt(i);
		}
		page.performClick();

		Intent video = shadowOf(activity).getNextStartedActivity();
		// The started intent carries titleId 9 and the url, the same extras that open the player
		// in the next test.
		assertEquals(9, video.getIntExtra("titleId", -1));
		assertEquals("http://www.videos.example/press-conference.mp4", video.getStringExtra("url"));
	}

	@Test
	public void theVideoPlaysWithItsControllerAndFillsTheScreenInLandscape() throws Exception {
		StandInServer.start();
		ContentActivity activity = Screens.open(9, "url", "http://www.videos.example/derby-highlights.mp4", "title", "Derby highlights");

		VideoView video = (VideoView) activity.findViewById(R.id.video_view);
		assertEquals("http://www.videos.example/derby-highlights.mp4", shadowOf(video).getVideoURIString());
		// setup() has already run the player, so the VideoView is playing and
		// ContentActivity.getmMedia() is set.
		assertTrue(video.isPlaying());
		assertTrue(ContentActivity.getmMedia() != null);
		assertEquals("Derby highlights", activity.getSupportActionBar().getTitle());

		// setQualifiers changes the resources' configuration, and the activity is then told of it
		// by a direct onConfigurationChanged call.
		RuntimeEnvironment.setQualifiers("+land");
		Configuration landscape = activity.getResources().getConfiguration();
		activity.onConfigurationChanged(landscape);
		// Advancing a second of looper time lets delayed hide tasks run.
		shadowOf(activity.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertFalse(activity.getSupportActionBar().isShowing());

		// In landscape a tap shows the bars, the next one hides them again
		MotionEvent tap = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0);
		// Each tap goes straight to the activity's onTouchEvent, and a second of looper time
		// passes after it before the bars are checked.
		activity.onTouchEvent(tap);
		shadowOf(activity.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertTrue(activity.getSupportActionBar().isShowing());
		assertEquals(View.VISIBLE, ContentActivity.getmMedia().getVisibility());
		activity.onTouchEvent(tap);
		shadowOf(activity.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertFalse(activity.getSupportActionBar().isShowing());
		// Hidden controls are INVISIBLE, keeping their layout space, while the view with id 10 is
		// GONE in landscape.
		assertEquals(View.INVISIBLE, ContentActivity.getmMedia().getVisibility());
		assertEquals(View.GONE, activity.findViewById(10).getVisibility());
	}
}
