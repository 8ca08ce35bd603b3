/*
 * Base class for content fragments. Once its activity is created, it registers itself as the
 * active fragment with its host, either MainActivity or ContentActivity. That removes any tracked
 * list fragment and lets the host send back presses to back(). setRefreshActionItemState drives
 * the host's spinner and hides the refresh menu item while a refresh runs.
 */
package com.raldebex.city;

import android.content.Context;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public abstract class MyContentFragment extends SherlockFragment {
	protected Context context;
	protected Menu mOptionsMenu;

	@Override
	public void onResume() {
		super.onResume();
	}

	public void onPause() {
		super.onPause();
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.context = getActivity();

		if (getActivity() instanceof MainActivity) {
			// Registration goes through the host's static instance, so it reaches the most
			// recently created activity of that type.
			MainActivity.getInstance().setActiveFragment(this);
		} else if (getActivity() instanceof ContentActivity) {
			ContentActivity.getInstance().setActiveFragment(this);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Called by the host's onBackPressed while this fragment is the one tracked.
	 */
	public abstract void back();

	public void setMenu(Menu menu) {
		mOptionsMenu = menu;
	}

	/**
	 * The spinner is driven through the context saved in onActivityCreated, so calls made before
	 * that only affect the menu item.
	 */
	public void setRefreshActionItemState(Boolean refreshing) {
		if (context instanceof ContentActivity) {
			((ContentActivity) context).setProgressBar(refreshing);
		} else if (context instanceof MainActivity) {
			((MainActivity) context).setProgressBar(refreshing);
		}
		// Without a menu passed to setMenu, only the spinner changes.
		if (mOptionsMenu != null) {
			// On retrouve l'item de refresh pour le cacher ou le montrer
			MenuItem refreshItem = mOptionsMenu
					.findItem(R.id.menu_refresh);
			if (refreshItem != null) {
				refreshItem.setVisible((refreshing == true) ? false : true);
			}
		}
	}
}
