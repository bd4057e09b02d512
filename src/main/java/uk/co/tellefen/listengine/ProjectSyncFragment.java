/*
 * Runs one project's sync with a remote store and reports the outcome to the hosting activity.
 * onCreate starts a load task that checks the connection, migration conflicts and the stored sync
 * version, then startUploadTask starts an UploadTask, and version results arrive in
 * onVersionResult. That result leads to a download (runSyncTask, then onSuccess, then a
 * ProjectMergeTask ending in onSyncFinished), an upload, a bounded retry or an immediate finish,
 * and outcomes are reported through notifySyncResult. Progress appears in a ProgressDialog in mode
 * 1 or in the fragment's own views otherwise, and the fields carry shared state between these
 * asynchronous callbacks.
 */
package uk.co.tellefen.listengine;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.catalistapp.mab.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements four task callback interfaces and passes itself as the listener when it creates
 * UploadTask, FileSyncTask and ProjectMergeTask.
 */
public class ProjectSyncFragment extends Fragment implements ProjectMergeTask.SyncListener, FileDownloadTask.BitmapCallback, DatabaseSyncTask.SyncCallback, DriveVersionCheckTask.VersionCheckCallback {

	/**
	 * Row id of the project in ListDatabase; every database read and write and every task here is
	 * keyed by it.
	 */
	private long projectId;
	/**
	 * Passed to FileSyncTask during stage 6 migration, and given to onVersionResult as the remote
	 * version when stage 6 skips the version check.
	 */
	private String migrateKey;
	
	/**
	 * Sync state read from AppPrefs during the load; passed unchanged to every upload and file
	 * transfer task.
	 */
	DriveHelper syncStates;
	// 1 = blocking progress dialog, other modes show progress in the fragment's own layout
	private int mode = 1;
	/**
	 * Set from outside; when true, finishSync reports failure instead of starting the upload step.
	 */
	private boolean completed;

	/**
	 * Modification time of the downloaded temp file, captured before merging and copied onto the
	 * app file once the merge finishes without an upload.
	 */
	private long lastLocalModified = 0;

	/**
	 * Current progress text; callbacks overwrite it, refreshMessage pushes it to the dialog or
	 * message view, and onActivityCreated reuses it when it rebuilds the dialog.
	 */
	private String progressMessage = "Please wait while project syncing ...";	// "status" string

	/**
	 * Set once a download starts, so a later version result only hides progress instead of
	 * starting another transfer; cleared only when the merge reports "Continuing".
	 */
	private boolean downloadDone = false;
	private ProgressDialog progressDialog;
	/**
	 * True from the start of the load in onCreate until onStarted; together with stopRequested it
	 * keeps onCreate from starting a second load.
	 */
	private boolean loading = false;
	/**
	 * Set in onStarted and cleared by each version result or a "Continuing" merge; while set,
	 * onActivityCreated restores the dialog and its message.
	 */
	private boolean stopRequested = false;
	/**
	 * Set by onComplete and cleared by hideProgress or a "Continuing" merge; while true, onCreate
	 * starts no load.
	 */
	private boolean conflicted = false;
	private boolean paused = false;
	private UploadTask uploadTask;
	private FileSyncTask downloadTask;

	private String lastRemoteDate = "";
	private String lastLocalDate = "";

	/**
	 * Last synced version read from the database. -1 means none was found, which ends the load
	 * with failure unless the project is new. onVersionChecked also sets it, and every UploadTask
	 * receives it.
	 */
	private long remoteTimestamp = -1;
	/**
	 * Version to store when the merge result carries -1; set by onIdFound and by the new remote
	 * version of a completed download.
	 */
	private long localTimestamp = -1;

	/**
	 * Set to the current time just before an upload; it is written as the last sync date and
	 * parsed back to set the app file's modification time. It stays empty unless that upload path
	 * in onVersionResult ran.
	 */
	private String localDateString = "";
	private String remoteDateString = "";

	/**
	 * Set when a download replaces the local data; the upload that follows a merge passes its
	 * negation to FileSyncTask.
	 */
	private boolean fileReplaced = false;
	
	/**
	 * Version string from the last version result, reused as the version to match by the upload
	 * that follows a merge.
	 */
	private String remoteVersion;
	/**
	 * Counts consecutive locked retries; onVersionResult resets it on any other result and gives
	 * up at 10, and onStatusChanged appends it to messages.
	 */
	private int retryCount = 0;
	/**
	 * Whether local changes must be pushed; decides between uploading and finishing in the SAME
	 * branch and is passed to UploadTask and ProjectMergeTask.
	 */
	private boolean shouldUpload = false;
	
	private String appName = "";
	
	private TextView miniAppNameView;
	private TextView miniAppDescView;
	private ImageView syncIcon;
	private TextView titleView;
	private TextView messageView;

    /**
     * Set by setStage and set to 4 by failure paths. Stage 5 makes success paths store the current
     * user id as the resource id, stage 6 skips the version check, and notifySyncResult may report
     * 7, 8 or 9 instead.
     */
    private int stage = 1;
    
	private String customIconKey = "";

	private String customIconUrl = "";
	private TextView custIconMessageView;
	
	/**
	 * When true, the first showProgress call that reaches the icon step also applies the custom
	 * icon or shortcut; customIconShown limits that to once.
	 */
	private boolean showCustomIcon = false;
	private boolean migrateFromOld = false;
	/**
	 * Migration conflict for a non-shared user; selects its own failure message and is reported as
	 * stage 7.
	 */
	private boolean oldAppFailed = false;
	/**
	 * Migration conflict for a shared user; selects its own failure message and is reported as
	 * stage 8.
	 */
	private boolean newAppFailed = false;
	/**
	 * Migration found an existing connection without a conflict; reported as stage 9.
	 */
	private boolean blockedByOther = false;
	
	/**
	 * When set, startUploadTask leaves shouldUpload false rather than checking for local changes.
	 */
	private boolean forceUpload = false;
	
