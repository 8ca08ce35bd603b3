/*
 * Shows the videos as swipeable pages. onActivityCreated gives the pager an empty
 * VideoPagerAdapter, starts a read of the stored videos and, when UpdateVideo.needSynchronization
 * says one is due, a server synchronization; the refresh menu item starts that synchronization
 * again. Both background tasks turn a failure into a toast and then hand UpdateVideo.listVideo,
 * the static list the service fills, to the adapter, so after each task the pages show that shared
 * list. setRefreshActionItemState is true from the network task's start until its end.
 */
package com.raldebex.city;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.raldebex.city.adapters.VideoPagerAdapter;
import com.raldebex.city.service.UpdateVideo;
import com.raldebex.city.utils.AsyncTaskIO;
import com.raldebex.city.utils.AsyncTaskNetwork;

/**
 * Section 10: one page per video, the stored ones first, then the server's; a tap on a page
 * plays its video in section 9.
 */
public class FragmentVideoPager extends MyContentFragment
{
	private ViewPager pager;
	private VideoPagerAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_video_pager, container, false);
		pager = (ViewPager) view.findViewById(R.id.video_pager);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Without this the menu_sync refresh item is not inflated, since onCreateOptionsMenu is
		// called only for fragments that declare a menu.
		setHasOptionsMenu(true);
		adapter = new VideoPagerAdapter(context);
		pager.setAdapter(adapter);
		new GetDataTaskVideoDB().execute();
		if (UpdateVideo.needSynchronization(context))
			new GetDataTaskVideo().execute();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.menu_sync, menu);
		setMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_refresh)
		{
			new GetDataTaskVideo().execute();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void back()
	{
		((ContentActivity) context).finishActivity();
	}

	private class GetDataTaskVideo extends AsyncTaskNetwork<Void, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
			setRefreshActionItemState(true);
		}

		@Override
		protected String doInBackground(Void... params)
		{
			try
			{
				UpdateVideo.synchronization(context);
			}
			catch (Exception e)
			{
				// The exception's message becomes the toast text; a null message is treated as
				// success and shows nothing.
				return e.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String error)
		{
			if (error != null)
				Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
			adapter.updateList(UpdateVideo.listVideo);
			setRefreshActionItemState(false);
		}
	}

	private class GetDataTaskVideoDB extends AsyncTaskIO<Void, Void, String>
	{
		@Override
		protected String doInBackground(Void... params)
		{
			try
			{
				UpdateVideo.getList(context);
			}
			catch (Exception e)
			{
				return e.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String error)
		{
			if (error != null)
				Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
			adapter.updateList(UpdateVideo.listVideo);
		}
	}
}
