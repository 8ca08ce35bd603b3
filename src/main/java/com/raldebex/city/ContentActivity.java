/*
 * Hosts one content screen chosen by the launching intent: onCreate maps a numeric title id to a
 * list fragment or a content fragment and adds it to the container. It then adds an ad view pinned
 * to the bottom-right corner and places the fragment layout above it. At most one tracked fragment
 * (list or content) is kept at a time, and up and back presses are routed to its back() method. A
 * static instance, preferences handle and media controller let other classes reach the current
 * screen, and in landscape video a touch toggles the action bar, the controller and the ad.
 */
package com.raldebex.city;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.raldebex.city.constants.Constants;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.analytics.tracking.android.EasyTracker;
import com.cyvivik.feedget.adsmanager.KTAdsLayout;

public class ContentActivity extends SherlockFragmentActivity implements AdListener
{
	/**
	 * Shared through static access and reassigned from the same preferences file on every
	 * onCreate, so it stays null until the first activity is created.
	 */
	public static SharedPreferences settings;
	private int titleId;
	/**
	 * Set to the newest activity in onCreate and never cleared, so getInstance returns null before
	 * the first onCreate and afterwards whichever instance was created last.
	 */
	private static ContentActivity instance;
	/**
	 * Static so the video screen can register its controller through setmMedia; onTouchEvent shows
	 * or hides it and skips it while it is null.
	 */
	private static MediaController mMedia;
	private MyContentListFragment listFragment;
	protected KTAdsLayout mAdsLayout;
	private MyContentFragment fragment;
	public static ContentActivity getInstance()
	{
		if (instance != null)
		{
			return instance;
		}
		return null;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Tracking starts here and the matching stop is in onStop, so each visible period is
		// counted once.
		EasyTracker.getInstance().activityStart(this);
		((ApplicationController) getApplication()).getMediaMetrieTracker().addActivityTrack();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
		((ApplicationController) getApplication()).getMediaMetrieTracker().deleteActivityTrack();
	}
	public MyContentListFragment getListFragment()
	{
		return listFragment;
	}
	public MyContentFragment getFragment()
	{
		return fragment;
	}
	/**
	 * Recording a list fragment drops the content fragment, and the overload below does the
	 * reverse, so at most one of the two fields is set and onBackPressed has a single target.
	 */
	public void setActiveFragment(MyContentListFragment frag)
	{
		this.listFragment = frag;
		removeActiveFragment();
	}
	public void setActiveFragment(MyContentFragment frag)
	{
		this.fragment = frag;
		removeActiveListFragment();
	}
	public void removeActiveListFragment()
	{
		if (listFragment != null)
		{
			// Each removal commits its own transaction and clears the field, so a second call does
			// nothing.
			getSupportFragmentManager().beginTransaction().remove(listFragment).commit();
			listFragment = null;
		}
	}
	public void removeActiveFragment()
	{
		if (fragment != null)
		{
			getSupportFragmentManager().beginTransaction().remove(fragment).commit();
			fragment = null;
		}
	}
	@Override
	public void onResume()
	{
		super.onResume();
		if(mAdsLayout != null)
			mAdsLayout.onResume();
	}
	@Override
	public void onPause()
	{
		super.onPause();
		if(mAdsLayout != null)
			mAdsLayout.onPause();
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if(mAdsLayout != null)
			mAdsLayout.onDestroy();
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		instance = this;
		// The window feature and the theme must be set before setContentView, or the progress
		// indicator and the style would not apply to the inflated layout.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		settings = getSharedPreferences("CityNewsPrefsFile", Context.MODE_PRIVATE);
		// A CURRENT_THEME of -1 means no theme is held in memory, so the one saved under THEME is
		// used, falling back to AppTheme_Default.
		if (Constants.CURRENT_THEME != -1)
		{
			setTheme(Constants.CURRENT_THEME);
		}
		else
		{
			setTheme(settings.getInt("THEME", R.style.AppTheme_Default));
		}
		setContentView(R.layout.content_activity);
		setProgressBar(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The RADIO action opens the radio list (id 4) without reading extras; every other launch
		// reads titleId from the extras.
		if(getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals("RADIO")){
			titleId = 4;
		}else{
			titleId = getIntent().getExtras().getInt("titleId");
		}
		// On recreation the fragment manager restores the earlier fragment by itself, so adding
		// only when savedInstanceState is null avoids a duplicate.
		if (findViewById(R.id.fragment_container) != null && savedInstanceState == null)
		{
			MyContentListFragment newListFragment = null;
			MyContentFragment fragmentContent = null;

			// Ids 0–8 choose a list fragment and 9–11 a content fragment; any other id, such as 2
			// or 3, falls back to the RSS list. Exactly one of the two locals ends up non-null,
			// which the else branch below relies on.
			switch (titleId)
			{
			case 0:
				newListFragment = new FragmentRss();
				break;
			case 1:
				newListFragment = new FragmentTable();
				break;
			case 4:
				newListFragment = new FragmentRadio();
				break;
			case 5:
				newListFragment = new FragmentTwitter();
				break;
			case 6:
				newListFragment = new FragmentCommunity();
				break;
			case 7:
				newListFragment = new FragmentPolls();
				break;
			case 8:
				newListFragment = new FragmentPollComments();
				break;
			case 9:
				fragmentContent = new FragmentVideo();
				break;
			case 10:
				fragmentContent = new FragmentVideoPager();
				break;
			case 11:
				fragmentContent = new FragmentCalendar();
				break;
			default:
				newListFragment = new FragmentRss();
				break;
			}
			if (newListFragment != null)
			{
				// The launching extras, titleId included, become the fragment's arguments.
				newListFragment.setArguments(getIntent().getExtras());
				getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, newListFragment).commit();
			}
			else
			{
				fragmentContent.setArguments(getIntent().getExtras());
				getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragmentContent).commit();
			}
		}

