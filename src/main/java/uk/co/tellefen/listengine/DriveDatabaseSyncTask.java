/*
 * Supplies the Drive-specific hooks for a DriveDbStorage database sync. It finds the local file by
 * looking up a mini-app uuid for the revision and turning it into a database path. It asks for the
 * remote file and version through client and CatalistApi by fileId. It answers shouldRetry and
 * isWifiOnly through setAutoLock calls. Only an instance built from a ListingItem carries
 * fileInfo, which drives isUpdateNeeded and the priority bump after a download. Every database
 * helper opens a fresh ListDatabase through prepareDatabase and closes it before returning.
 */
package uk.co.tellefen.listengine;

import android.database.Cursor;
import android.util.Log;

import com.catalistapp.mab.R;

import java.io.File;

public class DriveDatabaseSyncTask extends DriveDbStorage
{
	/**
	 * Passed as the key to getMiniAppUuid in getLocalName, so it selects which local database file
	 * is the target.
	 */
	private long revision;
	private boolean overwrite;
	/**
	 * Stays null when the id-based constructor is used; then isUpdateNeeded is always false and
	 * onDownloadComplete never bumps a priority.
	 */
	private ListingItem fileInfo;

	public DriveDatabaseSyncTask(DatabaseSyncTask.SyncCallback callback,
								 String id,
								 int source,
								 File targetFile,
								 DriveHelper driveHelper,
								 long revision,
								 boolean overwrite,
								 boolean fromLauncher)
	{
		super(callback, id, source, targetFile, driveHelper, fromLauncher);
		this.revision = revision;
		this.overwrite = overwrite;
	}

	public DriveDatabaseSyncTask(DatabaseSyncTask.SyncCallback callback,
								 ListingItem fileInfo,
								 int source,
								 File targetFile,
								 DriveHelper driveHelper,
								 long revision,
								 boolean overwrite,
								 boolean fromLauncher)
	{
		super(callback, fileInfo.getResId(), source, targetFile, driveHelper, fromLauncher);
		this.revision = revision;
		this.overwrite = overwrite;
		this.fileInfo = fileInfo;
	}

	@Override
	boolean isUpdateNeeded()
	{
		// True only for a listing that exists and is not owned; for example, an owned listing or a
		// task built from a bare id both give false.
		if (fileInfo != null)
		{
			return !fileInfo.isOwned();
		}

		return false;
	}

	@Override
	void prepare()
	{
		super.prepare();

		ListDatabase db = new ListDatabase(AppContextProvider.getAppContext());
		prepareDatabase(db);

		Cursor c = db.getAllMiniApps();

		if (c.moveToFirst())
		{
			c.getInt(c.getColumnIndex("_id"));
		}

		c.close();
		db.closeDatabase();
	}

	@Override
	String getLocalName()
	{
		// The database is opened, queried and closed before the path is built, so no connection
		// outlives this call.
		ListDatabase db = new ListDatabase(AppContextProvider.getAppContext());
		prepareDatabase(db);

		String fileName = db.getMiniAppUuid(revision);

		db.closeDatabase();

		// should contain full path already
		String dbPath = AppUtils.getDatabasePath(AppContextProvider.getAppContext(), fileName);

		return dbPath;
	}

	public void prepareDatabase(ListDatabase db)
	{
		AppUtils.openDatabase(db, null, null);
	}

	@Override
	com.google.api.services.drive.model.File getRemoteFile()
	{
		String ext = AppContextProvider.getAppContext().getString(R.string.mab_extracted_database_file_extension);
		// The second argument is the inverse of isUpdateNeeded, so an unowned listing asks for the
		// file with false and everything else with true.
		return client.getFile(fileId, !isUpdateNeeded(), ext, false);
	}

	@Override
	long getFileVersion(com.google.api.services.drive.model.File remoteFile)
	{
		// The version is read from CatalistApi by fileId, not from the Drive metadata passed in.
		return CatalistApi.getListingVersion(fileId);
	}

	@Override
	public boolean shouldRetry()
	{
		// get the access result and act on it
		String access = CatalistApi.setAutoLock(fileId, false);

		// Any non-null reply from setAutoLock(fileId, false) counts as a reason to retry; only
		// null gives false.
		return (access != null);
	}

	@Override
	public boolean isWifiOnly()
	{
		// get the access result and act on it
		String access = CatalistApi.setAutoLock(fileId, true);

		Log.d("BGSYNC", "lock result = " + access);

		// Only the two exact reply strings give true; null or any other text, such as an error
		// message, gives false.
		return ("locked OK".equals(access) || "already locked".equals(access));
	}

	@Override
	public boolean isMobileBlocked()
	{
		// Reports the overwrite flag given at construction.
		return overwrite;
	}

	@Override
	void onDownloadComplete()
	{
		super.onDownloadComplete();

		// The bump runs only in modes 2 and 3 and only for a priority of 0 or more; for example,
		// priority 4 becomes 5 and is written back with addListing, while -1 is left as is.
		if (mode == 2 || mode == 3)
		{
			// let's bump the version up
			if (fileInfo != null && fileInfo.getPriority() > -1)
			{
				fileInfo.setPriority(fileInfo.getPriority() + 1);
				CatalistApi.addListing(fileInfo);
			}
		}
	}

	@Override
	File resolveFile(File targetFile)
	{
		// obfuscate
		return TempFileObfuscator.obfuscateToTemp(targetFile);
	}

	@Override
	void onFileReady(File targetFile, String fileName)
	{
		// The local target is deleted first, and then the pending sync flag keyed by fileName is
		// cleared.
		targetFile.delete();

		// the file is uploaded, so its pending sync request is done
		AppContextProvider.getInstance().setSyncRequested(fileName, false);
	}

	@Override
	void onStreamComplete()
	{
		// protect the file now it has finished downloading
		TempFileObfuscator.loadProtected(target);
	}

	@Override
	String getRemoteName()
	{
		return "application/octet-stream";
	}

	@Override
	boolean isRestart()
	{
		return false;
	}
}
