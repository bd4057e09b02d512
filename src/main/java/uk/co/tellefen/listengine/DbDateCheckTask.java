package uk.co.tellefen.listengine;

import android.os.AsyncTask;
import android.text.format.DateFormat;

import java.io.File;
import java.util.Date;

/**
 * Compares the last modified date of a local file with its copy on Google
 * Drive
 */
public abstract class DbDateCheckTask extends
		AsyncTask<String, String, String> {

	private final SyncListener listener;

	protected final File localFile;

	DriveHelper engine;

	private String status = "";

	public interface SyncListener {

		/**
		 * Updates progress
		 * 
		 * @param caption
		 *            Description of what state of check we're in
		 */
		public void onProgress(String caption);

		/**
		 * Provides the result of the check
		 */
		public void onComplete(String state, String DriveFileId,
				File localFile);

		/**
		 * Provides the formatted last modified date of the local file
		 * 
		 * @param caption
		 */
		public void onStatus(String caption);

		/**
		 * Provides the formatted last modified date of the Google Drive file
		 * 
		 * @param date
		 */
		public void onDate(String date);

		/**
		 * Called from onPreExecute
		 */
		void onPrepare();
	}

	public DbDateCheckTask(SyncListener listener, File localFile,
			DriveHelper engine) {
		super();
		this.listener = listener;
		this.localFile = localFile;
		this.engine = engine;
	}

	@Override
	protected String doInBackground(String... params) {
		return runCheck(params);
	}

	@Override
	protected void onPostExecute(String fileId) {
		reportResult(fileId);
	}

	@Override
	protected void onProgressUpdate(String... progress) {
		reportProgress(progress);
	}

	@Override
	protected void onPreExecute() {
		listener.onPrepare();
	}

	/** Last modified time of the local file **/
	private long localModified;

	public long getLastModified() {
		return localModified;
	}

	protected String runCheck(String... params) {
		String fileId = null;
		if (localFile != null) {
			// lastModified returns 0 when the file does not exist, which then compares as earlier
			// than any Drive date.
			localModified = localFile.lastModified();
			Date d = new Date(localModified);
			String date = formatDate(d);
			this.publishProgress("Local file last update = " + date);
			// onStatus is called on the background thread, not through publishProgress.
			this.listener.onStatus(date);
			
			fileId = getDriveId();
			com.google.api.services.drive.model.File dbFile = findDriveFile(fileId);
			if (dbFile != null) {
				// Subclasses that look up by title return a null id, so the id is then taken from
				// the found Drive file.
				fileId = fileId == null ? dbFile.getId() : fileId;

				if (fileId != null) {
					long remoteTime = dbFile.getModifiedDate().getValue();
					long localTime = this.getLastModified();
					d = new Date(remoteTime);
					date = formatDate(d);
					this.listener.onDate(date);
					// Exact millisecond comparison: a copy one millisecond apart counts as later
					// or earlier, not same.
					if (remoteTime > localTime) {
						status = DriveHelper.STATUS_LATER;
					} else if (remoteTime == localTime) {
						status = DriveHelper.STATUS_SAME;
					} else {
						status = DriveHelper.STATUS_EARLIER;
					}
					this.publishProgress(status);
				} else {
					this.publishProgress("Problem getting id of file");
				}
			} else {
				this.publishProgress("No file found on Google Drive");
				// Publishes the status code after the readable text so the last progress message
				// is the one the listener acts on.
				this.publishProgress(DriveHelper.STATUS_NO_DRIVE_FILE);
				status = DriveHelper.STATUS_NO_DRIVE_FILE;
			}
		} else {
			// No status is set here, so onComplete receives the empty string and a null id.
			this.publishProgress(DriveHelper.STATUS_NO_LOCAL_FILE);
		}
		return fileId;
	}

	protected void reportResult(String fileId) {
		this.listener.onComplete(status, fileId, this.localFile);
	}

	protected void reportProgress(String... progress) {
		// Only the first value is passed on; a call with no values would fail.
		this.listener.onProgress(progress[0]);
	}

	/**
	 * Finds the file on Google Drive that matches local DB, if there is one
	 * @param fileId 
	 */
	abstract com.google.api.services.drive.model.File findDriveFile(String fileId);

	abstract String getDriveId();

	private String formatDate(Date d) {
		return DateFormat.getDateFormat(AppContextProvider.getAppContext())
				.format(d)
				+ " ("
				+ DateFormat.getTimeFormat(AppContextProvider.getAppContext())
						.format(d) + ")";
	}
}
