/*
 * Stand-in for Google Play services' GoogleApiClient: sign-in is not rebuilt. The client is built
 * with the device's Google account (the first of type "com.google"); with one, a connection
 * attempt connects and tells the connection callbacks, and without one it reports "sign-in
 * required" to the failure listeners; both on the main thread, as the real client does.
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {

	public interface ConnectionCallbacks {

		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {

		void onConnectionFailed(ConnectionResult result);
	}

	private final String accountName;
	private final List<ConnectionCallbacks> callbacks;
	private final List<OnConnectionFailedListener> failedListeners;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean connecting;
	private boolean connected;

	private final Runnable attempt = new Runnable() {
		@Override
		public void run() {
			connecting = false;
			connected = accountName != null;
			if (connected) {
				for (ConnectionCallbacks callback : callbacks) {
					callback.onConnected(null);
				}
				return;
			}
			// Every failure here is SIGN_IN_REQUIRED without a resolution; the library's sign-in
			// failure carries one the app can start.
			ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED);
			for (OnConnectionFailedListener listener : failedListeners) {
				listener.onConnectionFailed(result);
			}
		}
	};

	private GoogleApiClient(Builder builder) {
		Account[] accounts = AccountManager.get(builder.context).getAccountsByType("com.google");
		accountName = accounts.length > 0 ? accounts[0].name : null;
		callbacks = builder.callbacks;
		failedListeners = builder.failedListeners;
	}

	public void connect() {
		if (!connecting && !connected) {
			connecting = true;
			handler.post(attempt);
		}
	}

	public void disconnect() {
		connecting = false;
		connected = false;
		handler.removeCallbacks(attempt);
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		return connecting;
	}

	/** Stand-in only: the account the client signed in with, read by Plus.AccountApi. */
	public String getAccountName() {
		return accountName;
	}

	public static final class Builder {

		private final Context context;
		private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * The Api is dropped; the library connects only to the APIs added.
		 */
		public Builder addApi(Api api) {
			return this;
		}

		/**
		 * The scope is dropped, so the account is never asked to grant it, unlike in the library.
		 */
		public Builder addScope(Scope scope) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
			callbacks.add(callback);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListeners.add(listener);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}
}
