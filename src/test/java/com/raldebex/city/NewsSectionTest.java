/*
 * Walks the news section, titleId 0, end to end. The first page shows five articles, and scrolling
 * to the end loads page 2 for seven rows. A tap opens the article's link. The sources dialog
 * refuses to save with none checked and accepts a single source. After that, the next refresh and
 * the next pages hold only that source's articles.
 */
package com.raldebex.city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.raldebex.stubs.host.CityTestRunner;
import com.raldebex.stubs.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

@RunWith(CityTestRunner.class)
public class NewsSectionTest {

	@Test
	public void newsArePagedOpenTheirArticleAndFollowTheChosenSources() throws Exception {
		StandInServer server = StandInServer.start();
		ContentActivity activity = Screens.open(0);

		// The first article's timestamp ends in a plain Z, the others' in ZGMT
		final ListView news = Screens.rows(activity, 5);
		assertEquals("City win the derby 3-1", Screens.text(news, 0, R.id.row_title));
		assertEquals("Manchester Evening News · 10/12/2026 20:30", Screens.text(news, 0, R.id.row_detail));
		Screens.scrollToEnd(news);
		// Scrolling to the end loads the next page from mancity-eng-2.xml, growing the list from
		// five to seven rows.
		Screens.rows(activity, 7);
		assertEquals(1, server.hits("/selfoss/rss/mancity-eng-2.xml").size());

		// Row 1's link is opened with ACTION_VIEW.
		shadowOf(news).performItemClick(1);
		Intent article = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, article.getAction());
		assertEquals("http://www.bbc.example/eng-2", article.getDataString());

		// Sources: one at least must stay checked
		assertTrue(Screens.clickMenu(activity, R.id.menu_sources));
		ManageRssDialogFragment manage = (ManageRssDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("sources");
		ListView sources = (ListView) manage.getDialog().findViewById(R.id.list_source_rss);
		assertEquals(4, sources.getAdapter().getCount());
		// All four sources start checked, so a tap on each unchecks every one.
		for (int i = 0; i < 4; i++)
			((CheckBox) sources.getAdapter().getView(i, null, sources)).performClick();
		View save = manage.getDialog().findViewById(R.id.btn_save);
		save.performClick();
		// With nothing checked, save shows the error toast and keeps the dialog open.
		assertEquals(activity.getString(R.string.error_no_source_checked), ShadowToast.getTextOfLatestToast());
		assertTrue(manage.getDialog().isShowing());
		CheckBox bbc = (CheckBox) sources.getAdapter().getView(1, null, sources);
		assertEquals("BBC Sport", bbc.getText().toString());
		// Checking only the source at index 1 lets the save go through, and the dialog fragment is
		// removed.
		bbc.performClick();
		save.performClick();
		shadowOf(activity.getMainLooper()).idle();
		assertFalse(manage.isAdded());

		// The unchecked sites' articles are gone after the next refresh
		Screens.clickMenu(activity, R.id.menu_refresh);
		// The refresh fetches page 1 again. The wait also needs the first row to change, since the
		// hit count alone can come before the list is redrawn.
		Eventually.until(() -> server.hits("/selfoss/rss/mancity-eng-1.xml").size() == 2
				&& Screens.text(news, 0, R.id.row_title).equals("Manager praises the academy"));
		for (int i = 0; i < news.getAdapter().getCount(); i++)
			assertFalse(Screens.text(news, i, R.id.row_title).equals("City win the derby 3-1"));

		// ... and stay gone from the next pages
		Screens.scrollToEnd(news);
		// The next page loads asynchronously, so the wait checks for more than one row.
		Eventually.until(() -> news.getAdapter().getCount() > 1);
		assertEquals("Captain signs a new deal", Screens.text(news, 1, R.id.row_title));
		// Every row's detail starts with the kept source's name.
		for (int i = 0; i < news.getAdapter().getCount(); i++)
			assertTrue(Screens.text(news, i, R.id.row_detail).startsWith("BBC Sport"));
	}
}
