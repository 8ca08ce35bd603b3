package com.raldebex.city;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/**
 * Opens the sections as the app does and works them as a user does.
 */
public final class Screens {

	/** ContentActivity on a section, with the extras given as key, value, key, value... */
	public static ContentActivity open(int titleId, String... extras) {
		// Extras go in as pairs, so an odd count throws at extras[i + 1].
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class).putExtra("titleId", titleId);
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		return Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
	}

	/** The options menu, as the window builds it, then a tap on one of its items. */
	public static boolean clickMenu(Activity activity, int id) {
		RoboMenu menu = new RoboMenu(activity);
		// The menu is created and then prepared, as the window does, so items changed in onPrepare
		// look as a user sees them.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		boolean handled = activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		// Runs the work the item posted before the caller checks its effect.
		shadowOf(activity.getMainLooper()).idle();
		return handled;
	}

	public static ListView list(ContentActivity activity) {
		return activity.getListFragment().getListView();
	}

	/** The list of the section once it shows this many rows. */
	public static ListView rows(final ContentActivity activity, final int count) {
		// The fragment and its adapter may not exist yet, so each is checked before the count. The
		// wait ends only at exactly count rows.
		Eventually.until(() -> activity.getListFragment() != null && activity.getListFragment().getListAdapter() != null
				&& activity.getListFragment().getListAdapter().getCount() == count);
		return list(activity);
	}

	/** The text of a view of a row of the list, as the adapter draws it. */
	public static String text(ListView list, int position, int id) {
		// Draws a new row with no convertView, so the text is what the adapter gives for that
		// position even when it is off screen.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Scrolls the list to its end. */
	public static void scrollToEnd(ListView list) {
		int count = list.getAdapter().getCount();
		// Reports first visible 0 and a visible count equal to the total, which means the last row
		// is on screen.
		shadowOf(list).getOnScrollListener().onScroll(list, 0, count, count);
	}

	/** A long press on a row. */
	public static void longPress(ListView list, int position) {
		// No row view is passed, and the id is given as the position.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
	}
}