	/**
	 * Threshold compared with the project's property versions after a sync; taken from
	 * getMaxAdsMillis, or in local mode from the database's last sync version during the load.
	 */
	private long serverVersion = 0;

	/**
	 * Keeps the custom icon or shortcut from showProgress to one application per fragment
	 * instance.
	 */
	boolean customIconShown = false;
	
	public void setForceUpload(boolean forceUpload) {
		this.forceUpload = forceUpload;
	}
	
	/**
	 * Framework constructor; all fields keep their defaults, including mode 1 and projectId 0.
	 */
	public ProjectSyncFragment() {}
	
	/**
	 * mode takes activityMode, migrateFromOld turns on the conflict check during the load, and
	 * uuid becomes migrateKey.
	 */
	public ProjectSyncFragment(long projectId, String appName, int activityMode, boolean migrateFromOld, String uuid) {
		
		this.projectId = projectId;

		this.appName = appName;
		mode = activityMode;
		this.migrateFromOld = migrateFromOld;
		this.migrateKey = uuid;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// In local mode serverVersion is set later from the database inside doSync.
		if (!AppContextProvider.localMode)
			serverVersion = AppContextProvider.getInstance().getMaxAdsMillis();
		
		this.setRetainInstance(true); //so fragment preserved through config changes

		// The instance is retained, so these flags stop a new load while one is running, after a
		// task has started, or while paused or conflicted.
		if (!loading && !stopRequested) {

			if (!paused && !conflicted) {
				loading = true;

				// Anonymous task seeded with the saved sync state and the migration flag; doSync
				// runs the checks, and its boolean goes to finishSync through onPostExecute, or to
				// handleCancelled if cancelled.
				AsyncLoadTask asyncLoadTask = new AsyncLoadTask<Void, String, Boolean>(AppPrefs.getInstance().getSyncState(), migrateFromOld) {

					@Override
					protected void onCancelled(Boolean success) {
						super.onCancelled(success);

	                    handleCancelled(success);
					};
					
				    @Override
				    protected void onPostExecute(Boolean success) {
						finishSync(success);
				    }

				    @Override
				    protected Boolean doSync(Boolean... success) {

						// Without an activity the shared-user test below cannot run, so the load
						// fails.
						if (getActivity() == null) {
							return false;
						}

						boolean connected = false;

						boolean shouldConsider = false;

						// For a shared user who is migrating, a true second value wins and also
						// counts as a connection; in every other case the first value alone
						// decides.
						if (AppUtils.isSharedUser(getActivity())) {
							
							if (migrateFromOld) {
								shouldConsider = success[1] ? true : success[0];
								connected = success[1];
							} else {
								shouldConsider = success[0];
							}
						} else {
							shouldConsider = success[0];
						}

						if (shouldConsider) {

							syncStates = AppPrefs.getInstance().getSyncState();
							
							// Continues if the saved state reports connected or the migration
							// connection flag was set.
							if (AppPrefs.getInstance().getSyncState().isConnected() || connected) {

								publishProgress(new String[]{AppContextProvider.getAppContext().getResources().getString(R.string.google_drive_general_connecting)});

								ListDatabase db = new ListDatabase(AppContextProvider.getAppContext());
								AppUtils.openDatabase(db, null, null);

								// Local mode takes the comparison threshold from the stored sync
								// version instead of the app-wide value read in onCreate.
								if (AppContextProvider.localMode)
									serverVersion = db.getSharedDbLastSyncVersion(projectId);

								if (migrateFromOld) {

									boolean veryLock = false;

									// A conflict for the project's uuid fails the load, marking
									// newAppFailed and storing the uuid as resource id for shared
									// users, or oldAppFailed otherwise, so showSyncFailure picks
									// the matching message.
									String uuid = db.getMiniAppUuid(projectId);

									ConflictChecker checker = new ConflictChecker();

									String conflictMessage = checker.checkConflict(uuid, AppUtils.getProjectPath(AppContextProvider.getAppContext(), uuid));

									if (conflictMessage != null) {
										veryLock = true;

										if (AppUtils.isSharedUser(getActivity())) {
											newAppFailed = true;
											db.setSharedDbResId(projectId, db.getMiniAppUuid(projectId), true);
										} else {
											oldAppFailed = true;
										}
									}

									if (veryLock) {
										db.closeDatabase();
										return false;
									}

									// A migration connection with no conflict still fails, flagged
									// so the activity receives stage 9.
									if (connected) {
										blockedByOther = true;
										return false;
									}
								}

								// These stored values feed the UploadTask and later the SAME
								// branch of onVersionResult.
								remoteDateString = db.getSharedDbLastSync(projectId);
								remoteTimestamp = db.getSharedDbLastSyncVersion(projectId);

								// A new project with no stored version starts from 0 so the sync
								// can go ahead.
								if (AppUtils.isNewProject(getActivity()) && remoteTimestamp == -1) remoteTimestamp = 0;
								
								if (remoteTimestamp == -1) {
									db.closeDatabase();
									return false;
								}

								//Clean up obsolete reminders: alarmed items (status flag 8) whose cleared date has passed become cleared (flag 16)
								Cursor alarmedItems = db.getListItemsByStatus(8);
								// Items with status 8 are checked against today's date before the
								// load reports success.
								SimpleDateFormat dateFormat = new SimpleDateFormat(ListDatabase.DATE_FORMAT);
								Calendar today = Calendar.getInstance();
								today.setTime(new Date());
								long todayMillis = today.getTimeInMillis();
	
								alarmedItems.moveToFirst();
	
								while (!alarmedItems.isAfterLast()) {
	
									String dateClearedString = alarmedItems.getString(alarmedItems.getColumnIndex("mmi_remind_cleared_date"));
	
									int itemId = alarmedItems.getInt(alarmedItems.getColumnIndex("_id"));
	
									if (ListDatabase.hasFlag(alarmedItems.getInt(alarmedItems.getColumnIndex("mmi_status")), 8) && (dateClearedString != null) && !dateClearedString.equals("")) {

										try {
											Date dateCleared = dateFormat.parse(dateClearedString);
	
											Calendar dateClearedCal = Calendar.getInstance();
											dateClearedCal.setTime(dateCleared);
	
											long dateClearedMillis = dateClearedCal.getTimeInMillis();
	
											// Whole days since the cleared date, truncated toward
											// zero: 36 hours ago gives 129,600,000 / 86,400,000 =
											// 1 and the item is cleared; 12 hours ago gives 0 and
											// a future date gives a negative number, both left
											// alone.
											long diffDays = (todayMillis - dateClearedMillis) / (24 * 60 * 60 * 1000);
	
											if (diffDays != 0) {
												if (diffDays > 0) {
													//clear overdue reminders
													
													long itemIdLong = itemId;
													
													db.adjustItemStatus(itemIdLong, 8, false);
													db.adjustItemStatus(itemIdLong, 16, true);
												}
											}
	
										} catch (ParseException e) {
											// An unparsable date leaves that item unchanged and
											// the loop goes on.
											e.printStackTrace();
										}
									}
									alarmedItems.moveToNext();
								}
								alarmedItems.close();
	
								db.closeDatabase();
					
								return true;
							} else {
								return false;
							}
						} else {
							return false;
						}
				    }

	                // Forwards the first progress string, such as the connecting message, to
	                // onStatusChanged.
	                protected void onProgressUpdate(String... progress) {

	                	super.onProgressUpdate(progress);
	                	
	                	if (progress != null) {
	            			ProjectSyncFragment.this.onStatusChanged(progress[0]);
	                	}
	                }
	                
	                @Override
	                protected void finishSync(Boolean success) {

			            super.finishSync(success);

	            		// Also requires an attached activity; a completed fragment or a failed
	            		// load both go to showSyncFailure.
	            		if (!isCompleted() && success && getActivity() != null) {

	            			startUploadTask();
	            		} else {

		            		showSyncFailure();
	            		}
	                }

	                protected void handleCancelled(Boolean success) {

		    			// Cancelling counts as a failure and adds a timeout toast.
		    			showSyncFailure();
	            		
	            		DialogUtils.showShortToast(AppContextProvider.getAppContext(), "Get connection timed out ...");            		
	                }
				};

				asyncLoadTask.execute();
			}
		}
	}

