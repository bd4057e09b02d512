/*
 * Runs one Drive sync off the UI thread: mode 1 uploads the local target file, and modes 2 and 3
 * download a remote file into target. The AsyncTask callbacks forward to SyncCallback:
 * onPreExecute calls onComplete, progress strings go to onMessage, and the final status string
 * with fileId, mode, the tracker's row id and target goes to onSuccess. sync holds the whole flow
 * and calls overridable hooks, most of which default to no-ops or pass-through values. fileId and
 * tracker are shared state, and if either is null when sync reaches its end, the result is
 * STATUS_FAILURE.
 */
package uk.co.tellefen.listengine;

import android.os.AsyncTask;

import com.catalistapp.mab.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public abstract class DatabaseSyncTask extends AsyncTask<Void, String, String>
{

	/**
	 * Holds the row id reported to the listener; an update upload replaces it with updateFile's
	 * result, and if that is null deliverResult reports -1.
	 */
	protected RowIdHolder tracker                       = new RowIdHolder();
	protected final File   target;
	int                    mode;
	String                 fileId;
	private final      SyncCallback listener;
	/**
	 * When true, an upload always creates a new remote file, runs verifyDownload before the upload
	 * and runs checkIntegrity after it.
	 */
	private            boolean      force = false;
	protected DriveHelper client;

	/**
	 * 
	 * @param listener
	 * @param fileId
	 *            - the id of the Drive file to operate on.
	 * @param mode
	 *            - 1 to upload, 2 or 3 to download
	 * @param target
	 *            - the local representation of, or destination for, the file
	 * @param client
	 *            - the Drive client
	 * @param force
	 *            - always create a new remote file when uploading
	 */
	public DatabaseSyncTask(SyncCallback listener, String fileId, int mode, File target, DriveHelper client,
	                        boolean force)
	{
		this.listener = listener;
		this.target = target;
		this.fileId = fileId;
		this.mode = mode;
		this.client = client;
		this.force = force;
	}

	@Override
	protected void onPreExecute()
	{
		// The listener's onComplete is invoked here, before any background work runs.
		listener.onComplete(fileId, mode);
		AppContextProvider.getInstance().setAudioTracks((List) null);
		// The service is switched off with argument 10, and deliverResult switches it back on with
		// argument 11 after a successful restart download.
		DialogUtils.toggleMasterListService(AppContextProvider.getAppContext(), false, 10);
	}

	@Override
	protected String doInBackground(Void... params)
	{
		return sync(params);
	}

	@Override
	protected void onProgressUpdate(String... progress)
	{
		reportProgress(progress);
	}

	@Override
	protected void onPostExecute(String returnValue)
	{
		deliverResult(returnValue);
	}


	protected String sync(Void... args)
	{
		// Defaults to false; a missing client is only built when this is true, and the value is
		// also passed to openDownload and, negated, to updateFile.
		boolean updateNeeded = isUpdateNeeded();

		if (client == null && updateNeeded == true)
		{
			DriveUtils.init();
			client = new DriveHelper(true);

			client.initFromCallback(null, DriveUtils.AccountStore.loadAccountName());
			// A failed service check returns before any progress is published.
			if (!client.checkService())
				return DriveHelper.NO_PERMISSION_STATUS;
		}

		publishProgress(mode == 1 ? DriveHelper.STATUS_STARTUPLOAD : DriveHelper.STATUS_STARTDOWNLOAD);
		if (mode == 1)
		{
			prepare();
			String name = getRemoteName();
			publishProgress(DriveHelper.STATUS_UPLOADING);

			File latestFile = resolveFile(target);
			if (latestFile == null)
				return DriveHelper.STATUS_FAILURE;
			// Fails when the local name is exactly "null." followed by the extracted-database
			// extension resource.
			if (getLocalName().equals("null." + AppContextProvider.getAppContext().getResources().getString(R.string.mab_extracted_database_file_extension)))
				return DriveHelper.STATUS_FAILURE;
			// verifyDownload failing gives PRE_MIG_FAIL_STATUS, and a later checkIntegrity failure
			// gives POST_MIG_FAIL_STATUS.
			if (force)
				if (!verifyDownload())
					return DriveHelper.PRE_MIG_FAIL_STATUS;

			if (fileId == null || force)
			{
				// When isRemote is false nothing is created, so fileId keeps its earlier value and
				// a null one ends in STATUS_FAILURE.
				if (isRemote())
				{
					fileId = client.createFileWithProgress(getRemotePath(), getLocalName(),
					                                       name, latestFile, tracker);
					if (force)
					{
						tracker.setRowId(CatalistApi.getListingVersion(fileId));
						if (!checkIntegrity())
							return DriveHelper.POST_MIG_FAIL_STATUS;
					}
				}
			}
			else
			{
				// With the default hooks the update always runs; STATUS_LOCKED is returned only
				// when mobile is blocked and wifi-only is false.
				if (!isMobileBlocked() || isWifiOnly())
				{
					tracker = client.updateFile(fileId, getLocalName(),
					                            name, null, latestFile, !updateNeeded);

					onFileReady(latestFile, fileId);
				}
				else
					return DriveHelper.STATUS_LOCKED;
			}
		}
		else if (mode == 2 || mode == 3)
		{
			try
			{
				File targetFile;
				long version = 0;
				OutputStream fileStream;
				InputStream resultStream;
				long rowId = 0;
				String contentURL = "";
				publishProgress(DriveHelper.STATUS_DOWNLOADING);
				com.google.api.services.drive.model.File remoteFile = getRemoteFile();
				boolean done = false;
				if (remoteFile != null)
				{
					// First tries to reuse a local file matched to the remote version by renaming
					// it onto target, which only happens when fileRenameEnabled is set.
					targetFile = findFile(remoteFile.getVersion());
					boolean renamed = false;
					if (AppContextProvider.fileRenameEnabled && targetFile != null && targetFile.exists())
						renamed = true;
					if (renamed)
						done = targetFile.renameTo(target);
				}

				if (done)
				{
					if (remoteFile.getModifiedDate() != null)
						version = remoteFile.getModifiedDate().getValue();
					// version stays 0 when the remote file has no modified date, so target's
					// last-modified time becomes 0.
					target.setLastModified(version);
					rowId = getFileVersion(remoteFile);
					tracker.setRowId(rowId);
				}
				else
				{
					if (remoteFile != null)
					{
						contentURL = remoteFile.getTitle();
						if (remoteFile.getModifiedDate() != null)
							version = remoteFile.getModifiedDate().getValue();

						rowId = getFileVersion(remoteFile);
						tracker.setRowId(rowId);
					}
					// contentURL is the remote title, or empty when no remote file was found.
					resultStream = client.openDownload(fileId, contentURL, new LongWrapper(0L), updateNeeded);

					// With no stream nothing was downloaded: the download fails, and target is
					// left as it was.
					if (resultStream == null)
						throw new IOException("Nothing to download for " + fileId);
					// Opening the stream truncates any existing target before the copy starts.
					fileStream = new FileOutputStream(target);
					if (resultStream != null)
					{
						final int BUFFER_SIZE = 8192;
						final byte[] buffer = new byte[BUFFER_SIZE];
						int read = BUFFER_SIZE;
						int entireFile = 0;
						// Copies in 8192-byte chunks and publishes the running total after each
						// one; a 20000-byte file read in full chunks gives 8192, 16384 and 20000.
						while (resultStream != null && (read = resultStream.read(buffer)) > 0)
						{
							fileStream.write(buffer, 0, read);
							entireFile += read;
							publishProgress("Downloaded " + Integer.valueOf(entireFile).toString() + " bytes");
						}
						onStreamComplete();
						// Set the local file version to match the remote file in order to know
						// when its time to download an updated copy
						target.setLastModified(version);
						resultStream.close();
						fileStream.close();
					}
					onDownloadComplete();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// Clearing fileId on any I/O error makes sync fall through to STATUS_FAILURE and
				// hands the listener a null fileId.
				fileId = null;
			}
		}
		// After an upload, the Drive version is stored both in tracker and through
		// CatalistApi.putListingVersion; shouldRetry's result is ignored.
		if (mode == 1 && fileId != null && tracker != null)
		{
			com.google.api.services.drive.model.File file = client.getFileInfo(fileId, true, AppUtils.getFileExtension(target.getName()));
			if (file != null)
			{
				long version = file.getVersion();
				tracker.setRowId(version);
				CatalistApi.putListingVersion(fileId, version);
			}
			shouldRetry();
		}
		if (fileId != null && tracker != null)
		{
			return mode == 2 || mode == 3 ? DriveHelper.STATUS_DOWN
					: DriveHelper.STATUS_UP;
		}

		shouldRetry();
		return DriveHelper.STATUS_FAILURE;
	}

	// return the file associated with the given id; none by default
	File findFile(Long id)
	{
		return null;
	}

	// Subclasses may substitute another file for the given one before upload. By default the
	// file is returned unchanged.
	File resolveFile(File archive)
	{
		return archive;
	}

	void onFileReady(File file, String id)
	{
	}

	long getFileVersion(com.google.api.services.drive.model.File file)
	{
		return file.getVersion();
	}

	protected void deliverResult(String returnValue)
	{
		// Only a mode 2 restart that did not fail turns the service back on and queues all rows
		// before the listener is told.
		if (isRestart() && mode == 2)
			if (!returnValue.equals(DriveHelper.STATUS_FAILURE))
			{
				DialogUtils.toggleMasterListService(AppContextProvider.getAppContext(), true, 11);
				DialogUtils.queueAllRows(AppContextProvider.getAppContext());
			}
		listener.onSuccess(returnValue, fileId, mode, tracker == null ? -1L : tracker.getRowId(), target);
	}

	protected void reportProgress(String... progress)
	{
		// Only the first progress string is forwarded, which matches sync publishing one string at
		// a time.
		listener.onMessage(progress[0]);
	}

	boolean isUpdateNeeded()
	{
		return false;
	}

	public boolean shouldRetry()
	{
		return false;
	}

	void prepare()
	{
	}

	void onStreamComplete()
	{
	}

	void onDownloadComplete()
	{
	}

	abstract boolean isRestart();

	boolean verifyDownload()
	{
		return true;
	}

	boolean checkIntegrity()
	{
		return true;
	}

	public boolean isWifiOnly()
	{
		return false;
	}

	public boolean isMobileBlocked()
	{
		return false;
	}


	abstract String getRemoteName();

	abstract com.google.api.services.drive.model.File getRemoteFile();

	abstract boolean isRemote();

	abstract String getRemotePath();

	abstract String getLocalName();

	public interface SyncCallback
	{
		public void onComplete(String fileId, int mode);

		public void onSuccess(String message, String fileId, int mode, long newVersion, File target);

		public void onMessage(String status);
	}

}
