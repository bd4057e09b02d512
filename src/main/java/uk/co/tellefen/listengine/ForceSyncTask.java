/*
 * Runs the DriveDbStorage sync unchanged except that isRestart answers true, where
 * DriveDatabaseSyncTask answers false.
 */
package uk.co.tellefen.listengine;

import java.io.File;

public class ForceSyncTask extends DriveDbStorage
{
	public ForceSyncTask(DatabaseSyncTask.SyncCallback callback,
						 String resId,
						 int source,
						 File targetFile,
						 DriveHelper driveHelper,
						 boolean fromLauncher)
	{
		super(callback, resId, source, targetFile, driveHelper, fromLauncher);
	}

	@Override
	boolean isRestart()
	{
		return true;
	}
}
