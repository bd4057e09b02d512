/*
 * Stand-in for Google Play services' GooglePlayServicesAvailabilityException: sign-in failed
 * because Play services is unavailable. GoogleAccountCredential of the real Drive client refers
 * to it; the GoogleAuthUtil stand-in does not throw it.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

	private final int connectionStatusCode;

	public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
		super(message, intent);
		this.connectionStatusCode = connectionStatusCode;
	}

	public int getConnectionStatusCode() {
		return connectionStatusCode;
	}
}
