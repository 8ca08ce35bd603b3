package com.raldebex.city;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.raldebex.city.adapters.CommunityListAdapter;
import com.raldebex.city.adapters.RowAdapter;
import com.raldebex.city.models.Community;
import com.raldebex.city.service.UpdateCommunity;

import java.util.List;

/**
 * Section 6: the community's messages; more at the end of the list, a message is added from the
 * menu and reported with a long press.
 */
public class FragmentCommunity extends SyncListFragment<Community>
{
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				final Community message = (Community) parent.getItemAtPosition(position);
				confirmAbuse(context, new Runnable() {
					public void run()
					{
						new Report().execute(message.getId());
					}
				});
				return true;
			}
		});
	}

	@Override
	protected RowAdapter<Community> createAdapter()
	{
		return new CommunityListAdapter(context);
	}

	@Override
	protected List<Community> fromDatabase() throws Exception
	{
		return UpdateCommunity.getList(context);
	}

	@Override
	protected boolean needSynchronization()
	{
		return UpdateCommunity.needSynchronization(context);
	}

	@Override
	protected List<Community> synchronization() throws Exception
	{
		UpdateCommunity.synchronization(context);
		return UpdateCommunity.listCommunity;
	}

	@Override
	protected List<Community> more(int count) throws Exception
	{
		UpdateCommunity.moreCommunity(context, count);
		return UpdateCommunity.listCommunity;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_add, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_add)
		{
			AddCommunityDialogFragment.setFragment(this);
			AddCommunityDialogFragment.newInstance().show(getFragmentManager(), "add");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Asks whether to report a message, and runs the report when the user agrees.
	 */
	static void confirmAbuse(Context context, final Runnable report)
	{
		new AlertDialog.Builder(context).setMessage(R.string.abuse_title)
				.setPositiveButton(R.string.abuse_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						report.run();
					}
				}).setNegativeButton(R.string.abuse_no, null).show();
	}

	/**
	 * The phone's device id, or null where it cannot be read.
	 */
	static String deviceId(Context context)
	{
		try
		{
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private class Report extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... id)
		{
			return UpdateCommunity.addAbuse(context, id[0], deviceId(context));
		}

		@Override
		protected void onPostExecute(String error)
		{
			if (error.equals(""))
				toast(context.getString(R.string.abuse_sent));
			else if (!error.equals("unknown"))
				toast(error);
		}
	}
}
