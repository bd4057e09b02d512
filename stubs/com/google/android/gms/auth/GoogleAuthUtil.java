/*
 * Stand-in for Google Play services' GoogleAuthUtil, which GoogleAccountCredential of the real
 * Drive client calls for an OAuth token. Sign-in is not rebuilt: a token is given only after a
 * test's own call to setToken, and an invalidated token is gone until a test sets another.
 */
package com.google.android.gms.auth;

import android.content.Context;

public final class GoogleAuthUtil {

	private static String token;

	private GoogleAuthUtil() {
	}

	/** Stand-in only: the token that getToken hands out from now on (null for none). */
	public static synchronized void setToken(String newToken) {
		token = newToken;
	}

	public static synchronized String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
		if (accountName == null || token == null) {
			throw new GoogleAuthException("No token for account " + accountName);
		}
		return token;
	}

	public static synchronized void invalidateToken(Context context, String oldToken) {
		if (oldToken != null && oldToken.equals(token)) {
			token = null;
		}
	}
}
