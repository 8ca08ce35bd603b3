/*
 * Lists the device's Google accounts and signs the user in with the one tapped. The tap sends the
 * account name to the login URL on an AsyncTask; on success the name=value part of the returned
 * session cookie is kept in shared preferences under Util.COOKIE and the activity finishes. On
 * failure a message is shown and the list is enabled again for another try. With no Google account
 * it shows a message and closes at once.
 */
package com.raldebex.city;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.raldebex.city.utils.Util;

import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

/**
 * Signs the user in to the community services with one of the phone's Google accounts. The
 * services open it when the server answers "user unknown" or "not logged in"; it keeps the
 * session cookie the server gives, for Util.getCookie, then closes.
 */
public class AccountsActivity extends SherlockListActivity {

	public static final String LOGIN_URL = "https://community.example/secure/login";

	private Account[] accounts;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.accounts_title);
		// Kept as a field so a tapped list position maps back to its account; names below are
		// filled in the same order.
		accounts = AccountManager.get(this).getAccountsByType("com.google");
		if (accounts.length == 0) {
			Toast.makeText(this, R.string.accounts_none, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		String[] names = new String[accounts.length];
		for (int i = 0; i < accounts.length; i++) {
			names[i] = accounts[i].name;
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Disabled while the request runs so a second tap cannot start another sign-in; it is
		// enabled again only on failure.
		getListView().setEnabled(false);
		new SignIn().execute(accounts[position].name);
	}

	private class SignIn extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... account) {
			try {
				// The account name is URL-encoded so characters such as '@' survive in the query.
				// Reading a header sends the GET; a status other than 200, a missing Set-Cookie or
				// any exception counts as failure.
				URL url = new URL(LOGIN_URL + "?account=" + URLEncoder.encode(account[0], "UTF-8"));
				HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
				String cookie = conn.getHeaderField("Set-Cookie");
				if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK || cookie == null) {
					return false;
				}
				// Only the name=value part is sent back with the requests
				SharedPreferences.Editor editor = getSharedPreferences(Util.PREFS_NAME, Context.MODE_PRIVATE).edit();
				// For a header "sid=abc; Path=/; Secure" only "sid=abc" is stored. commit writes
				// at once, here on the background thread.
				editor.putString(Util.COOKIE, cookie.split(";")[0]);
				editor.commit();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				Toast.makeText(AccountsActivity.this, R.string.accounts_signed_in, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(AccountsActivity.this, R.string.error_sign_in, Toast.LENGTH_SHORT).show();
				getListView().setEnabled(true);
			}
		}
	}
}
