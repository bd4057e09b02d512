/*
 * Stand-in for Google Play services' UserRecoverableAuthException: a sign-in failure that the
 * user can resolve through its intent. GoogleAccountCredential of the real Drive client refers
 * to it; the GoogleAuthUtil stand-in does not throw it.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

	private final Intent intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent;
	}
}
