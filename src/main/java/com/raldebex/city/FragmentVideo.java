package com.raldebex.city;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Section 9: plays the video of the "url" extra, with a media controller that ContentActivity
 * hides and shows with the bars in landscape.
 */
public class FragmentVideo extends MyContentFragment
{
	private VideoView videoView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_video, container, false);
		videoView = (VideoView) view.findViewById(R.id.video_view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		MediaController media = new MediaController(context);
		media.setAnchorView(videoView);
		videoView.setMediaController(media);
		// Handed to ContentActivity so it can hide and show the controller with the bars in
		// landscape.
		ContentActivity.setmMedia(media);
		((SherlockFragmentActivity) context).getSupportActionBar().setTitle(getArguments().getString("title"));
		videoView.setVideoURI(Uri.parse(getArguments().getString("url")));
		// VideoView holds the start until the video is prepared.
		videoView.start();
	}

	/**
	 * In portrait the bars are shown; in landscape the video has the whole screen.
	 */
	public void changeOrientation(boolean portrait)
	{
		ActionBar actionBar = ((SherlockFragmentActivity) context).getSupportActionBar();
		if (portrait)
			actionBar.show();
		else
			actionBar.hide();
	}

	@Override
	public void back()
	{
		// Stopped before finishing so playback does not go on after leaving.
		videoView.stopPlayback();
		((ContentActivity) context).finishActivity();
	}
}
