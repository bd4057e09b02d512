/*
 * Stand-in for the Google+ API of Google Play services: reads the account of a connected
 * GoogleApiClient. Google Play services is missing here, so no client is ever connected.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {

	public interface Account {

		String getAccountName(GoogleApiClient apiClient);
	}

	public static final Account AccountApi = new Account() {
		@Override
		public String getAccountName(GoogleApiClient apiClient) {
			throw new IllegalStateException("GoogleApiClient is not connected");
		}
	};

	private Plus() {
	}
}
