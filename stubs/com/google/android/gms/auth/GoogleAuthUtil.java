/*
 * Stand-in for Google Play services' GoogleAuthUtil, which GoogleAccountCredential of the real
 * Drive client calls for an OAuth token. Sign-in is not rebuilt: an account of type "com.google"
 * on the device gets a token that names it (the Drive stand-in in stubs/server reads the user from
 * it); any other name gets none.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public final class GoogleAuthUtil {

	private GoogleAuthUtil() {
	}

	/**
	 * scope is ignored; the library asks Google's servers for a token of that scope.
	 */
	public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
		for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
			if (account.name.equals(accountName)) {
				return account.name;
			}
		}
		throw new GoogleAuthException("No token for account " + accountName);
	}

	/** The token is the account's own, so a new one is the same. */
	public static void invalidateToken(Context context, String oldToken) {
	}
}
