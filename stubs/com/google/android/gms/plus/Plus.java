/*
 * Stand-in for the Google+ API of Google Play services: reads the account of a connected
 * GoogleApiClient (the stand-in beside it), and fails for one that is not connected.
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
			if (!apiClient.isConnected()) {
				throw new IllegalStateException("GoogleApiClient is not connected");
			}
			return apiClient.getAccountName();
		}
	};

	private Plus() {
	}
}
