/*
 * Checks the first launch on a French phone with no stored language. Rows put in five content
 * tables beforehand are gone after start. A five-entry language dialog opens with entry 2 checked,
 * and picking entry 1 stores "esp" and relaunches MainActivity with CLEAR_TOP. On a later start,
 * cancelling the dialog stores "fra".
 */
package com.raldebex.city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import com.raldebex.city.database.DataProvider;
import com.raldebex.stubs.host.CityTestRunner;
import com.raldebex.stubs.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The first run on a French phone: no language chosen yet.
 */
@RunWith(CityTestRunner.class)
@Config(qualifiers = "fr")
public class FirstRunTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Counts the rows a content provider query returns for the table, closing the cursor before
	 * returning.
	 */
	private int stored(Uri uri) {
		Cursor cursor = app.getContentResolver().query(uri, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Test
	public void firstRunClearsStoredDataAndAsksTheLanguage() throws Exception {
		StandInServer.start();
		SharedPreferences settings = app.getSharedPreferences("CityNewsPrefsFile", Context.MODE_PRIVATE);
		Uri[] tables = { DataProvider.URI_RSS, DataProvider.URI_COMMUNITY, DataProvider.URI_POLL, DataProvider.URI_POLLCOMMENT,
				DataProvider.URI_TWITTER };
		for (Uri table : tables) {
			// A row with only _id is enough to make each table non-empty before the activity
			// starts.
			ContentValues row = new ContentValues();
			row.put("_id", 1);
			app.getContentResolver().insert(table, row);
		}

		MainActivity activity = MainActivityTest.start(app);

		for (Uri table : tables)
			assertEquals(table.toString(), 0, stored(table));
		// The language dialog is the first dialog this activity shows.
		AlertDialog language = MainActivityTest.dialogs(activity).get(0);
		ListView languages = language.getListView();
		assertEquals(5, languages.getCount());
		assertEquals(2, languages.getCheckedItemPosition());
		shadowOf(languages).performItemClick(1);
		assertEquals("esp", settings.getString("LANGUAGE", ""));
		Intent relaunch = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
		assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		// Cancelled: the phone's language is kept
		settings.edit().remove("LANGUAGE").commit();
		// With LANGUAGE removed just above, this start is again treated as a first run and shows
		// the dialog.
		MainActivity again = MainActivityTest.start(app);
		MainActivityTest.dialogs(again).get(0).cancel();
		// Idling runs the cancel handling, which stores the language of the phone's locale.
		shadowOf(again.getMainLooper()).idle();
		assertEquals("fra", settings.getString("LANGUAGE", ""));
	}
}
