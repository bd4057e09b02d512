/*
 * Stand-in for Google Play services' GoogleAuthException: sign-in could not give a token. The
 * real Drive client (GoogleAccountCredential) catches it.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

	public GoogleAuthException(String message) {
		super(message);
	}
}
