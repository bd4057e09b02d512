/*
 * Compares a local version number with the version recorded for the matching remote file, off the
 * UI thread. lookupRemoteName finds the remote file by getFileName, optionally requires a lock,
 * reads the remote version from CatalistApi.getListingVersion and publishes STATUS_LATER,
 * STATUS_SAME or STATUS_EARLIER. Intermediate messages go to onStatusChanged. onFinished passes
 * the last status, the returned name, the local file and remoteId to onVersionResult, then drops
 * the listener.
 */
package uk.co.tellefen.listengine;

import android.os.AsyncTask;

import com.catalistapp.mab.R;

import java.io.File;

public abstract class DriveVersionCheckTask extends AsyncTask<String, String, String>
{

	protected final File   localFile;
	/**
	 * @return the localVersion
	 */
	public long getLocalVersion()
	{
		return localVersion;
	}

	private       long                localVersion  = 0;
	/**
	 * Stays -1 unless a remote file is found and any lock succeeds.
	 */
	public        long                remoteId      = -1;
	private       VersionCheckCallback listener;
	DriveHelper client;
	/**
	 * Stays empty when no local or remote file is found, since those cases only publish progress.
	 */
	private       String              statusMessage = "";

	public DriveVersionCheckTask(VersionCheckCallback listener, File localFile, long localVersion,
	                             DriveHelper client)
	{
		this.listener = listener;
		this.localFile = localFile;
		this.localVersion = localVersion;
		this.client = client;
	}

	@Override
	protected void onPreExecute()
	{
		listener.onStarted();
	}

	@Override
	protected String doInBackground(String... params)
	{
		return lookupRemoteName(params);
	}

	@Override
	protected void onProgressUpdate(String... progress)
	{
		onProgressMessage(progress);
	}

	@Override
	protected void onPostExecute(String returnValue)
	{
		onFinished(returnValue);
	}

	protected String lookupRemoteName(String... params)
	{
		String name = null;
		// A null local file publishes STATUS_NO_LOCAL_FILE and returns a null name.
		if (localFile != null)
		{
			publishProgress(AppContextProvider.getAppContext().getResources().getString(R.string.mab_rest_sync_checking_version) + " (" + localVersion + ")");
			listener.onVersionChecked(localVersion);
			name = getFileName();
			com.google.api.services.drive.model.File file = findRemoteFile(name);
			if (file != null)
			{
				boolean lockMethodSuccessful = true;
				// requiresLock defaults to false; when it is true and the lock fails,
				// STATUS_LOCKED is published and no comparison is made.
				if (requiresLock())
				{
					lockMethodSuccessful = isRemoteLocked();
					if (!lockMethodSuccessful)
					{
						statusMessage = DriveHelper.STATUS_LOCKED;
						publishProgress(statusMessage);
					}
				}
				if (lockMethodSuccessful)
				{
					// Falls back to the Drive id when getFileName gave null.
					if (name == null) name = file.getId();
					if (name != null)
					{
						remoteId = CatalistApi.getListingVersion(name);
						listener.onIdFound(remoteId);
						long local = getLocalVersion();
						// With local version 5, a remote 7 gives STATUS_LATER, 5 gives STATUS_SAME
						// and 3 gives STATUS_EARLIER.
						if (remoteId > local)
							statusMessage = DriveHelper.STATUS_LATER;
						else
							if (remoteId == local)
								statusMessage = DriveHelper.STATUS_SAME;
							else
								statusMessage = DriveHelper.STATUS_EARLIER;
						publishProgress(statusMessage);
					}
					else
					{
						publishProgress("Problem getting id of file");
					}
				}
			}
			else
			{
				publishProgress("No file found on Google Drive");
				publishProgress(DriveHelper.STATUS_NO_DRIVE_FILE);
			}
		}
		else
			publishProgress(DriveHelper.STATUS_NO_LOCAL_FILE);
		return name;
	}

	protected void onFinished(String status)
	{
		listener.onVersionResult(statusMessage, status, localFile, remoteId);
		listener = null;
	}

	protected void onProgressMessage(String... progress)
	{
		listener.onStatusChanged(progress[0]);
	}

	public boolean isRemoteLocked()
	{
		// The lock counts only when setAutoLock returns exactly "locked OK".
		return (CatalistApi.setAutoLock(getFileName(), true).equals("locked OK"));
	}

	public boolean requiresLock()
	{
		return false;
	}

	abstract com.google.api.services.drive.model.File findRemoteFile(String name);

	abstract String getFileName();

	public interface VersionCheckCallback
	{
		public void onVersionResult(String message, String name, File localFile, long remoteVersion);

		public void onVersionChecked(long localVersion);

		public void onStatusChanged(String message);

		public void onIdFound(long remoteId);

		public void onStarted();
	}

}
