/*
 * Plays radio streams with one MediaPlayer held in static fields, together with the radio being
 * played, so they outlive this fragment instance. A tap always stops the current stream first,
 * then starts the tapped radio unless it was the one playing. play marks the radio as loading and
 * prepares asynchronously; onPrepared starts sound and marks it listening, and onError stops
 * everything and shows a message. Each change refreshes the adapter, which shows these flags.
 */
package com.raldebex.city;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.raldebex.city.adapters.RadioListAdapter;
import com.raldebex.city.models.Radio;
import com.raldebex.city.service.RadioList;

/**
 * Section 4: the club's radios. A tap plays a radio's stream (loading, then playing), a second
 * tap stops it; the radio goes on while the user reads other sections.
 */
public class FragmentRadio extends MyContentListFragment implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener
{
	private static MediaPlayer player;
	private static Radio playing;
	private RadioListAdapter adapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		if (RadioList.listRadio == null)
			RadioList.init(context);
		adapter = new RadioListAdapter(context);
		adapter.updateList(RadioList.listRadio);
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		Radio radio = (Radio) l.getItemAtPosition(position);
		// Compared before stop(), which clears playing; tapping the radio playing only stops it,
		// tapping another switches to it.
		boolean wasPlaying = radio == playing;
		stop();
		if (!wasPlaying)
			play(radio);
	}

	private void play(Radio radio)
	{
		playing = radio;
		radio.setLoading(true);
		try
		{
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setOnPreparedListener(this);
			player.setOnErrorListener(this);
			player.setDataSource(radio.getLien());
			// Returns at once; the stream starts in onPrepared, or onError reports the failure.
			player.prepareAsync();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// A failure while setting up goes through onError, so cleanup and the message match
			// playback errors.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
		adapter.notifyDataSetChanged();
	}

	private void stop()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		if (playing != null)
		{
			playing.setLoading(false);
			playing.setEnEcoute(false);
			playing = null;
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		mp.start();
		playing.setLoading(false);
		playing.setEnEcoute(true);
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		stop();
		Toast.makeText(context, R.string.error_radio, Toast.LENGTH_SHORT).show();
		// Returning true tells MediaPlayer the error is handled, so no completion callback follows
		// it.
		return true;
	}

	@Override
	public void back()
	{
		((ContentActivity) context).finishActivity();
	}
}
