/*
 * Stand-in for Google Mobile Ads' AdRequest (Google Play services): a request that is built and
 * handed to an ad view, which never loads it.
 */
package com.google.android.gms.ads;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {

		/**
		 * deviceId is ignored; the library records it.
		 */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
