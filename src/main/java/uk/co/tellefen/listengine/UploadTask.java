/*
 * Version check for a shared database file on Drive. The remote file is fetched by resource id
 * through the client's getFileInfo, with a file extension from resources. The file name is either
 * passed in or read lazily from the local list database by row id, and the lock requirement
 * follows the readOnly flag.
 */
package uk.co.tellefen.listengine;

import com.catalistapp.mab.R;

import java.io.File;

/**
 * Version check for a shared database file, looked up on Google Drive by its
 * resource id
 */
public class UploadTask extends DriveVersionCheckTask {

	public UploadTask(DriveVersionCheckTask.VersionCheckCallback listener, File localFile,
			long driveFileId, DriveHelper options, long rowId, boolean readOnly) {
		super(listener, localFile, driveFileId, options);
		this.rowId = rowId;
		this.readOnly = readOnly;
	}

	public UploadTask(DriveVersionCheckTask.VersionCheckCallback listener, File localFile,
			long driveFileId, DriveHelper options, long rowId, boolean readOnly,
			String name) {
		super(listener, localFile, driveFileId, options);
		this.rowId = rowId;
		this.name = name;
		this.readOnly = readOnly;
	}

	/**
	 * Row in the local list database whose shared resource id gives the file name.
	 */
	private long rowId = 0;

	@Override
	com.google.api.services.drive.model.File findRemoteFile(String resId) {
		return client.getFileInfo(resId, true,
				AppContextProvider.getAppContext().getResources()
						.getString(R.string.mab_extracted_database_file_extension));
	}
	private String name;

	@Override
	String getFileName() {
		// The first call opens the list database, reads the shared resource id for rowId and
		// closes it again; the result is cached, though a null result is looked up again on the
		// next call.
		if (name == null) {
			ListDatabase db = new ListDatabase(
					AppContextProvider.getAppContext());
			AppUtils.openDatabase(db, null, null);
			name = db.getSharedDbResId(rowId);
			db.closeDatabase();
		}
		return name;
	}
	private boolean readOnly = false;
	
	/**
	 * Read-only copies report that they need a lock.
	 */
	@Override
	public boolean requiresLock() {
		return readOnly;
	}
}