		mAdsLayout = new KTAdsLayout(this);

		DisplayMetrics displayMetrics;
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int width = displayMetrics.widthPixels;
		float d = width;
		// The height keeps a 50:320 banner ratio to the screen width; for example, a 720 px wide
		// screen gives 720 * 50 / 320 = 112.5, truncated to 112 px.
		int height = (int) (d * 50 / 320);
		mAdsLayout.setMaxHeight(height);
		mAdsLayout.setMaxWidth(width);
		mAdsLayout.setSection(2);
		mAdsLayout.setSubSection(1);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.content_layout);

		RelativeLayout.LayoutParams adsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		adsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adsParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mAdsLayout.setLayoutParams(adsParams);
		mAdsLayout.setBackgroundColor(Color.BLACK);
		// Id 10 is the value that frag_layout's ABOVE rule refers to below; both must change
		// together or the content would overlap the ad.
		mAdsLayout.setId(10);
		layout.addView(mAdsLayout);
		
		RelativeLayout frag_layout = (RelativeLayout) findViewById(R.id.frag_layout);
		RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		listParams.addRule(RelativeLayout.ABOVE, 10);
		frag_layout.setLayoutParams(listParams);
	}

	/**
	 * Sets both the platform and the ActionBarSherlock indeterminate progress, so the spinner
	 * shows whichever action bar implementation is in use.
	 */
	public void setProgressBar(Boolean refresh)
	{
		setProgressBarIndeterminateVisibility(refresh);
		setSupportProgressBarIndeterminateVisibility(refresh);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	public void finishActivity()
	{
		finish();
		// The slide animation is set right after finish so that it applies to this activity's
		// exit.
		overridePendingTransition(R.anim.left_to_right_in, R.anim.left_to_right_out);
	}

	/**
	 * None of the ad callbacks does anything.
	 */
	@Override
	public void onDismissScreen(Ad arg0) {}
	
	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {}

	@Override
	public void onLeaveApplication(Ad arg0) {}

	@Override
	public void onPresentScreen(Ad arg0) {}

	@Override
	public void onReceiveAd(Ad arg0) {}
	
	public static MediaController getmMedia() {
		return mMedia;
	}

	public static void setmMedia(MediaController mMedia) {
		ContentActivity.mMedia = mMedia;
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) {

	     final int action = ev.getAction();
	     switch (action) {
	         // in landscape video, a touch toggles the action bar and overlays
	         case MotionEvent.ACTION_DOWN:
	        	// Only the video screen (titleId 9) reacts; on other screens the touch is simply
	        	// consumed.
	        	if(titleId == 9)
	        	{
	        		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			        {
	        			if(getSupportActionBar().isShowing())
	 	 	        	{
	 	 	        		getSupportActionBar().hide();

			            	if(mMedia != null)
		            			mMedia.setVisibility(View.INVISIBLE);
	 	 	        		if(mAdsLayout != null)
	 	 	        			mAdsLayout.setVisibility(View.GONE);
	 	 	        	}
	 	 	        	else
	 	 	        	{
	 	 	        		getSupportActionBar().show();
	 	 	        		if(mMedia != null)
	 	 	        			mMedia.setVisibility(View.VISIBLE);
	 	 	        		if(mAdsLayout != null)
	 	 	        			mAdsLayout.setVisibility(View.VISIBLE);
	 	 	        	}
			        }
	        		else
	        		{
	        			// In portrait the bar is only ever restored, so a bar hidden in landscape
	        			// comes back on the first touch after rotating.
	        			if(!getSupportActionBar().isShowing())
	 	 	        	{
	        				getSupportActionBar().show();
	 	 	        	}
	        		}
	        	}
	        	 break;
	     }
	     // Every touch that reaches the activity is reported as handled.
	     return true;
	 }
	
	 @Override
	    public boolean onOptionsItemSelected(final MenuItem item)
	    {
		boolean ret = false;
	        switch (item.getItemId())
	        {
	            // Up calls back() on whichever fragment is tracked and always consumes the item.
	            case android.R.id.home:
	            	if(listFragment != null)
	            		listFragment.back();
	            	if(fragment != null)
	            		fragment.back();
	            	ret = true;
	                break;
                default:
                	ret = super.onOptionsItemSelected(item);
                	break;
	        }
            return ret;
	    }
	
	@Override
	public void onBackPressed() {
		// The list fragment takes priority, and the default back handling runs only when neither
		// fragment is tracked.
		if(listFragment != null)
    		listFragment.back();
		else if(fragment != null)
			fragment.back();
		else
			super.onBackPressed();		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);
	    // Any orientation other than portrait, landscape included, is passed as false, and only a
	    // FragmentVideo is told about it.
	    boolean portrait = (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
	    if(fragment != null && fragment instanceof FragmentVideo)	
	    {
	    	((FragmentVideo)fragment).changeOrientation(portrait);
	    }
	}
}
