/*
 * Hosts the main screen: it applies the stored theme and language, asks for a language or effect
 * level when none is stored, sets up the ad banner and interstitial, and starts an alert fetch and
 * a bet-link fetch. Content fragments register themselves through the static instance, and at most
 * one list fragment or one content fragment is tracked at a time; the back key goes to whichever
 * is tracked. The static settings field is assigned in onCreate and is read by the dialog
 * callbacks, the alert task and the betXml callback, so it must be set before any of them runs.
 */
package com.raldebex.city;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.XmlDom;
import com.raldebex.city.constants.Constants;
import com.raldebex.city.database.DataProvider;
import com.raldebex.city.models.Alert;
import com.raldebex.city.service.Notification;
import com.raldebex.city.service.RadioList;
import com.raldebex.city.service.UpdateCommunity;
import com.raldebex.city.service.UpdatePollComments;
import com.raldebex.city.service.UpdatePolls;
import com.raldebex.city.service.UpdateRss;
import com.raldebex.city.service.UpdateVideo;
import com.raldebex.city.utils.Util;
import com.google.analytics.tracking.android.EasyTracker;
import com.cyvivik.feedget.adsmanager.KTAdsLayout;
import com.cyvivik.feedget.adsmanager.KTAdsLayoutInterstitialHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MainActivity extends SherlockFragmentActivity implements
		KTAdsLayoutInterstitialHelper.KTAdsLayoutInterstitialHelperListener {


	/**
	 * Points at the most recently created activity; MyContentFragment and MyContentListFragment
	 * use it to register themselves when their host is this class.
	 */
	private static MainActivity instance;
	/**
	 * Static, so it holds the last activity's preferences. It stays null until the first onCreate,
	 * and every reader here relies on that call having run.
	 */
	public static SharedPreferences settings;

	private Context mContext;
	AlarmRssNotification alarm = new AlarmRssNotification();

	KTAdsLayout adsLayout;
	KTAdsLayoutInterstitialHelper adsInterstitial;
	AsyncTask<Void, Void, Boolean> alertTask;

	private MyContentListFragment listFragment;
	private MyContentFragment fragment;

	/**
	 * Weak references let a fragment that is gone be collected without this list keeping it alive;
	 * onCreate skips entries whose referent is already null.
	 */
	List<WeakReference<Fragment>> fragList = new ArrayList<WeakReference<Fragment>>();

	/**
	 * Records every fragment attached to this activity, including any attached while
	 * super.onCreate runs, so that onCreate can remove them.
	 */
	public void onAttachFragment(Fragment fragment) {
		fragList.add(new WeakReference<Fragment>(fragment));
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so that the analytics and audience trackers count
		// this screen only while it is visible.
		EasyTracker.getInstance().activityStart(this);
		((ApplicationController) getApplication()).getMediaMetrieTracker().addActivityTrack();
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
		((ApplicationController) getApplication()).getMediaMetrieTracker().deleteActivityTrack();
	}

	public static MainActivity getInstance() {

		return instance != null ? instance : null;
	}

	public MyContentListFragment getListFragment() {
		return listFragment;
	}

	public MyContentFragment getFragment() {
		return fragment;
	}

	/**
	 * Tracking a list fragment drops the content fragment, so onBackPressed never has two
	 * candidates.
	 */
	public void setActiveFragment(MyContentListFragment frag) {
		this.listFragment = frag;
		this.removeActiveFragment();
	}

	public void setActiveFragment(MyContentFragment frag) {
		this.fragment = frag;
		this.removeActiveListFragment();
	}

	/**
	 * The commit is asynchronous, but the field is cleared at once, so getListFragment returns
	 * null even before the transaction runs.
	 */
	public void removeActiveListFragment() {
		if (listFragment != null) {
			getSupportFragmentManager().beginTransaction().remove(listFragment)
					.commit();
			listFragment = null;
		}
	}

	public void removeActiveFragment() {
		if (fragment != null) {
			getSupportFragmentManager().beginTransaction().remove(fragment)
					.commit();
			fragment = null;
		}
	}

	public void onResume() {
		super.onResume();
		if (adsInterstitial != null) {
			adsInterstitial.onResume();
		}
		if (adsLayout != null) {
			adsLayout.onResume();
		}
	}

	public void onPause() {
		super.onPause();
		if (adsLayout != null) {
			adsLayout.onPause();
		}
	}

	// A destroyed activity's window can show no dialog: its alerts are left to the next one. Its
	// banner stops rotating.
	@Override
	public void onDestroy() {
		super.onDestroy();
		alertTask.cancel(false);
		if (adsLayout != null) {
			adsLayout.onDestroy();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Retrieve Context
		mContext = this;

		instance = this;

		// Removes fragments attached before this point, such as ones restored by super.onCreate,
		// so that the screen starts with no stale content fragment.
		for (WeakReference<Fragment> ref : fragList) {
			Fragment f = ref.get();
			if (f != null) {
				getSupportFragmentManager().beginTransaction().remove(f)
						.commit();
			}
		}

		// The same file name is opened by ManageRssDialogFragment, so both read the same keys.
		settings = getSharedPreferences(
				"CityNewsPrefsFile",
				Context.MODE_PRIVATE);

		// Theme
		if (Constants.CURRENT_THEME != -1) {
			// CURRENT_THEME is static and outlives this activity, so a theme already chosen in
			// this process wins over the stored one; -1 means none chosen yet.
			setTheme(Constants.CURRENT_THEME);
		} else if (settings.getInt("THEME", 0) == R.style.AppTheme_Default
				|| settings.getInt("THEME", 0) == R.style.AppTheme_DeepBlack
				|| settings.getInt("THEME", 0) == R.style.AppTheme_PureWhite
				|| settings.getInt("THEME", 0) == R.style.AppTheme_Blue
				|| settings.getInt("THEME", 0) == R.style.AppTheme_Green
				|| settings.getInt("THEME", 0) == R.style.AppTheme_Red
				|| settings.getInt("THEME", 0) == R.style.AppTheme_RedBlue
				|| settings.getInt("THEME", 0) == R.style.AppTheme_WhiteBlue) {
			// A stored THEME is used only if it equals one of the eight known styles. A missing
			// key reads as 0, matches none of them and takes the else branch.
			setTheme(settings.getInt("THEME", R.style.AppTheme_Default));
			Constants.CURRENT_THEME = settings.getInt("THEME",
					R.style.AppTheme_Default);

		} else {
			setTheme(R.style.AppTheme_Default);
			Constants.CURRENT_THEME = R.style.AppTheme_Default;
		}

		// alarm for rss notifications
		if (settings.getString("NOTIFICATION_RSS", "0").equals("1")) {
			// The RSS alarm is armed only when the preference is exactly "1"; any other value
			// leaves it alone.
			alarm.setAlarm(mContext);
		}

		 // An empty or missing LANGUAGE means no language is chosen yet. All cached feeds, polls,
		 // comments, community and video data and the provider tables are dropped, so nothing
		 // fetched in another language is shown.
		 if(MainActivity.settings.getString("LANGUAGE", "").equals("")) {
			 UpdateRss.init();
				UpdatePolls.lastUpdate = null;
				UpdatePolls.listPoll = null;
				UpdatePollComments.lastUpdate = null;
				UpdatePollComments.commentsByPoll.clear();
				UpdateCommunity.lastUpdate = null;
				UpdateCommunity.listCommunity = null;
				UpdateVideo.init(mContext);
				
				getContentResolver().delete(DataProvider.URI_RSS,
						null, null);
				getContentResolver().delete(DataProvider.URI_COMMUNITY,
						null, null);
				getContentResolver().delete(DataProvider.URI_POLL,
						null, null);
				getContentResolver().delete(DataProvider.URI_POLLCOMMENT,
						null, null);
				getContentResolver().delete(DataProvider.URI_TWITTER,
						null, null);
				
			 // The index of each item is the code written in onClick: 0 eng, 1 esp, 2 fra, 3 ita,
			 // 4 deu.
			 CharSequence[] items = {getResources().getString(R.string.lang_english),getResources().getString(R.string.lang_spanish),getResources().getString(R.string.lang_french),getResources().getString(R.string.lang_italian),getResources().getString(R.string.lang_deutsch)};

             AlertDialog.Builder builderLanguage = new AlertDialog.Builder(this);
             builderLanguage.setTitle(getResources().getString(R.string.lang_title));
             // Stays -1, so nothing is preselected, when Util.getLanguage returns a code outside
             // the five listed.
             int checkedItem = -1;
             
             if(Util.getLanguage(mContext).equals("eng")) {
            	 checkedItem = 0;
             } else if(Util.getLanguage(mContext).equals("esp")) {
            	 checkedItem = 1;
             } else if(Util.getLanguage(mContext).equals("fra")) {
            	 checkedItem = 2;
             } else if(Util.getLanguage(mContext).equals("ita")) {
            	 checkedItem = 3;
             } else if(Util.getLanguage(mContext).equals("deu")) {
            	 checkedItem = 4;
             }
             builderLanguage.setOnCancelListener(new DialogInterface.OnCancelListener() {
     			
     			@Override
     			public void onCancel(DialogInterface dialog) {
     				// l'utilisateur n'a pas choisi la langue on prend celle du t√©lephone
     				SharedPreferences.Editor editor = settings.edit();
     				// Cancelling stores the current Constants.LANGUAGE, so the dialog is not shown
     				// again on the next launch.
     				editor.putString("LANGUAGE", Constants.LANGUAGE);
     				editor.commit();
     			}
     		});
             builderLanguage.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int item) {
                	 SharedPreferences.Editor editor = settings.edit();
                	 String lang = "";
                	 if(item == 0) {
                		 lang = "eng";
                	 } else if(item == 1) {
                		 lang = "esp";
                	 } else if(item == 2) {
                		 lang = "fra";
                	 } else if(item == 3) {
                		 lang = "ita";
                	 } else if(item == 4) {
                		 lang = "deu";
                	 }
                	 // An index outside 0–4 would store an empty string, which brings the dialog
                	 // back on the next onCreate.
                	 editor.putString("LANGUAGE", lang);
    					editor.commit();
    					
    					Intent iLang = getBaseContext()
    							.getPackageManager()
    							.getLaunchIntentForPackage(
    									getBaseContext()
    									.getPackageName());
    					// Relaunching the app's launch intent with CLEAR_TOP rebuilds the screen,
    					// so the new language is applied by the locale code below.
    					iLang.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    					startActivity(iLang);
                 }
             });
             AlertDialog alertDialogLanguage = builderLanguage.create();
             alertDialogLanguage.show();
		 }
		 
		 if(!MainActivity.settings.getString("LANGUAGE", "").equals("")) {
			 Constants.LANGUAGE = MainActivity.settings.getString("LANGUAGE", "");
		 }
		 // The dialog does not block, so while it is open this still applies the previous
		 // Constants.LANGUAGE; the chosen one takes effect only after the relaunch.
		 Locale locale = new Locale(Constants.LANGUAGE);
		 Locale.setDefault(locale);
	     android.content.res.Configuration config = new android.content.res.Configuration();
	     config.locale = locale;
	     getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	     
	     // The default "max" means a missing key does not open this dialog; it opens only when an
	     // empty string is stored.
	     if(MainActivity.settings.getString("EFFECT", "max").equals("")) {
			 CharSequence[] items = {"min","max"};
			 
			 	 AlertDialog.Builder builderEffect = new AlertDialog.Builder(this);
			 	 builderEffect.setTitle(getResources().getString(R.string.effects));
                 int checkedItem = -1;
                
                 if(Util.getEffect(mContext).equals("min")) {
                	 checkedItem = 0;
                 } else if(Util.getEffect(mContext).equals("max")) {
                	 checkedItem = 1;
                 } 

             builderEffect.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int item) {
                	 SharedPreferences.Editor editor = settings.edit();
                	 String effect = "";
                	 if(item == 0) {
                		 effect = "min";
                	 } else if(item == 1) {
                		 effect = "max";
                	 }
                	 editor.putString("EFFECT", effect);
                	 editor.commit();
                	 // The dialog is closed before the relaunch so it is not left attached to the
                	 // old window.
                	 dialog.cancel();
                	 //Reboot
    					Intent iEffect = getBaseContext()
    							.getPackageManager()
    							.getLaunchIntentForPackage(
    									getBaseContext()
    									.getPackageName());
    					iEffect.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    					startActivity(iEffect);
                 }
             });
             AlertDialog alertDialogEffect = builderEffect.create();
             alertDialogEffect.show();
		 }
		 if(!MainActivity.settings.getString("EFFECT", "max").equals("")) {
			 Constants.EFFECT = MainActivity.settings.getString("EFFECT", "max");
		 }

		 // Window features must be requested before setContentView, or the platform throws.
		 requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		 
		 setContentView(R.layout.main);
		 // The spinner starts hidden and the fragments toggle it through setProgressBar.
		 setProgressBar(false);
			
			// Get the view from ad_splash
	        adsLayout = (KTAdsLayout) findViewById(R.id.adsplash);
	        adsLayout.setSection(1);
	        adsLayout.setSubSection(0);
	        // Passing this as the listener routes onInterstitialAdReady and onAdFinishDisplayed
	        // back here.
	        adsInterstitial = new KTAdsLayoutInterstitialHelper(adsLayout, this, 3000L,
	    			this);
	        
	        // initialize RadioList
	        RadioList.init(MainActivity.this);
	        // Fetch alerts and show the ones not seen yet
			alertTask = new GetDataTaskAlert().execute();	
			
			betXmlService();
	}

	
	/**
	 * Sets both the platform and the ActionBarSherlock spinner, so the spinner follows the call
	 * whichever action bar is in use.
	 */
	public void setProgressBar(Boolean refresh) {
		setProgressBarIndeterminateVisibility(refresh);
		setSupportProgressBarIndeterminateVisibility(refresh);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onInterstitialAdReady(KTAdsLayoutInterstitialHelper interstitial) {
		// The action bar is hidden while the interstitial covers the screen and is shown again in
		// onAdFinishDisplayed.
		getSupportActionBar().hide();
		interstitial.displayInterstitialWhenReady();
	}

	@Override
	public void onAdFinishDisplayed(KTAdsLayoutInterstitialHelper interstitial) {
		getSupportActionBar().show();
		// Once the interstitial ends, the banner layout is hidden as well.
		adsLayout.setVisibility(View.GONE);
	}

	public void finishActivity() {
		finish();
	}
	
	public void betXmlService() {
		String url = "http://www.footfeed.example/android/bouton-parier.xml";
		AQuery aq = new AQuery(this);
		// AQuery finds the callback by its name through reflection, so betXml must stay public
		// with the (String, XmlDom, AjaxStatus) signature.
		aq.ajax(url, XmlDom.class, this, "betXml");
	}

	/**
	 * AQuery passes a null XmlDom when the request or the parsing fails. In that case the stored
	 * values from an earlier fetch are kept.
	 */
	public void betXml(String url, XmlDom xml, AjaxStatus status) {
		// request failed
		if (xml == null) {
			return;
		}

		// Both keys are blanked first, so a response with no matching item leaves empty values
		// instead of stale ones.
		SharedPreferences.Editor editor = settings.edit();
		List<XmlDom> entries = xml.tags("item");
		//Empty
		editor.putString("linkBet", "");
		editor.putString("descriptionBet", "");

		for (XmlDom elem : entries) {
			// Only an item whose id text is "4" is used; if several match, the last one wins
			// because each match overwrites the same keys.
			if(elem.child("id").getElement().getFirstChild().getNodeValue().equals("4")) {
				String linkBet = elem.child("link").getElement().getFirstChild()
						.getNodeValue().trim();
				String descriptionBet= elem.child("description").getElement().getFirstChild()
						.getNodeValue().trim();
				editor.putString("linkBet", linkBet);
				editor.putString("descriptionBet", descriptionBet);
			}
		}
		editor.commit();
	}

	@Override
	public void onBackPressed() {
		// A tracked fragment consumes the back key; the activity only closes when neither is
		// tracked.
		if (listFragment != null) {
			listFragment.back();
		} else if (fragment != null) {
			fragment.back();
		} else {
			super.onBackPressed();
		}
	}

	
	
	/**
	 * Fetches alerts off the main thread into Notification.listAlerts. Then, on the main thread,
	 * it shows one dialog for each alert not yet acknowledged.
	 */
	private class GetDataTaskAlert extends
	AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The result is always true; onPostExecute reads only the shared static list.
			Notification.getAlerts(mContext);

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// Alert ?
			if (Notification.listAlerts != null
					&& !Notification.listAlerts.isEmpty()) {
				// which alert ?
				Collections.sort(Notification.listAlerts);
				// The list is sorted first, so the dialogs are created in the order the Alert type
				// defines.
				for (Alert alert : Notification.listAlerts) {
					final String idAlert = String.valueOf(alert.getId());
					// Have them this one ?
					Boolean have = settings.getBoolean(idAlert, false);
					// The seen flag is stored in the same preferences file, keyed by the alert id
					// as text; a missing key counts as not seen.
					if (!have) {
						// create an alert
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						// Not cancelable, so the alert can only be closed with a button, and each
						// button marks it as seen.
						builder.setMessage(alert.getMessage())
								.setCancelable(false)
								.setPositiveButton(MainActivity.this.getResources().getString(R.string.alert_cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												// I remember I have it !
												SharedPreferences.Editor editor = settings
														.edit();
												editor.putBoolean(
														idAlert,
														true);
												editor.commit();
												dialog.cancel();
											}
										});
						if (alert.getLink() != null) {
							final String link = alert
									.getLink();
							// The second button exists only for alerts with a link. It marks the
							// alert as seen, then opens the link through an ACTION_VIEW intent.
							builder.setNegativeButton(
									MainActivity.this.getResources().getString(R.string.alert_ok),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int id) {
											try {
												SharedPreferences.Editor editor = settings
														.edit();
												editor.putBoolean(
														idAlert,
														true);
												editor.commit();

												Intent viewIntent = new Intent(
														Intent.ACTION_VIEW,
														Uri.parse(link));
												PendingIntent pendingIntent = PendingIntent
														.getActivity(
																mContext,
																0,
																viewIntent,
																0);

												pendingIntent.send();
											} catch (PendingIntent.CanceledException e) {
												e.printStackTrace();
											}
										}
									});
						}

						AlertDialog alertDialog = builder.create();
						alertDialog.show();
					}
				}
			}
		}

	}
}
