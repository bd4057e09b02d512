/*
 * Base for background tasks that need a Drive connection before their own sync work. The
 * constructor reads the stored account and, only when one exists, asks the DriveHelper to connect
 * with this task as callback or calls onConnected at once. onConnected and onError2 record the
 * connected and authFailed flags and release the latch. runSync's first progress update starts a
 * 10-second timer that cancels the task if neither callback has fired. runSync then passes the
 * flags to the subclass's doSync, and finishSync stops the timer.
 */
package uk.co.tellefen.listengine;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;

import java.util.concurrent.CountDownLatch;

/**
 * Handles checking, connecting and syncing with the remote Drive database
 * 
 */
public abstract class AsyncLoadTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Boolean> implements DriveHelper.DriveCallback {

	protected DriveHelper syncOptions;

	/** Released once connecting has succeeded or failed **/
	private final CountDownLatch finished = new CountDownLatch(1);

	/** Used to hold name of the current account **/
	private String account = null;

	private boolean connected = false;
	private String accountName;

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	private boolean timerRunning = false;

	private CountDownTimer timeout;

	/**
	 * Set in onError2 when authentication fails
	 **/
	private boolean authFailed = false;

	/**
	 * A passed helper is reused, otherwise one is built with newStudio; with no stored account
	 * syncOptions stays unset, which runSync guards by checking account first.
	 */
	public AsyncLoadTask(DriveHelper options, boolean newStudio) {
		super();
		DriveUtils.init();
		account = ((DriveUtils.AccountStore) null).loadAccountName();
		if (account != null) {
			if (options != null) {
				syncOptions = options;
			} else {
				syncOptions = new DriveHelper(newStudio);
			}

			if (!syncOptions.isConnected()) {
				syncOptions.initFromCallback(this, account);
			} else {
				onConnected();
			}
		}
	}

	@Override
	protected Boolean doInBackground(Params... params) {
		return runSync(params);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		finishSync(result);
	}

	/** Connects if needed, then runs doSync with the connection flags **/
	protected final Boolean runSync(Params... params) {
		// A null progress array skips the superclass update but still reaches onProgressUpdate,
		// which starts the timeout timer.
		publishProgress((Progress[]) null);

		if (account != null && !this.syncOptions.isConnected()) {
			this.syncOptions.checkService();
		} else {
			finished.countDown();
		}

		// With no account or no service the result is null rather than false.
		if (account != null && this.syncOptions.getService() != null) {
			Boolean managed = null;
			// A Boolean first parameter is forwarded as a third flag; otherwise doSync gets only
			// connected and authFailed.
			if (params != null && params.length > 0 && params[0] != null
					&& params[0] instanceof Boolean) {
				managed = (Boolean) params[0];
				return doSync(connected, authFailed, managed);
				} else {
				return doSync(connected, authFailed);
			}
		} else {
			return null;
		}
	}

	protected abstract Boolean doSync(Boolean... params);

	@Override
	public void onError2(Intent intent,
			com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException paramString, int severity,
			String message) {
		authFailed = true;
		finished.countDown();
		// Context.startActivity(Intent, Bundle) exists from API 16 on.
		if (Build.VERSION.SDK_INT >= 16 && intent != null) {
			AppContextProvider.getAppContext().startActivity(intent, null);
		}
	}

	@Override
	public void onConnected() {
		connected = true;
		finished.countDown();
	}

	protected void startTimeoutTimer() {
		timerRunning = true;
		// The interval equals the total, so only onFinish does anything, once, after 10 seconds.
		timeout = new CountDownTimer(10000, 10000) {
			@Override
			public void onFinish() {
				timerRunning = false;
				// A count of 1 means neither onConnected nor onError2 has released the latch yet.
				if (finished.getCount() == 1) {
					AsyncLoadTask.this.cancel(true);
				}
			}

			@Override
			public void onTick(long millisUntilFinished) {

			}
		}.start();
	}

	protected void finishSync(Boolean result) {
		super.onPostExecute(result);
		timerRunning = false;
		timeout.cancel();
	}

	@Override
	protected void onProgressUpdate(Progress... values) {
		if (values != null) {
			super.onProgressUpdate(values);
		}
		if (!timerRunning) {
			startTimeoutTimer();
		}
	}

}
