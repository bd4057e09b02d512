/*
 * Stand-in for Firebase's FirebaseInstanceId: Google's servers issue no token here, so the
 * instance id task succeeds only once a test's own call to setToken has given one.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

public final class FirebaseInstanceId {

	private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

	private Task<InstanceIdResult> instanceId = new Task<InstanceIdResult>();

	private FirebaseInstanceId() {
	}

	public static FirebaseInstanceId getInstance() {
		return INSTANCE;
	}

	public synchronized Task<InstanceIdResult> getInstanceId() {
		return instanceId;
	}

	/** Stand-in only: gives the instance id task the token as its result. */
	public synchronized void setToken(final String token) {
		// A finished task keeps its token; a fresh task carries the new one to later callers.
		if (instanceId.isComplete()) {
			instanceId = new Task<InstanceIdResult>();
		}
		instanceId.setResult(new InstanceIdResult() {
			@Override
			public String getToken() {
				return token;
			}
		});
	}
}
