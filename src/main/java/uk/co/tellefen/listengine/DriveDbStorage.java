/*
 * Fixes the remote side of a database sync to one SQLite file. The Drive file is found by title
 * using the local name "listEngineDb", with a MIME type as remote name and "appfolder" as path,
 * while subclasses supply the rest of DatabaseSyncTask.
 */
package uk.co.tellefen.listengine;

import java.io.File;

/**
 * Drive storage settings for the list engine SQLite database
 */
public abstract class DriveDbStorage extends
		DatabaseSyncTask {

	public DriveDbStorage(DatabaseSyncTask.SyncCallback listener, String driveId,
			int mode, File localFile, DriveHelper options, boolean readOnly) {
		super(listener, driveId, mode, localFile, options, readOnly);
	}

	@Override
	com.google.api.services.drive.model.File getRemoteFile() {
		// The title searched for is the local name, so local and remote files share
		// "listEngineDb".
		return client.findFileByTitle(this.getLocalName());
	}

	@Override
	String getRemoteName() {
		return "application/x-sqlite3";
	}

	@Override
	boolean isRemote() {
		return true;
	}

	@Override
	String getRemotePath() {
		return "appfolder";
	}

	@Override
	String getLocalName() {
		// Database filename used locally
		return "listEngineDb";
	}
}
