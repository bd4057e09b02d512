/*
 * Stand-in for Google Play services' Scope: an OAuth scope that a GoogleApiClient asks for. The
 * client never connects here, so the scope is not used further.
 */
package com.google.android.gms.common.api;

public final class Scope {

	public Scope(String scopeUri) {
	}
}
