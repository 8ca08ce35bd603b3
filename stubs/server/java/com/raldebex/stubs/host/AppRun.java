/*
 * The host's part: starts the app under Robolectric as a device starts it, for a person to look
 * at; not part of the product, and not a test (README: "Run the app"). The stand-in server, then
 * the Application, then the launcher activity through onResume; the network and the clock run
 * for a while, then the texts and dialogs on screen are printed and the window is saved as a PNG.
 *
 * Options (-D...): run.language, run.theme (a style name: Default, DeepBlack, PureWhite, Blue,
 * Green, Red, RedBlue, WhiteBlue), run.effect, run.notification (stored as the preferences
 * LANGUAGE, THEME, EFFECT, NOTIFICATION_RSS), run.section (a titleId, opened in ContentActivity;
 * 8 also takes run.pollId, 9 run.url), run.seconds, run.png.
 */
package com.raldebex.stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.raldebex.city.R;
import com.raldebex.stubs.server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(CityTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

	@Test
	public void run() throws Exception {
		StandInServer.start();
		// A device plays any stream it is given
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences.Editor settings = app.getSharedPreferences("CityNewsPrefsFile", Context.MODE_PRIVATE).edit();
		put(settings, "LANGUAGE", System.getProperty("run.language"));
		put(settings, "EFFECT", System.getProperty("run.effect"));
		put(settings, "NOTIFICATION_RSS", System.getProperty("run.notification"));
		String theme = System.getProperty("run.theme");
		if (theme != null)
			settings.putInt("THEME", R.style.class.getField("AppTheme_" + theme).getInt(null));
		settings.commit();

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		String section = System.getProperty("run.section");
		if (section != null) {
			pass(2);
			Intent open = new Intent(activity, Class.forName("com.raldebex.city.ContentActivity"));
			open.putExtra("titleId", Integer.parseInt(section));
			open.putExtra("pollId", System.getProperty("run.pollId", "1"));
			open.putExtra("url", System.getProperty("run.url", "http://www.videos.example/derby-highlights.mp4"));
			open.putExtra("title", "Video");
			activity = Robolectric.buildActivity(Class.forName("com.raldebex.city.ContentActivity").asSubclass(Activity.class), open)
					.setup().get();
		}
		pass(Integer.parseInt(System.getProperty("run.seconds", "6")));

		System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
		print(activity.getWindow().getDecorView(), "  ");
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && owner(dialog) == activity) {
				System.out.println("== dialog");
				print(dialog.getWindow().getDecorView(), "  ");
			}
		}
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
		File png = new File(System.getProperty("run.png", "target/run/screen.png"));
		save(activity.getWindow().getDecorView(), png);
		System.out.println("== window saved in " + png.getAbsolutePath());
	}

	private static Context owner(Dialog dialog) {
		Context context = dialog.getContext();
		while (context instanceof ContextWrapper && !(context instanceof Activity))
			context = ((ContextWrapper) context).getBaseContext();
		return context;
	}

	private static void put(SharedPreferences.Editor settings, String key, String value) {
		if (value != null)
			settings.putString(key, value);
	}

	/** Lets the network work and the clock run, as on a device. */
	private static void pass(int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof Button)
			System.out.println(indent + "[" + ((Button) view).getText() + "]");
		else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + ((TextView) view).getText());
		if (view instanceof ListView)
			indent += "| ";
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
		}
	}

	private static void save(View window, File png) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
