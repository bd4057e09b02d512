/*
 * Stand-in for Google Play services' tasks Task: an answer that may come later. Success
 * listeners are told on the main thread once the task has a result; a task that never gets one
 * never tells them.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class Task<T> {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<OnSuccessListener<? super T>> listeners = new ArrayList<OnSuccessListener<? super T>>();
	private boolean complete;
	private T result;

	public void setResult(T result) {
		this.result = result;
		complete = true;
		for (OnSuccessListener<? super T> listener : listeners) {
			post(listener);
		}
		listeners.clear();
	}

	public boolean isComplete() {
		return complete;
	}

	/**
	 * The activity is ignored; the library drops the listener once that activity stops.
	 */
	public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
		if (complete) {
			post(listener);
		} else {
			listeners.add(listener);
		}
		return this;
	}

	private void post(final OnSuccessListener<? super T> listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onSuccess(result);
			}
		});
	}
}
