/*
 * Starts MainActivity through the manifest's launcher intent and checks what it does at start:
 * applying the stored theme, asking for a missing effect, scheduling RSS notifications, showing
 * the splash, showing server alerts until acknowledged, and storing the bet offer. FirstRunTest
 * also uses the static start and dialogs helpers. Every test reads and writes the
 * CityNewsPrefsFile settings that the app's own choices are asserted in. setUp resets the static
 * theme field because static state lasts across tests in one JVM.
 */
package com.raldebex.city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.raldebex.city.constants.Constants;
import com.raldebex.city.models.RssItem;
import com.raldebex.city.service.UpdateRss;
import com.raldebex.stubs.host.CityTestRunner;
import com.raldebex.stubs.server.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(CityTestRunner.class)
public class MainActivityTest {

	private StandInServer server;
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences settings = app.getSharedPreferences("CityNewsPrefsFile", Context.MODE_PRIVATE);

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start();
		server.reset();
		// Each start is a new process: no theme chosen yet
		Constants.CURRENT_THEME = -1;
	}

	/** Started as a device starts the app: the launcher intent of the manifest. */
	static MainActivity start(Application app) {
		// setup() drives the activity through create, start, resume and visible before it is
		// returned.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	private MainActivity start() {
		return start(app);
	}

	/** The dialogs the activity shows, in the order they were shown. */
	static List<AlertDialog> dialogs(MainActivity activity) {
		// ShadowDialog records every dialog shown in the process, so only those still showing and
		// whose context wraps this activity are kept.
		List<AlertDialog> shown = new ArrayList<AlertDialog>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && ((android.content.ContextWrapper) dialog.getContext()).getBaseContext() == activity)
				shown.add((AlertDialog) dialog);
		}
		return shown;
	}

	private static String message(AlertDialog dialog) {
		// Reads the text of the dialog's standard android.R.id.message view.
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void aStoredThemeIsAppliedAndAnyOtherValueGivesTheDefault() {
		// Each case is the stored THEME, the theme expected to be applied and the expected list
		// background color; 42 is not a theme style, so it falls back to AppTheme_Default on
		// white.
		int[][] cases = { { R.style.AppTheme_Blue, R.style.AppTheme_Blue, R.color.pale_blue },
				{ R.style.AppTheme_DeepBlack, R.style.AppTheme_DeepBlack, R.color.black },
				{ 42, R.style.AppTheme_Default, R.color.white } };
		for (int[] theme : cases) {
			// Reset on each pass, as in setUp, so each start reads THEME as a fresh process would.
			Constants.CURRENT_THEME = -1;
			settings.edit().putString("LANGUAGE", "eng").putInt("THEME", theme[0]).commit();

			MainActivity activity = start();

			assertEquals(theme[1], (int) shadowOf(activity).callGetThemeResId());
			assertEquals(theme[1], Constants.CURRENT_THEME);
			ListView sections = (ListView) activity.findViewById(android.R.id.list);
			// The list's background must be a plain ColorDrawable for this cast to hold.
			assertEquals(app.getResources().getColor(theme[2]), ((ColorDrawable) sections.getBackground()).getColor());
		}
	}

	@Test
	public void anEmptyEffectAsksForOneAndStoresTheChoice() {
		// LANGUAGE is set so the language dialog of a first run does not come first, and an empty
		// EFFECT brings up the effect question.
		settings.edit().putString("LANGUAGE", "eng").putString("EFFECT", "").commit();

		MainActivity activity = start();

		AlertDialog effect = dialogs(activity).get(0);
		assertEquals(2, effect.getListView().getCount());
		// Of the two choices, entry 1 starts checked; tapping entry 0 stores "min" and restarts
		// MainActivity.
		assertEquals(1, effect.getListView().getCheckedItemPosition());
		shadowOf(effect.getListView()).performItemClick(0);
		assertEquals("min", settings.getString("EFFECT", ""));
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void rssNotificationsAreScheduledAndPostedOnlyWhenTheFirstArticleChanged() {
		settings.edit().putString("LANGUAGE", "eng").putString("NOTIFICATION_RSS", "1").commit();
		start();

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// 30 * 60 * 1000 is 1,800,000 ms, one repeat every half hour.
		assertEquals(30 * 60 * 1000, alarm.interval);
		assertEquals(AlarmRssNotification.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Seeding the cache with one old article makes the server's first article differ from the
		// cached one, so a notification is posted with its title.
		List<RssItem> old = new ArrayList<RssItem>(Arrays.asList(new RssItem("Old news", "", new Date(0), "http://www.site.example/old", "Site", null)));
		UpdateRss.setRssList(old);
		new AlarmRssNotification().onReceive(app, new Intent());
		Eventually.until(() -> shadowOf(manager).size() == 1);
		assertEquals("City win the derby 3-1",
				shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentTitle().toString());

		// After clearing, a second run finds the first article unchanged, so nothing must be
		// posted.
		manager.cancelAll();
		final Date synced = UpdateRss.lastUpdate;
		new AlarmRssNotification().onReceive(app, new Intent());
		// The wait ends once lastUpdate is no longer the same reference, showing the second sync
		// finished. The idle then runs what it posted to the main thread before the count is
		// checked.
		Eventually.until(() -> UpdateRss.lastUpdate != synced);
		shadowOf(app.getMainLooper()).idle();
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void theSplashInterstitialHidesTheActionBarUntilItIsFinished() {
		settings.edit().putString("LANGUAGE", "eng").commit();

		final MainActivity activity = start();

		final View splash = activity.findViewById(R.id.adsplash);
		// Right after start the splash is visible and the action bar is hidden.
		Eventually.until(() -> !activity.getSupportActionBar().isShowing() && splash.getVisibility() == View.VISIBLE);
		// Advancing the main looper's clock by 3 seconds runs the delayed task that ends the
		// splash.
		shadowOf(activity.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		assertTrue(activity.getSupportActionBar().isShowing());
		assertEquals(View.GONE, splash.getVisibility());
	}

	@Test
	public void serverAlertsAreShownUntilAcknowledged() {
		settings.edit().putString("LANGUAGE", "eng").commit();

		final MainActivity activity = start();

		// Both server alerts are shown, the welcome one first.
		Eventually.until(() -> dialogs(activity).size() == 2);
		AlertDialog welcome = dialogs(activity).get(0);
		AlertDialog update = dialogs(activity).get(1);
		assertEquals("Welcome to City News! Pick your sources in the news menu.", message(welcome));
		// The welcome alert has no link and shows no negative button.
		assertEquals(View.GONE, welcome.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(activity.getMainLooper()).idle();
		// Acknowledging stores true under the alert's id, here 101, as the settings key.
		assertTrue(settings.getBoolean("101", false));
		assertFalse(welcome.isShowing());
		assertEquals("A new version of the app is out.", message(update));
		// The update alert's negative button acknowledges it under 102 and opens its link with
		// ACTION_VIEW.
		update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(activity.getMainLooper()).idle();
		assertTrue(settings.getBoolean("102", false));
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://market.example/details?id=com.raldebex.city", opened.getDataString());

		// A new start fetches the alerts again, so /secure/notification reaches two hits in all;
		// both ids are stored, so no dialog appears.
		final MainActivity again = start();
		Eventually.until(() -> server.hits("/secure/notification").size() == 2);
		shadowOf(again.getMainLooper()).idle();
		assertTrue(dialogs(again).isEmpty());
	}

	@Test
	public void alertsThatComeAfterARecreationAreShownOnlyByTheNewActivity() {
		settings.edit().putString("LANGUAGE", "eng").commit();
		// The alerts come only once the activity is recreated, as on a rotation
		List<Runnable> tasks = new ArrayList<Runnable>();
		// AsyncTask work is queued in tasks rather than run, so its results can only be delivered
		// after recreate().
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		MainActivity first = controller.get();
		MainActivity second = controller.recreate().get();

		// Iterates over a copy, since running a task may add further tasks to the list.
		for (Runnable task : new ArrayList<Runnable>(tasks))
			task.run();
		shadowOf(app.getMainLooper()).idle();
		// The first activity, already destroyed, gets no dialog, while the recreated one shows
		// both alerts.
		assertTrue(dialogs(first).isEmpty());
		assertEquals(2, dialogs(second).size());
	}

	@Test
	public void theBetOfferComesFromItemFourAndIsKeptWhenTheRequestFails() throws Exception {
		settings.edit().putString("LANGUAGE", "eng").commit();

		start();

		// The bet offer comes from /android/bouton-parier.xml, and the wait ends when linkBet is
		// no longer empty.
		Eventually.until(() -> !settings.getString("linkBet", "").equals(""));
		assertEquals("http://www.bets.example/city-tonight", settings.getString("linkBet", ""));
		assertEquals("Bet on City tonight", settings.getString("descriptionBet", ""));

		// From here on that path fails, and the earlier link and description must stay stored.
		server.fail("/android/bouton-parier.xml");
		start();
		Eventually.until(() -> server.hits("/android/bouton-parier.xml").size() == 2);
		// A failure changes no state, so there is nothing to wait for. The sleep gives the failed
		// request time to be handled before the looper is idled and the values are checked again.
		Thread.sleep(300);
		shadowOf(app.getMainLooper()).idle();
		assertEquals("http://www.bets.example/city-tonight", settings.getString("linkBet", ""));
		assertEquals("Bet on City tonight", settings.getString("descriptionBet", ""));
	}
}
