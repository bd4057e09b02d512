/*
 * Stand-in for Google Play services' PendingResult: here every call has already answered, so the
 * result is handed over at once.
 */
package com.google.android.gms.common.api;

public final class PendingResult<R extends Result> {

	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public R await() {
		return result;
	}

	public void setResultCallback(ResultCallback<? super R> callback) {
		callback.onResult(result);
	}
}
