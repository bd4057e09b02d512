/*
 * Stand-in for Google Play services' Status: the status code of a Play services call (0 is
 * success).
 */
package com.google.android.gms.common.api;

public final class Status {

	private final int statusCode;

	public Status(int statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * Unlike the library, negative codes fail here.
	 */
	public boolean isSuccess() {
		return statusCode == 0;
	}
}
