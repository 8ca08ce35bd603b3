/*
 * Shows a non-cancelable dialog that lists the RSS sources with an adapter. Before the list is
 * built, each source's active flag is loaded from preferences keyed by its site. The save button
 * accepts only when at least one source in UpdateRss.listRssSource is active. On save it resets
 * UpdateRss.lastUpdate when a list fragment has been registered through setFragment, then
 * dismisses.
 */
package com.raldebex.city;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.raldebex.city.adapters.SourceListAdapter;
import com.raldebex.city.models.Source;
import com.raldebex.city.service.UpdateRss;

public class ManageRssDialogFragment extends SherlockDialogFragment implements
		DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {

	/**
	 * Reassigned on every onCreateView; it opens the same preference file as MainActivity.
	 */
	public static SharedPreferences settings;

	private ListView list;

	/**
	 * Static, so it outlives this dialog; it only decides whether save resets
	 * UpdateRss.lastUpdate.
	 */
	private static MyContentListFragment fragment;

	private Button save;

	/**
	 * Holds this instance so the anonymous click listener can dismiss it.
	 */
	private ManageRssDialogFragment dialog;

	public static ManageRssDialogFragment newInstance() {
		return new ManageRssDialogFragment();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		dialog = this;

		getDialog().setTitle(R.string.manage_rss_title);

		// The dialog can't be cancelled, so closing it goes through the save check below.
		setCancelable(false);

		View view = inflater.inflate(R.layout.manage_rss, container, false);

		settings = getActivity().getSharedPreferences(
				"CityNewsPrefsFile",
				Context.MODE_PRIVATE);

		if (UpdateRss.listRssSource != null) {
			for (Source source : UpdateRss.listRssSource) {
				// A site with no stored value counts as active, because the default is "1" and
				// only "1" means on.
				source.setActive(settings.getString(source.getSite(), "1")
						.equals("1"));
			}
		}

		list = (ListView) view.findViewById(R.id.list_source_rss);

		list.setAdapter(new SourceListAdapter(getActivity()));

		save = (Button) view.findViewById(R.id.btn_save);

		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Boolean canSave = true;
				Boolean oneSourceChecked = false;

				if (UpdateRss.listRssSource != null) {
					// The check reads the in-memory flags on the shared source list, not the
					// stored preferences.
					for (Source source : UpdateRss.listRssSource) {
						if (source.isActive()) {
							oneSourceChecked = true;
						}
					}
				}

				// With no active source the dialog stays open and a toast explains why.
				if (!oneSourceChecked) {
					canSave = false;
					Toast.makeText(getActivity(),
							R.string.error_no_source_checked, Toast.LENGTH_SHORT).show();
				}

				if (canSave) {
					save.setEnabled(false);

					// With no list fragment registered, the cached update time is left as it is.
					if (fragment != null) {
						UpdateRss.lastUpdate = null;
					}

					save.setEnabled(true);
					dialog.dismiss();
				}
			}
		});

		return view;
	}

	public static MyContentListFragment getFragment() {
		return fragment;
	}

	public static void setFragment(MyContentListFragment fragment) {
		ManageRssDialogFragment.fragment = fragment;
	}

}
