/*
 * Builds one page view per video on demand for the ViewPager, which adds and removes pages through
 * instantiateItem and destroyItem; the page view is itself the key object, so isViewFromObject
 * compares identity.
 */
package com.raldebex.city.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.raldebex.city.ContentActivity;
import com.raldebex.city.R;
import com.raldebex.city.models.Video;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * One page per video: its picture and title; a tap plays it in section 9.
 */
public class VideoPagerAdapter extends PagerAdapter {

	private final Context context;
	private List<Video> videos = new ArrayList<Video>();

	public VideoPagerAdapter(Context context) {
		this.context = context;
	}

	public void updateList(List<Video> list) {
		// The list is copied, so later changes to the caller's list, such as the service's shared
		// one, don't reach the pages until the next call; null gives no pages.
		videos = list == null ? new ArrayList<Video>() : new ArrayList<Video>(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return videos.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final Video video = videos.get(position);
		View page = LayoutInflater.from(context).inflate(R.layout.page_video, container, false);
		((TextView) page.findViewById(R.id.video_title)).setText(video.getTitle());
		((TextView) page.findViewById(R.id.video_detail)).setText(new SimpleDateFormat("dd/MM/yyyy").format(video.getDate()));
		// Loads the picture with AQuery's memory and file caches, no target width, and the video
		// drawable as fallback.
		new AQuery(page).id(R.id.video_image).image(video.getImage(), true, true, 0, R.drawable.video);
		page.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ContentActivity.class);
				intent.putExtra("titleId", 9);
				intent.putExtra("url", video.getUrl());
				intent.putExtra("title", video.getTitle());
				context.startActivity(intent);
			}
		});
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the same view that instantiateItem added and returned as the key.
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * Pages are built again when the list changes.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
