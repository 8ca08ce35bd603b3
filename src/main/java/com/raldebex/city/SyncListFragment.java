package com.raldebex.city;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.AbsListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.raldebex.city.adapters.RowAdapter;
import com.raldebex.city.utils.AsyncTaskIO;
import com.raldebex.city.utils.AsyncTaskNetwork;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * A list screen: the stored list first, then the server's when
 * it is due or asked for from the refresh item, errors as toasts. Screens that page load more
 * when the list is scrolled to its end; screens that take posts open their add dialog from the
 * menu.
 */
public abstract class SyncListFragment<T> extends MyContentListFragment implements AbsListView.OnScrollListener
{
	protected RowAdapter<T> adapter;
	/**
	 * loadingMore keeps a single page request in flight; endReached stops further requests until
	 * the next synchronize.
	 */
	private boolean loadingMore = false;
	private boolean endReached = false;

	protected abstract RowAdapter<T> createAdapter();

	/** Reads the stored list into the service's cache and returns it. */
	protected abstract List<T> fromDatabase() throws Exception;

	protected abstract boolean needSynchronization();

	/** Asks the server, and returns the service's cache. */
	protected abstract List<T> synchronization() throws Exception;

	/** Appends the next page to the service's cache and returns it; null when the list has no pages. */
	protected List<T> more(int count) throws Exception
	{
		return null;
	}

	/** The dialog that adds to the list, or null when the screen has none. */
	protected SherlockDialogFragment addDialog()
	{
		return null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		adapter = createAdapter();
		setListAdapter(adapter);
		lv.setOnScrollListener(this);
		new GetDataTaskDB().execute();
		if (needSynchronization())
			synchronize();
	}

	public void synchronize()
	{
		// A fresh sync may bring pages back, so paging is allowed again.
		endReached = false;
		new GetDataTask().execute();
	}

	@Override
	public void back()
	{
		if (context instanceof ContentActivity)
			((ContentActivity) context).finishActivity();
		else if (context instanceof MainActivity)
			((MainActivity) context).finishActivity();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.menu_sync, menu);
		if (addDialog() != null)
			inflater.inflate(R.menu.menu_add, menu);
		setMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_refresh)
		{
			synchronize();
			return true;
		}
		if (item.getItemId() == R.id.menu_add)
		{
			// The add item is inflated only when addDialog() is non-null, so this is only reached
			// with a dialog to show.
			addDialog().show(getFragmentManager(), "add");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// Fires once the last row is on screen. An empty list never asks for more, so paging waits
		// for the first load.
		if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && !loadingMore && !endReached)
		{
			loadingMore = true;
			// The current row count is passed to more() as the offset of the next page.
			new GetMoreTask().execute(totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}

	protected void toast(String message)
	{
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Sends a vote or a report in the background: "" is a success, told with its message, and
	 * the list is synchronized when asked; "unknown" has opened the sign-in; anything else is
	 * the error.
	 */
	protected void send(final Callable<String> request, final int sentMessageId, final boolean resync)
	{
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params)
			{
				try
				{
					return request.call();
				}
				catch (Exception e)
				{
					return e.getMessage();
				}
			}

			@Override
			protected void onPostExecute(String error)
			{
				if (error.equals(""))
				{
					toast(context.getString(sentMessageId));
					if (resync)
						synchronize();
				}
				else if (!error.equals("unknown"))
					toast(error);
			}
		}.execute();
	}

	/**
	 * Asks whether to report a row, and sends the report when the user agrees.
	 */
	protected void confirmAbuse(final Callable<String> report)
	{
		new AlertDialog.Builder(context).setMessage(R.string.abuse_title)
				.setPositiveButton(R.string.abuse_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						// A report does not synchronize the list again.
						send(report, R.string.abuse_sent, false);
					}
				}).setNegativeButton(R.string.abuse_no, null).show();
	}

	/**
	 * The phone's device id, or null where it cannot be read.
	 */
	protected String deviceId()
	{
		try
		{
			// Any failure, including a missing service, ends in the catch and gives null.
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * The error field is set in the background and read in onPostExecute; it is checked before the
	 * list.
	 */
	private class GetDataTask extends AsyncTaskNetwork<Void, Void, List<T>>
	{
		private String error;

		@Override
		protected void onPreExecute()
		{
			setRefreshActionItemState(true);
		}

		@Override
		protected List<T> doInBackground(Void... params)
		{
			try
			{
				return synchronization();
			}
			catch (Exception e)
			{
				error = e.getMessage();
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<T> list)
		{
			// On error the rows already shown are left as they were.
			if (error != null)
				toast(error);
			else
				adapter.updateList(list);
			setRefreshActionItemState(false);
		}
	}

	private class GetDataTaskDB extends AsyncTaskIO<Void, Void, List<T>>
	{
		private String error;

		@Override
		protected List<T> doInBackground(Void... params)
		{
			try
			{
				return fromDatabase();
			}
			catch (Exception e)
			{
				error = e.getMessage();
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<T> list)
		{
			if (error != null)
				toast(error);
			else
				adapter.updateList(list);
		}
	}

	private class GetMoreTask extends AsyncTaskNetwork<Integer, Void, List<T>>
	{
		private String error;

		@Override
		protected List<T> doInBackground(Integer... count)
		{
			try
			{
				return more(count[0]);
			}
			catch (Exception e)
			{
				error = e.getMessage();
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<T> list)
		{
			loadingMore = false;
			if (error != null)
			{
				toast(error);
				// After a failed page, no more pages are asked for until the next synchronize.
				endReached = true;
			}
			else if (list == null || list.size() <= adapter.getCount())
				endReached = true;
			else
				adapter.updateList(list);
		}
	}
}
