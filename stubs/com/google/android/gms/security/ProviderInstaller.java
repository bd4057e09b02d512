/*
 * Stand-in for Google Play services' ProviderInstaller: there is no Play services security
 * provider to install here, so the platform's own provider stays in use and nothing is done.
 */
package com.google.android.gms.security;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public final class ProviderInstaller {

	private ProviderInstaller() {
	}

	public static void installIfNeeded(Context context)
			throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
	}
}
