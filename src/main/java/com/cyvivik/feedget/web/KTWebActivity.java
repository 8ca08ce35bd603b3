/*
 * Shows a URL in a WebView inside a vertical layout built in code, with an optional top bar that
 * holds a title and Previous, Next and Refresh/Stop buttons, all configured from Intent extras.
 * onCreate reads the extras, builds the views and loads DESTINATION_URL. From then on the inner
 * WebViewClient drives shared state. mIsLoading switches the refresh button between Stop and
 * Refresh, and each finished page updates back/forward enablement, sets mPreventLoad and notifies
 * the listener. A load error shows a toast and finishes the activity, and onDestroy reports the
 * close and then detaches and destroys the WebView.
 */
package com.cyvivik.feedget.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvivik.feedget.KTIComponentInfos;

public class KTWebActivity extends Activity
		implements
			View.OnClickListener,
			KTIComponentInfos {

	/**
	 * Intent extra keys read in onCreate. The drawable extras hold resource ids, and -1, the
	 * default when an extra is absent, means a text label is used instead.
	 */
	public static final String	DESTINATION_URL			= "destination_url";
	public static final String	IS_NAVIGATION_CTRL		= "navigation_ctrl";
	public static final String	IS_LINKS				= "links";
	public static final String	PROMPT_TITLE			= "prompt_title";
	public static final String	DRAWABLE_REFRESH_ID			= "refresh_id";
	public static final String	DRAWABLE_STOP_ID			= "stop_id";
	public static final String	DRAWABLE_PREVIOUS_ID		= "previous_id";
	public static final String	DRAWABLE_NEXT_ID			= "next_id";
	

	private static final String	TAG	= "KTWebActivity";

	/**
	 * Display density, read on the first dipToPixels call and then shared by all instances.
	 */
	private static float		sScale;

	private static boolean			mDebugMode		= false;

	private WebView				mWebView;
	private Button				mPreviousPageButton;
	private Button				mNextPageButton;
	private Button				mRefreshButton;
	private boolean				mNavigationControlEnabled;
	private boolean				mLinksEnabled;
	private String				mPromptTitle;
	private int				mRefreshDrawableId;
	private int				mPreviousDrawableId;
	private int				mNextDrawableId;
	private int				mStopDrawableId;
	
	/**
	 * Assigned only through setListener, so it stays null unless that is called before the
	 * callbacks fire.
	 */
	private KTWebActivityListener	mListener;
	private String					mURLToLoad;
	/**
	 * Becomes true after each finished page. From then on onPageStarted skips its bookkeeping
	 * unless links are enabled, and a Refresh click clears it again.
	 */
	private boolean					mPreventLoad	= false;

	// Just for the Refresh Button
	private boolean					mIsLoading		= false;


	public interface KTWebActivityListener {
		public void webActivityDidClose(KTWebActivity activity);
		public void webActivityDidNavigateToURL(KTWebActivity activity,
				String urlLoaded);
	}

	public void setListener(KTWebActivityListener listener)
	{
		this.mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent callerIntent = this.getIntent();
		if (callerIntent != null) {
			// The navigation bar and link following default to enabled when the extras are absent.
			// With no Intent at all, both stay false, so no bar is built.
			this.mNavigationControlEnabled = callerIntent.getBooleanExtra(
					IS_NAVIGATION_CTRL, true);
			this.mLinksEnabled = callerIntent.getBooleanExtra(IS_LINKS,
					true);
			this.mPromptTitle = callerIntent.getStringExtra(PROMPT_TITLE);
			this.mRefreshDrawableId = callerIntent.getIntExtra(DRAWABLE_REFRESH_ID, -1);
			this.mStopDrawableId = callerIntent.getIntExtra(DRAWABLE_STOP_ID, -1);
			this.mPreviousDrawableId = callerIntent.getIntExtra(DRAWABLE_PREVIOUS_ID, -1);
			this.mNextDrawableId = callerIntent.getIntExtra(DRAWABLE_NEXT_ID, -1);
		}

		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);

		if (this.mNavigationControlEnabled) {
			if (mDebugMode)
				Log.d(TAG, "Displaying Navigation Controls");
			LinearLayout navigationContainer = new LinearLayout(this);
			navigationContainer.setOrientation(LinearLayout.HORIZONTAL);
			navigationContainer.setBackgroundColor(Color.GRAY);
			// The 40dp bar height is reused below as the width of each square button.
			int height = dipToPixels(this, 40);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, height);
			navigationContainer.setLayoutParams(lp);
			ll.addView(navigationContainer);

			lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
			// Weight 1 with zero width lets the title, or the empty spring view, take all the
			// width left after the fixed-size buttons, which pushes the buttons to the right.
			lp.weight = 1;
			if (this.mPromptTitle != null) {
				TextView titlePrompt = new TextView(this);
				titlePrompt.setText(this.mPromptTitle);
				titlePrompt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				titlePrompt.setTextColor(Color.WHITE);
				titlePrompt.setEllipsize(TextUtils.TruncateAt.END);
				titlePrompt.setSingleLine();
				int paddingVertical = dipToPixels(this, 3);
				int paddingHorizontal = dipToPixels(this, 10);
				titlePrompt.setPadding(paddingHorizontal, paddingVertical,
						paddingHorizontal, paddingVertical);
				titlePrompt.setGravity(Gravity.CENTER_VERTICAL);
				titlePrompt.setLayoutParams(lp);
				navigationContainer.addView(titlePrompt);
			}
			else {
				View spring = new View(this);
				spring.setLayoutParams(lp);
				navigationContainer.addView(spring);
			}

			View separator = new View(this);
			separator.setBackgroundColor(Color.DKGRAY);
			LinearLayout.LayoutParams lpSeparator = new LinearLayout.LayoutParams(
					dipToPixels(this, 1), ViewGroup.LayoutParams.MATCH_PARENT);
			separator.setLayoutParams(lpSeparator);
			navigationContainer.addView(separator);

			mPreviousPageButton = new Button(this);
			if (this.mPreviousDrawableId == -1) {
				mPreviousPageButton.setText("Previous");
			}
			else {
				mPreviousPageButton.setBackgroundResource(this.mPreviousDrawableId);
			}
			// Back and forward start disabled; onPageFinished enables them from the WebView
			// history.
			mPreviousPageButton.setEnabled(false);
			mPreviousPageButton.setOnClickListener(this);
			LinearLayout.LayoutParams lpButton = new LinearLayout.LayoutParams(
					height, ViewGroup.LayoutParams.MATCH_PARENT);
			navigationContainer.addView(mPreviousPageButton, lpButton);


			separator = new View(this);
			separator.setBackgroundColor(Color.DKGRAY);
			separator.setLayoutParams(lpSeparator);
			navigationContainer.addView(separator);

			mNextPageButton = new Button(this);
			if (this.mNextDrawableId == -1) {
				mNextPageButton.setText("Next");
			}
			else {
				mNextPageButton.setBackgroundResource(this.mNextDrawableId);
			}
			mNextPageButton.setEnabled(false);
			mNextPageButton.setOnClickListener(this);
			navigationContainer.addView(mNextPageButton, lpButton);

			separator = new View(this);
			separator.setBackgroundColor(Color.DKGRAY);
			separator.setLayoutParams(lpSeparator);
			navigationContainer.addView(separator);

			mRefreshButton = new Button(this);
			if (this.mRefreshDrawableId == -1) {
				mRefreshButton.setText("Refresh");
			}
			else {
				mRefreshButton.setBackgroundResource(this.mRefreshDrawableId);
			}
			mRefreshButton.setOnClickListener(this);
			navigationContainer.addView(mRefreshButton, lpButton);
		}


		mWebView = new WebView(this);
		mWebView.setWebChromeClient(new MyWebChromeClient());
		mWebView.setWebViewClient(new MyWebViewClient());
		LinearLayout.LayoutParams lp;
		lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ll.addView(mWebView, lp);

		setContentView(ll, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		
		// The URL is loaded only after the content view is set. A missing or empty URL leaves the
		// WebView blank.
		if (callerIntent != null) {
			String url = callerIntent.getStringExtra(DESTINATION_URL);
			if (url != null && url.length() > 0) {
				this.mURLToLoad = url;
				if (mDebugMode)
					Log.d(TAG, "Base URL loading : " + url);
				mWebView.loadUrl(url);
			}
		}
	}

	

	public void onClick(View v)
	{
		if (v == mPreviousPageButton) {
			if (mWebView.canGoBack()) {
				if (mDebugMode)
					Log.d(TAG, "Go Back");
				mWebView.goBack();
			}
		}
		else if (v == mNextPageButton) {
			if (mWebView.canGoForward()) {
				if (mDebugMode)
					Log.d(TAG, "Go Forward");
				mWebView.goForward();
			}
		}
		else if (v == mRefreshButton) {
			// One button either stops a load in progress or reloads. Clearing mPreventLoad lets
			// onPageStarted switch the button to Stop for the reload, even when links are
			// disabled.
			if (mIsLoading) {
				if (mDebugMode)
					Log.d(TAG, "Stop loading");
				mWebView.stopLoading();
			}
			else {
				if (mDebugMode)
					Log.d(TAG, "Refresh started");
				this.mPreventLoad = false;
				mWebView.reload();
			}
		}
	}


	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// The listener is told only when the activity is really finishing, not when it is
		// destroyed for a configuration change.
		if (isFinishing()) {
			if (this.mListener != null) {
				mListener.webActivityDidClose(this);
			}
		}

		// The WebView is taken out of the layout before it is destroyed
		mWebView.stopLoading();
		((ViewGroup) mWebView.getParent()).removeView(mWebView);
		mWebView.destroy();
	}


	public static int dipToPixels(Context context, int dipValue)
	{
		// Zero means the density has not been read yet, so it is taken from the first context
		// passed in.
		if (sScale == 0) {
			sScale = context.getResources().getDisplayMetrics().density;
		}
		// Adding 0.5 before truncation rounds to the nearest pixel. For example, 3dp at density
		// 1.5 gives 4.5, plus 0.5 is 5.0, which becomes 5.
		return (int) (dipValue * sScale + 0.5f);
	}

	private class MyWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// With links disabled, page starts after the first finished load skip this block, so
			// the button is not switched to Stop and mIsLoading stays false for them.
			if (mPreventLoad == false || mLinksEnabled) {
				mIsLoading = true;
				if ( KTWebActivity.this.mNavigationControlEnabled) {
					if (KTWebActivity.this.mStopDrawableId == -1) {
						mRefreshButton.setText("Stop");
					}
					else {
						mRefreshButton.setBackgroundResource(KTWebActivity.this.mStopDrawableId);
					}
				}

				if (mDebugMode)
					Log.d(TAG, "Loading Page " + url + " started");

				super.onPageStarted(view, url, favicon);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);

			// Cleared on every finish, including finishes whose start was skipped above.
			mIsLoading = false;

			if ( KTWebActivity.this.mNavigationControlEnabled) {
				if (KTWebActivity.this.mRefreshDrawableId == -1) {
					mRefreshButton.setText("Refresh");
				}
				else {
					mRefreshButton.setBackgroundResource(KTWebActivity.this.mRefreshDrawableId);
				}
				
				mPreviousPageButton.setEnabled(mWebView.canGoBack());
				mNextPageButton.setEnabled(mWebView.canGoForward());
			}
			
			// Set after every finish, including the first one. With links disabled, later starts
			// are ignored until a Refresh click clears it.
			mPreventLoad = true;

			if (mListener != null) {
				// Called for each finished page, with the URL the WebView reports.
				mListener.webActivityDidNavigateToURL(KTWebActivity.this, url);
			}

			if (mDebugMode)
				Log.d(TAG, "Page Loading Finished : " + url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl)
		{
			super.onReceivedError(view, errorCode, description, failingUrl);

			Toast.makeText(KTWebActivity.this, "An error occured", Toast.LENGTH_SHORT).show();

			if (mDebugMode)
				Log.d(TAG,
						"Failed to load this url : " + failingUrl
								+ " with error code " + errorCode);

			// Any reported load error closes the activity, which leads on to onDestroy and
			// webActivityDidClose.
			finish();
		}

	}
	
	private class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
			super.onProgressChanged(view, newProgress);

			// The WebView reports progress from 0 to 100, while Activity.setProgress expects 0 to
			// 10000, hence the factor of 100. For example, 45 becomes 4500.
			setProgress(newProgress * 100);

			if (mDebugMode)
				Log.d(TAG, "Download Page in progress : " + newProgress + "%");
		}
	}

	@Override
	public String componentVersion()
	{
		return "KTWebActivity 1.0.1 - 20/06/2011";
	}

	@Override
	public void setDebugMode(boolean isInDebugMode) {
		// This writes the static flag, so it changes logging for every instance.
		mDebugMode = isInDebugMode;		
	}

}
