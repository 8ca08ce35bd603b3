/*
 * Base class for list fragments. It registers itself with the host activity as the active list
 * fragment and styles its ListView from the current theme. The theme supplies a background
 * attribute and three divider colours, which are blended left to right into a one-pixel gradient
 * divider. setRefreshActionItemState shows the host's spinner, hides the refresh menu item while
 * refreshing and records the state in isSynchronizing.
 */
package com.raldebex.city;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public abstract class MyContentListFragment extends SherlockListFragment {
	protected Context context;
	protected Menu mOptionsMenu;
	/**
	 * Updated only in setRefreshActionItemState and only after setMenu has been called, so without
	 * a menu it stays false.
	 */
	protected boolean isSynchronizing = false;
	protected ListView lv;

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.context = getActivity();

		// Registering with the host makes it drop any tracked content fragment and send back
		// presses here.
		if (getActivity() instanceof MainActivity) {
			MainActivity.getInstance().setActiveFragment(this);
		} else if (getActivity() instanceof ContentActivity) {
			ContentActivity.getInstance().setActiveFragment(this);
		}

		Resources res = getResources();

		lv = getListView();
		
		// The background colour comes from the listBackground attribute of whichever theme
		// MainActivity applied, so each of its themes can give its own colour.
		TypedValue tv = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.listBackground, tv,
				true);
		lv.setBackgroundColor(res.getColor(tv.resourceId));
		
		
		// set list item divider
		TypedValue tvLeft= new TypedValue();
		context.getTheme().resolveAttribute(R.attr.listDividerLeft, tvLeft,
				true);
		TypedValue tvCenter= new TypedValue();
		context.getTheme().resolveAttribute(R.attr.listDividerCenter, tvCenter,
				true);
		TypedValue tvRight= new TypedValue();
		context.getTheme().resolveAttribute(R.attr.listDividerRight, tvRight,
				true);
		int[] colors = { res.getColor(tvLeft.resourceId), res.getColor(tvCenter.resourceId),
				res.getColor(tvRight.resourceId) };
		// Three theme colours form a horizontal gradient, left to centre to right, used as the row
		// divider.
		lv.setDivider(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors));
		lv.setDividerHeight(1);
		
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// A transparent cache hint keeps the themed background visible during scrolling instead of
		// a solid fill.
		lv.setCacheColorHint(Color.TRANSPARENT);
		
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Called by the host's onBackPressed while this list fragment is the one tracked.
	 */
	public abstract void back();

	public void setMenu(Menu menu) {
		mOptionsMenu = menu;
	}

	public void setRefreshActionItemState(Boolean refreshing) {
		if (context instanceof ContentActivity) {
			((ContentActivity) context).setProgressBar(refreshing);
		} else if (context instanceof MainActivity) {
			((MainActivity) context).setProgressBar(refreshing);
		}
		// On retrouve l'item de refresh pour le cacher ou le montrer
		if (mOptionsMenu != null) {
			MenuItem refreshItem = mOptionsMenu.findItem(R.id.menu_refresh);
			if (refreshItem != null) {
				refreshItem.setVisible((refreshing == true) ? false : true);
			}
			// The flag is set inside the menu check, so with no menu it keeps its last value.
			isSynchronizing = refreshing;
		}
	}
}