	/**
	 * Stage 6 gets no UploadTask: onVersionResult receives SAME with shouldUpload set, so it goes
	 * straight to the upload branch with migrateKey as the remote version.
	 */
	private void startUploadTask() {

		if (stage == 6) {
			
			shouldUpload = true;
			
			onVersionResult(DriveHelper.STATUS_SAME, migrateKey, getAppFile(), remoteTimestamp);
		} else {
			
			onStatusChanged(AppContextProvider.getAppContext().getString(R.string.google_drive_connected));

			shouldUpload = false;

			// Local changes are looked for only when not forced and the current user has no drive
			// account; otherwise shouldUpload stays false.
			if (!forceUpload && !AppUtils.hasDriveAccount(AppContextProvider.getInstance().getCurrentUserId())) {

				shouldUpload = hasLocalRecords(remoteTimestamp);
			}

			// The task receives this fragment as its callback and the timestamp read during the
			// load.
			uploadTask = new UploadTask(ProjectSyncFragment.this,
					getAppFile(),
					remoteTimestamp,
					syncStates,
					projectId,
					shouldUpload);

			uploadTask.execute();
		}
	}

	/**
	 * Picks a migration failure text first, then the generic connection failure, and reports
	 * STATUS_FAILURE with no icon update.
	 */
	private void showSyncFailure() {

		String failureMessage = "";

		if (oldAppFailed) {

			failureMessage = AppContextProvider.getAppContext().getString(R.string.mab_compat_new_app_fail_msg_ow);
		} else if (newAppFailed) {

			failureMessage = AppContextProvider.getAppContext().getString(R.string.mab_compat_new_app_fail_msg_nw);
		} else {

			failureMessage = AppContextProvider.getAppContext().getString(R.string.google_drive_connection_failed);
		}

		onStatusChanged(failureMessage);

		hideProgress();

		notifySyncResult(DriveHelper.STATUS_FAILURE, false, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// In mode 1 a retained fragment has no dialog after recreation; if a sync is running,
		// started or held by a conflict, the dialog is rebuilt, and once a task has started the
		// last message is reapplied.
		if (isDialogMissing()) {
			if (loading || stopRequested || conflicted) {

				showProgress("Loading...", progressMessage, null);
			}

			if (stopRequested) {

				refreshMessage();
			}
		}
	}

	@Override
	public void onStop() {

		// Dismisses the mode 1 dialog whenever the fragment stops; onActivityCreated can show it
		// again.
		hideProgress();

        super.onStop();
	}

	public boolean isStopRequested() {
		return stopRequested;
	}
	
	/**
	 * Waits 500 ms on the calling thread, counts the retry and starts a fresh UploadTask with the
	 * same inputs.
	 */
	private void retrySync() {

		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		retryCount++;

		uploadTask = new UploadTask(ProjectSyncFragment.this,
				getAppFile(),
				remoteTimestamp,
				syncStates,
				projectId,
				shouldUpload);

		uploadTask.execute();
	}
	
	@Override
	public void onVersionResult(String versionResult, String remoteVersion, File appFile, long localVersion) {

		// Clears stopRequested so onActivityCreated no longer restores the message for this run.
		stopRequested = false;

        this.remoteVersion = remoteVersion;
		
		// Once a download has begun, later results only hide progress.
		if (downloadDone) {

			hideProgress();
		} else {

			refreshMessage();

			// Only consecutive LOCKED results accumulate retries.
			if (!versionResult.equals(DriveHelper.STATUS_LOCKED)) retryCount = 0;

			if (versionResult.equals(DriveHelper.STATUS_LATER)) {

				// In mode 3 with nothing to upload, a newer remote copy is reported without
				// downloading; otherwise it is downloaded for merging.
				if (mode == 3 && !shouldUpload) {
					
					hideProgress();

					notifySyncResult(versionResult, false, null);
				} else {
    				runSyncTask(DriveHelper.STATUS_DOWN, this.remoteVersion);

    				downloadDone = true;
				}
			} else if (versionResult.equals(DriveHelper.STATUS_LOCKED)) {

				// The first LOCKED arrives with retryCount 0 and retrySync raises it to 1; the
				// LOCKED that arrives with retryCount 10 shows the toast and reports instead, so
				// ten retries run.
				if (retryCount >= 10) {

					DialogUtils.showShortToast(getActivity(), "There was an issue syncing - please retry in a few minutes.");

					hideProgress();
					
					notifySyncResult(versionResult, false, null);
				} else {

					retrySync();
				}
			} else if (versionResult.equals(DriveHelper.STATUS_EARLIER)) {

				// An earlier local copy is also handled by downloading.
				runSyncTask(DriveHelper.STATUS_DOWN, this.remoteVersion);

				downloadDone = true;
			} else if (versionResult.equals(DriveHelper.STATUS_SAME) || stage == 6) {

				SimpleDateFormat dateFormat = new SimpleDateFormat(ListDatabase.DATETIME_FORMAT);
				Date date;
				
				// timeSince starts as the stored remote date in milliseconds, or 0 if it is absent
				// or unparsable; the upload path overwrites it with the current time.
				long timeSince = 0;
				
				if (remoteDateString != null && !remoteDateString.equals("")) {
					
					try {
						date = dateFormat.parse(remoteDateString);
						timeSince = date.getTime();
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				
				// Before uploading, the app file time and the stored last sync date get the same
				// current-time string, and stampVersionsFromSync runs.
				if (shouldUpload) {
					
					localDateString = ListDatabase.formatNow(ListDatabase.DATETIME_FORMAT);
					
					if (localDateString != null) {
					
						try {
							date = dateFormat.parse(localDateString);
							timeSince = date.getTime();
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					
					getAppFile().setLastModified(timeSince);

					ListDatabase db = new ListDatabase(AppContextProvider.getAppContext());
					AppUtils.openDatabase(db, null, null);

					db.setSharedDbLastSync(projectId, localDateString);
					
					db.stampVersionsFromSync();
					
					db.closeDatabase();
					
					runSyncTask(DriveHelper.STATUS_UP, this.remoteVersion);
				} else {

					// Nothing to upload: store localDateString, which is empty unless an upload
					// ran earlier in this instance, and the passed version as the last sync, then
					// decide whether the icon should be refreshed.
					boolean shouldSetFromLocal = false;
					String propText = null;
					
					ListDatabase db = new ListDatabase(AppContextProvider.getAppContext());
					AppUtils.openDatabase(db, null, null);
					
					if (stage == 5) {
						
						db.setSharedDbResId(projectId, AppContextProvider.getInstance().getCurrentUserId(), false);
					}
					
					db.setSharedDbLastSync(projectId, localDateString);
					
					db.setSharedDbLastSyncVersion(projectId, localVersion);
					
					long os = db.getPropertyVersion(projectId, true);
					long s = db.getPropertyVersion(projectId, false);
					
					// Either property version above serverVersion can trigger the icon, but the
					// remote one counts only when no property text exists. With serverVersion
					// 1000, local 1200 and remote 900 the result is true; non-empty text is then
					// passed for the image, otherwise null selects the shortcut path.
					shouldSetFromLocal = os > serverVersion;
					boolean shouldSetFromRemote = s > serverVersion;
					
					boolean isNewProp = false;
					String newPropText = db.getPropertyText(projectId, Integer.valueOf(-99999), 192, 1);
					
					if (!newPropText.equals("")) isNewProp = true;
					
					shouldSetFromRemote = shouldSetFromRemote && !isNewProp;
					
					boolean shouldSetFromEither = shouldSetFromLocal || shouldSetFromRemote;
					
					propText = newPropText;
					
					db.closeDatabase();
					
					hideProgress();
					
					notifySyncResult(versionResult, shouldSetFromEither, (shouldSetFromLocal && !propText.equals("")) ? propText : null);
				}
			} else if (versionResult.equals(DriveHelper.STATUS_NO_DRIVE_FILE)) {
				// No remote file: ends the run and reports stage 4.
				hideProgress();

				stage = 4;
				notifySyncResult(versionResult, false, null);
			}
		}
	}

	/**
	 * True if the current user has recorded deletions, or if any merge table has a row updated
	 * after remoteTime; the scan stops at the first matching table. With one such row only in the
	 * second table, it returns true after two queries.
	 */
	private boolean hasLocalRecords(long remoteTime) {

		boolean rowsAdded = false;
		
		ListDatabase db = new ListDatabase(AppContextProvider.getAppContext());
		AppUtils.openDatabase(db, null, null);
		
		rowsAdded = DeletedStore.isDeleted(AppContextProvider.getInstance().getCurrentUserId());
		
		if (!rowsAdded) {
			
			for (int i = 0; i < ProjectMergeTask.tableCount; i++) {
				
				Cursor localRows = db.getRowsUpdatedAfterVersion(ProjectMergeTask.tableNames[i], remoteTime);
				rowsAdded = localRows.getCount() > 0;
				localRows.close();
				
				if (rowsAdded) break;
			}
		}
		
		db.closeDatabase();
		
		return rowsAdded;
	}
	
	/**
	 * In mode 1 updates are dropped while no dialog exists; other modes always take them. With
	 * retryCount 3, "Uploading" becomes "Uploading (3 retries)".
	 */
	@Override
	public void onStatusChanged(String status) {

		if (!isDialogMissing()) {

			String retryString = "";

			//Include retry count in messages if > 0
			if (retryCount > 0) retryString = " (" + retryCount + " retries)";
			
			progressMessage = status + retryString;

			refreshMessage();
		}
	}

	/**
	 * Releases the loading guard and marks the run as under way.
	 */
	@Override
	public void onStarted() {
		loading = false;
		stopRequested = true;
	}

	/**
	 * Replaces the remote timestamp given to any later UploadTask.
	 */
	@Override
	public void onVersionChecked(long versionNumber) {
		remoteTimestamp = versionNumber;
	}

	/**
	 * The received id is stored as localTimestamp, the fallback version used after a merge.
	 */
	@Override
	public void onIdFound(long itemId) {
		localTimestamp = itemId;
	}
	
	   /**
	    * Hides progress, then reports at once if there is no version to match or the result is
	    * NO_TRANSFER; otherwise DOWN downloads into a fresh temp file (upDown 2) and UP sends the
	    * app file (upDown 1), while any other result starts nothing.
	    */
	   private void runSyncTask(String versionResult, String versionToMatch) {

			hideProgress();

			if (versionToMatch == null || versionResult.equals(DriveHelper.STATUS_NO_TRANSFER)) {
				
				notifySyncResult(versionResult, false, null);
			} else {

				File localFile = null;
				int upDown = -1;
				
				if (versionResult.equals(DriveHelper.STATUS_DOWN)) {
				
					// Deletes any leftover temp file before it becomes the download target.
					getTempFile().delete();

					fileReplaced = true;

					localFile = getTempFile();

					showProgress(AppContextProvider.getAppContext().getString(R.string.mab_rest_sync_downloading), versionResult, null);

					upDown = 2;
				} else if (versionResult.equals(DriveHelper.STATUS_UP)) {

					localFile = getAppFile();

					showProgress(AppContextProvider.getAppContext().getString(R.string.mab_rest_sync_uploading), versionResult, null);

					upDown = 1;
				}

				if (upDown != -1) {
					// An empty version string starts no transfer.
					if (!versionToMatch.equals("")) {

						// In stage 6 the transfer runs in migration mode with migrateKey;
						// otherwise the key is null.
						boolean migratePremiumApp = (getStage() == 6);
						
						String migKey = migratePremiumApp ? migrateKey : null;
						
						downloadTask = new FileSyncTask(ProjectSyncFragment.this,
								versionToMatch,
								upDown,
								localFile,
								syncStates,
								projectId,
								upDown == 1,
								null,
								migratePremiumApp,
								migKey);

						downloadTask.execute();
					}
				}
			}
	    }
	    
	    /**
	     * Fixed temp path under the app data directory, shared by the download, the merge and the
	     * cleanup in onSyncFinished and onSyncFailed.
	     */
	    protected static File getTempFile() {
	    	
			return new File(Environment.getDataDirectory(), AppUtils.getDataPathPrefix(AppContextProvider.getAppContext().getPackageName()) + "temp.mabtmp1");
	    }
	    
	    @Override
	    public void onComplete(String versionResult, int upDown) {

	        	// Marks a conflict; onCreate starts no load until hideProgress or a "Continuing"
	        	// merge clears it.
	        	conflicted = true;
	    }
	    
	    @Override
	    public void onSuccess(String versionResult, String versionToMatch, int upDown, long newRemoteVer, File localFile) {

			// Handles the end of a file transfer: LOCKED or FAILURE ends the run, a download (2)
			// is merged, and an upload (1) is recorded as the new sync point.
			if (versionResult.equals(DriveHelper.STATUS_LOCKED) || versionResult.equals(DriveHelper.STATUS_FAILURE)) {

    			notifySyncResult(versionResult, false, null);

				hideProgress();
			} else if (upDown == 2) {

				// The new remote version is kept as the fallback for onSyncFinished if the merge
				// reports -1.
				localTimestamp = newRemoteVer;

					hideProgress();
					
					showProgress("Merging changes...", versionResult, null);

					ProjectMergeTask mergeTask = new ProjectMergeTask(ProjectSyncFragment.this,
							getTempFile(),
							projectId,
							shouldUpload);

					// The temp file's time is read before the merge starts, because onSyncFinished
					// deletes the file and copies this time onto the app file.
					lastLocalModified = getTempFile().lastModified();
	            	
					mergeTask.execute();
			} else if (upDown == 1) {
				
				if (!versionResult.equals(DriveHelper.STATUS_FAILURE)) {
					
					// Upload done: store the date and new version as the last sync, update the
					// app-wide max unless in local mode, set the app file time from
					// localDateString, clear recorded deletions and status flag 1 for the current
					// user's id, then run the same icon check as onVersionResult.
					ListDatabase db = new ListDatabase(AppContextProvider.getAppContext());
					AppUtils.openDatabase(db, null, null);
					
					if (stage == 5) {
						
						db.setSharedDbResId(projectId, AppContextProvider.getInstance().getCurrentUserId(), false);
					}
					
					db.setSharedDbLastSync(projectId, localDateString);

					db.setSharedDbLastSyncVersion(projectId, newRemoteVer);
					
					if (!AppContextProvider.localMode) AppContextProvider.getInstance().setMaxAdsMillis(newRemoteVer);
					
					File appFile = getAppFile();

		            SimpleDateFormat dateFormat = new SimpleDateFormat(ListDatabase.DATETIME_FORMAT);
		            Date date;
					try {
						date = dateFormat.parse(localDateString);
						
						appFile.setLastModified(date.getTime());
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					DeletedStore.clearDeletedIds(AppContextProvider.getInstance().getCurrentUserId());

					db.setItemsStatusFlag((int) AppContextProvider.getInstance().getCurrentUser().getId(), 1, false);

					boolean shouldConsider = true;

					boolean shouldSetFromLocal = false;
					String propText = null;
					
					long os = db.getPropertyVersion(projectId, true);
					long s = db.getPropertyVersion(projectId, false);
					
					shouldSetFromLocal = os > serverVersion;
					boolean shouldSetFromRemote = s > serverVersion;
					
					boolean isNewProp = false;
					String newPropText = db.getPropertyText(projectId, Integer.valueOf(-99999), 192, 1);
					
					if (!newPropText.equals("")) isNewProp = true;
					
					shouldSetFromRemote = shouldSetFromRemote && !isNewProp;
					
					shouldConsider = shouldSetFromLocal || shouldSetFromRemote;
					
					propText = newPropText;
					
					db.closeDatabase();
					
        			notifySyncResult(versionResult, shouldConsider, (shouldSetFromLocal && !propText.equals("")) ? propText : null);
				} else {

        			notifySyncResult(versionResult, false, null);
				}

				hideProgress();
			}
		}
	    
		/**
		 * When shouldConsider is true, property text is passed to loadImage along with this
		 * fragment as a BitmapCallback, and without text the shortcut is made at once. The result
		 * then goes to an attached, non-removing activity that implements SyncStatusListener.
		 */
		private void notifySyncResult(String versionResult, boolean shouldConsider, String propItem) {
			
			if (shouldConsider) {

				Log.d("SCUTS", "new icon detected");

				if (propItem != null) {
					
					Log.d("SCUTS", "calling apply string prop");
					AppUtils.loadImage(AppContextProvider.getAppContext(), null, propItem, 160, null, null, null, null, true, ProjectSyncFragment.this, true, -1, true, null, false);
				} else {

					DialogUtils.setDeviceShortcut2(getActivity(), true, 4, AppContextProvider.getInstance().getConsumeProdMessage(), -1, false, false, null);
				}
			}

			if (getActivity() != null && !isRemoving()) {

				if (getActivity() instanceof SyncStatusListener) {
	    			int useStage = stage;
	    			
	    			// Failure flags replace the stage in this order: oldAppFailed 7, newAppFailed
	    			// 8, blockedByOther 9; stage 5 with only newAppFailed set reports 8.
	    			if (oldAppFailed) useStage = 7;
	    			else if (newAppFailed) useStage = 8;
	    			else if (blockedByOther) useStage = 9;

	    			((SyncStatusListener) getActivity()).onSyncStatus(versionResult, useStage, null);
				}
			}
		}
	    
	    @Override
	    public void onMessage(String message) {
	    	
			// Known status codes become localized strings and any other message is shown as given;
			// in mode 1 without a dialog the message is dropped.
			if (!isDialogMissing()) {

		    	if (message.equals(DriveHelper.STATUS_STARTUPLOAD)) message = AppContextProvider.getAppContext().getString(R.string.mab_rest_sync_starting_upload);
		    	else if (message.equals(DriveHelper.STATUS_STARTDOWNLOAD)) message = AppContextProvider.getAppContext().getString(R.string.mab_rest_sync_starting_download);
		    	else if (message.equals(DriveHelper.STATUS_DOWNLOADING)) message = AppContextProvider.getAppContext().getString(R.string.mab_rest_sync_downloading);
		    	else if (message.equals(DriveHelper.STATUS_UPLOADING)) message = AppContextProvider.getAppContext().getString(R.string.mab_rest_sync_uploading);
		    	
		    	progressMessage = message;
				
				refreshMessage();
			}
	    }
	    
	    
	    public boolean isConflicted() {
			return conflicted;
		}

		public boolean isPaused() {
			return paused;
		}

		public boolean isLoading() {
			return loading;
		}
		
		/**
		 * App data file under the same data prefix as the temp file, named by
		 * getConsumeProdMessage.
		 */
		private File getAppFile() {
			return new File(Environment.getDataDirectory(), AppUtils.getDataPathPrefix(AppContextProvider.getAppContext().getPackageName()) + AppContextProvider.getInstance().getConsumeProdMessage());
		}

		/**
		 * Receives the merge outcome; the parameter localTimestamp shadows the field of the same
		 * name.
		 */
		@Override
		public void onSyncFinished(boolean success, String result, long localTimestamp) {
			
			String propItem = null;
        	
			Log.d("DUPE", "onMergeTaskFinished() - success = " + success + " - result = " + result + " - newVersion = " + localTimestamp);
			
			if (success) {

				File appFile = getAppFile();
				
				boolean shouldConsider = true;
				
				// "Upload required": stamps the app file with localDateString and uploads it with
				// remoteVersion as the version to match.
				if (result.equals("Upload required")) {

					SimpleDateFormat dateFormat = new SimpleDateFormat(ListDatabase.DATETIME_FORMAT);
					Date date;
					try {
						date = dateFormat.parse(localDateString);
						
						appFile.setLastModified(date.getTime());
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					FileSyncTask upLoadTask = new FileSyncTask(ProjectSyncFragment.this,
							remoteVersion,
							1, //up
							appFile,
							syncStates,
							projectId,
							!fileReplaced,
							null,
							false,
							null);

					upLoadTask.execute();
				} else if (!result.equals("Sharing files")) {

					// Restores the time captured from the temp file before the merge.
					appFile.setLastModified(lastLocalModified);

					// A -1 from the merge falls back to the version saved when the download
					// completed.
					if (localTimestamp == -1) {

						localTimestamp = this.localTimestamp;
					}

					ListDatabase db = new ListDatabase(AppContextProvider.getAppContext());
					AppUtils.openDatabase(db, null, null);
					
					// Local mode writes the version directly; otherwise the app-wide max is set
					// first and then read back as the stored version.
					if (AppContextProvider.localMode) {

						db.setSharedDbLastSyncVersion(projectId, localTimestamp);
						
				        if (stage == 5) {

				        	db.setSharedDbResId(projectId, AppContextProvider.getInstance().getCurrentUserId(), false);
				        }
					} else {

						AppContextProvider.getInstance().setMaxAdsMillis(localTimestamp);

						if (stage == 5) {

							db.setSharedDbResId(projectId, AppContextProvider.getInstance().getCurrentUserId(), false);
						}

						db.setSharedDbLastSyncVersion(projectId, AppContextProvider.getInstance().getMaxAdsMillis());
					}

					boolean shouldSetFromLocal = false;
					String propText = null;
					
					long os = db.getPropertyVersion(projectId, true);
					long s = db.getPropertyVersion(projectId, false);
					
					shouldSetFromLocal = os > serverVersion;
					boolean shouldSetFromRemote = s > serverVersion;
					
					boolean isNewProp = false;
					String newPropText = db.getPropertyText(projectId, Integer.valueOf(-99999), 192, 1);
					
					if (!newPropText.equals("")) isNewProp = true;
					
					shouldSetFromRemote = shouldSetFromRemote && !isNewProp;
					
					shouldConsider = shouldSetFromLocal || shouldSetFromRemote;
					
					propText = newPropText;
					
					db.closeDatabase();
					
					hideProgress();
					
			        AppUtils.setSyncFlag(AppContextProvider.getInstance().getCurrentUserId(), false);
			        
					notifySyncResult(result, shouldConsider, (shouldSetFromLocal && !propText.equals("")) ? propText : propItem);
				}
			} else if (result.equals("Continuing")) {
				
				stopRequested = false;
				conflicted = false;
				paused = false;
				downloadDone = false;
				
					uploadTask = new UploadTask(ProjectSyncFragment.this,
							getAppFile(),
							remoteTimestamp,
							syncStates,
							projectId,
							shouldUpload);

					uploadTask.execute();
			} else {
				// Any other failure shows a toast and reports the result string unchanged.
				hideProgress();

				DialogUtils.showLongToast(getActivity(), "Sorry - the sync failed. Please try again in a few minutes ...");
				
				notifySyncResult(result, false, null);
			}

    		// Runs on every path, including after the post-merge upload starts, which sends the
    		// app file rather than the temp file.
    		getTempFile().delete();
		}

		@Override
		public void onProgress(String item) {

			progressMessage = item;

			refreshMessage();
		}
		
		/**
		 * Mode 1 shows a ProgressDialog; other modes write the title into the layout and handle
		 * icons. rootView is non-null only when called from onCreateView, so later calls use the
		 * views cached then.
		 */
		private void showProgress(String title, String status, ViewGroup rootView) {
	        
	        Activity activity = getActivity();
	        
			if (activity != null) {
				
				if (mode == 1) {

					progressDialog = ProgressDialog.show(activity, title, status);
				} else {

					if (titleView == null) {
					
						if (rootView != null) titleView = (TextView) rootView.findViewById(R.id.tv_ma_proj_sync_message_title);
					}
					
					if (titleView != null) {
						
						titleView.setText(title);
					}
					
					if (syncIcon == null) {
					
						if (rootView != null) syncIcon = (ImageView) rootView.findViewById(R.id.iv_ma_proj_sync_icon);
					}

					// A drawable found by the name taken from the custom icon key replaces the
					// default icon.
					if (!getCustomIconKey().equals("") && syncIcon != null) {
						syncIcon.setImageResource(DialogUtils.getResourceId(activity, DialogUtils.resourceNameFromUri(getCustomIconKey()), "drawable"));
					}

					boolean isCustomIcon = false;
					
					// Mode 2 with custom icons enabled hides the default icon, loads the key and
					// any URL into the layout, and sets isCustomIcon, whose negation goes to the
					// URL load below.
					if (mode == 2) {
						
						if (AppContextProvider.getInstance().customIconsEnabled) {
						
							if (rootView != null) {
				
								if (syncIcon != null) syncIcon.setVisibility(View.GONE);
								
								AppUtils.loadImage(activity, rootView, getCustomIconKey(), -1, null, null, null, null, false, null, false, -1, false, null, false);
								
								if (getCustomIconUrl() != null && !getCustomIconUrl().equals("")) {
									
									AppUtils.loadImage(activity, rootView, getCustomIconUrl(), -1, null, null, null, null, false, null, false, -1, false, null, false);
								}
								
								isCustomIcon = true;
							}
						}
					}

					// With a URL and an icon view, the image loads into syncIcon and a false
					// result shows the custom icon message; without a URL, the shortcut is created
					// once when showCustomIcon is set.
					if (getCustomIconUrl() != null && !getCustomIconUrl().equals("") && syncIcon != null) {
						
						boolean useIcon = AppUtils.loadImage(activity, null, getCustomIconUrl(), 100, syncIcon, null, null, null, !customIconShown && showCustomIcon, (activity instanceof FileDownloadTask.BitmapCallback) ? (FileDownloadTask.BitmapCallback) activity : null, true, -1, !isCustomIcon, null, false);
						
						if (!useIcon) {
							if (custIconMessageView == null) {
								
								if (rootView != null) custIconMessageView = (TextView) rootView.findViewById(R.id.tv_ma_proj_sync_cust_icon_msg);								
							}
							
							if (custIconMessageView != null) custIconMessageView.setVisibility(View.VISIBLE);
						}
						
						customIconShown = showCustomIcon;
					} else {
						
						if (!customIconShown && showCustomIcon) {

							DialogUtils.setDeviceShortcut2(activity.getApplicationContext(), true, 4, getAppFile().getName(), -1, false, false, null);
							customIconShown = true;
						}
					}
				}
			}
		}

		/**
		 * Mode 1 updates the dialog; other modes show the localized message, and a NO_DRIVE_FILE
		 * message ends the run with stage 4.
		 */
		private void refreshMessage() {

			if (mode == 1) {
				
				updateDialogMessage();
			} else {
	    		
	    		if (messageView != null) messageView.setText(localizeState(progressMessage));
	    		
	    		if (progressMessage.equals(DriveHelper.STATUS_NO_DRIVE_FILE)) {
	    			stage = 4;
	    			notifySyncResult(progressMessage, false, null);
	    		}
			}
		}

		/**
		 * Maps the three version results to readable text; anything else passes through.
		 */
		private String localizeState(String status) {
			
			if (status.equals(DriveHelper.STATUS_SAME)) return AppContextProvider.getAppContext().getString(R.string.mab_rest_no_updates);
			else if (status.equals(DriveHelper.STATUS_LATER)) return AppContextProvider.getAppContext().getString(R.string.mab_rest_getting_updates);
			else if (status.equals(DriveHelper.STATUS_EARLIER)) return AppContextProvider.getAppContext().getString(R.string.mab_rest_app_out_of_sync);
			else return status;
		}
		
	    
	    /**
	     * Clears conflicted in every mode, so a conflict lasts only until progress is hidden.
	     */
	    private void hideProgress() {

			if (mode == 1) {
	    		
	    		dismissDialog();
			}

			conflicted = false;
	    }

		/**
		 * True only in mode 1 with no dialog, which is when status updates are ignored.
		 */
		private boolean isDialogMissing() {

			return mode == 1 && progressDialog == null;
		}

		private void updateDialogMessage() {
			
			if (progressDialog != null) {
	    		progressDialog.setMessage(progressMessage);
	    		
	    		// In dialog mode NO_DRIVE_FILE closes the dialog and reports, leaving stage as it
	    		// is.
	    		if (progressMessage.equals(DriveHelper.STATUS_NO_DRIVE_FILE)) {
	    			dismissDialog();
	    			notifySyncResult(progressMessage, false, null);
	    		}
			}
		}
		
		/**
		 * Nulling the reference after dismissing lets isDialogMissing and onActivityCreated see
		 * that no dialog exists.
		 */
		private void dismissDialog() {
			
			if (progressDialog != null && progressDialog.isShowing()) {
	    		
				progressDialog.dismiss();
				
				progressDialog = null;
			}
		}

	    @Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    		ViewGroup rootView = (ViewGroup) inflater.inflate(
    	            R.layout.mab_proj_sync_frag_new, container, false);

    		// Modes 2 to 6 bind the in-layout views and set a mode-specific headline; mode 1 binds
    		// none and relies on the dialog.
    		if (mode == 6 || mode == 2 || mode == 3 || mode == 4 || mode == 5) {

    			syncIcon = (ImageView) rootView.findViewById(R.id.iv_ma_proj_sync_icon);
    			messageView = (TextView) rootView.findViewById(R.id.tv_ma_proj_sync_message_msg);
    			titleView = (TextView) rootView.findViewById(R.id.tv_ma_proj_sync_message_title);
    			miniAppNameView = (TextView) rootView.findViewById(R.id.tv_ma_proj_sync_miniapp_name);
    			custIconMessageView = (TextView) rootView.findViewById(R.id.tv_ma_proj_sync_cust_icon_msg);
    			
    			if (mode == 2) {
	    		
    				miniAppNameView.setText(AppContextProvider.getAppContext().getString(R.string.mab_general_welcome_to) + AppUtils.LINE_BREAK + appName);
    			} else if (mode == 6) {

    				miniAppNameView.setText(AppContextProvider.getAppContext().getString(R.string.mab_general_migrate_app) + AppUtils.LINE_BREAK + appName);
    			} else if (mode == 3) {
	        	
    				miniAppNameView.setText(AppContextProvider.getAppContext().getString(R.string.mab_general_goodbye_from) + AppUtils.LINE_BREAK + appName);
    			} else if (mode == 5) {
	        	
    				miniAppNameView.setText(AppContextProvider.getAppContext().getString(R.string.mab_rest_syncing_user_data) + AppUtils.LINE_BREAK + appName);
    			} else if (mode == 4) {

    				miniAppNameView.setText(appName);
    			}
    			
    			miniAppDescView = (TextView) rootView.findViewById(R.id.tv_ma_proj_sync_miniapp_desc);
    			
    			if (miniAppDescView != null) {
    				
    				ListDatabase db = new ListDatabase(getActivity());
    				AppUtils.openDatabase(db, null, null);
    				// Description comes from the project's property text and is cut to 140
    				// characters.
    				miniAppDescView.setText(AppUtils.truncate(db.getPropertyText(projectId, Integer.valueOf(-99999), 8, 1), 140));
    				db.closeDatabase();
    			}
    		}
    		
    		// Starts the visible progress once the views exist, passing rootView so the views can
    		// be found.
    		showProgress(AppContextProvider.getAppContext().getString(R.string.mab_rest_sync_starting_process), AppContextProvider.getAppContext().getString(R.string.mab_general_please_wait), rootView);

    		return rootView;
	    }

		public boolean isCompleted() {
			return completed;
		}

		public void setCompleted(boolean completed) {
			this.completed = completed;
		}
		
		public int getStage() {
			return stage;
		}

		public void setStage(int stage) {
			this.stage = stage;
		}

		public String getCustomIconKey() {
			return customIconKey;
		}

		public void setCustomIconKey(String customIconKey) {
			this.customIconKey = customIconKey;
		}

		public String getCustomIconUrl() {
			return customIconUrl;
		}

		public void setCustomIconUrl(String customIconUrl) {
			this.customIconUrl = customIconUrl;
		}

		public void setShowCustomIcon(boolean showCustomIcon) {
			this.showCustomIcon = showCustomIcon;
		}

		/**
		 * The loaded bitmap becomes the device shortcut image, named by the same value as the app
		 * file; a null bitmap is passed on as is.
		 */
		@Override
		public void onBitmapReady(final Bitmap bmp) {
			
    		Log.d("SCUTS", "onMABCustomIconAvailable reached - bmp=" + ((bmp == null) ? "null" : "non-null"));
    		
    		DialogUtils.setDeviceShortcut2(AppContextProvider.getAppContext(), true, 4, AppContextProvider.getInstance().getConsumeProdMessage(), -1, false, false, bmp);
		}

		@Override
		public void onSyncStart() {}

		/**
		 * Ends the run: removes the temp file, hides progress and reports stage 4 with a message
		 * built from two strings around the app name.
		 */
		@Override
		public void onSyncFailed() {

			getTempFile().delete();

			hideProgress();
			
			stage = 4;
			
			notifySyncResult(AppContextProvider.getAppContext().getString(R.string.mab_unsupported_msg_1) + " " + AppContextProvider.getAppContext().getString(R.string.app_name) + " " + AppContextProvider.getAppContext().getString(R.string.mab_unsupported_msg_2), false, null);
		}
		
	    /**
	     * Implemented by the hosting activity to receive each outcome; stage may be a failure
	     * override, and this fragment always passes null as the third argument.
	     */
	    public interface SyncStatusListener {

	    	void onSyncStatus(String versionResult, int stage, String messageActivity);
		}
}
