package uk.co.tellefen.listengine;

import java.io.File;

/** Looks up the list engine database on Google Drive by its title **/
public class DbCopyTask extends DbDateCheckTask{
	
	public DbCopyTask(SyncListener listener, File localFile,
			DriveHelper engine) {
		super(listener, localFile, engine);
	}

	@Override
	com.google.api.services.drive.model.File findDriveFile(String title) {
		// The fileId argument is ignored; the database is always found by its fixed title.
		return engine.findFileByTitle("listEngineDb");
	}

	@Override
	String getDriveId() {
		// Looked up by title instead of id
		return null;
	}
}
