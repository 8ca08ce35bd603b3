/*
 * Opens the in-app web activity with the extras an ad passes and checks its navigation bar against
 * page events. It checks the title from prompt_title and the buttons drawn from the drawable IDs
 * passed in. While a page loads, the refresh button turns into stop, and it turns back to reload
 * when the page finishes. Previous and next are enabled from the web view's history. Views are
 * found by fixed child positions, so a layout change moves what the test reads.
 */
package com.cyvivik.feedget.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.raldebex.stubs.host.CityTestRunner;
import com.raldebex.city.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(CityTestRunner.class)
public class KTWebActivityTest {

	private static final String URL = "http://ads.sample-network.example/offer.html";

	private static int backgroundOf(View button) {
		// Gives the drawable resource ID the background was created from, to compare with the IDs
		// passed in the intent.
		return shadowOf(button.getBackground()).getCreatedFromResId();
	}

	@Test
	public void navigationBarFollowsThePage() {
		// The extras KTAdsViewFeedValue gives when an ad opens in the app
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), KTWebActivity.class)
				.putExtra("destination_url", URL)
				.putExtra("navigation_ctrl", true)
				.putExtra("links", true)
				.putExtra("prompt_title", "Commercial")
				.putExtra("stop_id", R.drawable.ktwebactivity_stop)
				.putExtra("refresh_id", R.drawable.ktwebactivity_reload)
				.putExtra("previous_id", R.drawable.ktwebactivity_arrowleft)
				.putExtra("next_id", R.drawable.ktwebactivity_arrowright);
		KTWebActivity activity = Robolectric.buildActivity(KTWebActivity.class, intent).setup().get();

		ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
		// The content root holds the page layout, with the bar at child 0 and the web view at
		// child 1.
		ViewGroup page = (ViewGroup) root.getChildAt(0);
		ViewGroup bar = (ViewGroup) page.getChildAt(0);
		WebView webView = (WebView) page.getChildAt(1);
		ShadowWebView shadowWebView = shadowOf(webView);
		assertEquals("Commercial", ((TextView) bar.getChildAt(0)).getText().toString());
		// Buttons sit at children 2, 4 and 6 of the bar, and the title is child 0.
		Button previous = (Button) bar.getChildAt(2);
		Button next = (Button) bar.getChildAt(4);
		Button refresh = (Button) bar.getChildAt(6);
		assertEquals(R.drawable.ktwebactivity_arrowleft, backgroundOf(previous));
		assertEquals(R.drawable.ktwebactivity_arrowright, backgroundOf(next));
		assertEquals(R.drawable.ktwebactivity_reload, backgroundOf(refresh));
		// Before any page event there is no history, so going back is off.
		assertFalse(previous.isEnabled());
		assertEquals(URL, shadowWebView.getLastLoadedUrl());

		WebViewClient client = shadowWebView.getWebViewClient();
		// Robolectric loads nothing, so page events are sent to the client by hand.
		client.onPageStarted(webView, URL, null);
		assertEquals(R.drawable.ktwebactivity_stop, backgroundOf(refresh));
		refresh.performClick();
		// While a page loads, the button acts as stop, so a click leaves the reload count at 0.
		assertEquals(0, shadowWebView.getReloadInvocations());

		// Set before onPageFinished, since the bar reads the history when a page finishes;
		// canGoForward stays false, so next stays disabled.
		shadowWebView.setCanGoBack(true);
		client.onPageFinished(webView, URL);
		assertEquals(R.drawable.ktwebactivity_reload, backgroundOf(refresh));
		assertTrue(previous.isEnabled());
		assertFalse(next.isEnabled());
		refresh.performClick();
		// After the finish, the same button reloads exactly once.
		assertEquals(1, shadowWebView.getReloadInvocations());
		previous.performClick();
		assertEquals(1, shadowWebView.getGoBackInvocations());
	}
}
