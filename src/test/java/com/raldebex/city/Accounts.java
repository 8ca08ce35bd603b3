package com.raldebex.city;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Signs in as a user does when a service asks for it: the account on the phone, then chosen in
 * AccountsActivity.
 */
public final class Accounts {

	public static AccountsActivity signIn(String name) {
		// The account must be on the phone before AccountsActivity lists it.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, "com.google"));
		final AccountsActivity activity = Robolectric.buildActivity(AccountsActivity.class).setup().get();
		ListAdapter accounts = activity.getListView().getAdapter();
		for (int i = 0; i < accounts.getCount(); i++) {
			// Adapter items are compared with the name, so the list holds account names as
			// strings.
			if (name.equals(accounts.getItem(i)))
				shadowOf(activity.getListView()).performItemClick(i);
		}
		// Choosing an account finishes the activity; returning earlier would leave the sign-in
		// unfinished.
		Eventually.until(activity::isFinishing);
		return activity;
	}
}
