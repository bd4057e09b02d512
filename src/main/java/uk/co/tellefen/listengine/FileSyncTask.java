package uk.co.tellefen.listengine;

import java.io.File;

/**
 * Sync task for a shared or private list database; it decides whether the remote copy may be
 * touched and registers the server-side records after a download.
 */
public class FileSyncTask extends DriveDatabaseSyncTask {

    /** Shared folder ID, empty if not shared **/
    private String folderId = "";

    /** Stores settings from database needed to compare with server **/
    private ListingItem database = null;

    private long version;

    private boolean forceSync;

    private String checksum;

    public FileSyncTask(DatabaseSyncTask.SyncCallback listener, String driveId, int mode,
		File localFile, DriveHelper syncState, long version, boolean forceSync, String folderId, boolean readOnly, String checkSum) {
	super(listener, driveId, mode, localFile, syncState, version,forceSync, readOnly);
	this.version = version;
	this.forceSync = forceSync;
	// A null folderId leaves the empty string in place, which prepareDatabase reads as not shared.
	if (folderId != null) {
		this.folderId = folderId;
	}
	this.checksum = checkSum;
    }
    
    @Override
    public void prepareDatabase(ListDatabase db) {
    	// Only pass the folder when shared
    	if (folderId.equals("")) {
    		// An empty folder id means the private database, so no folder and no shared flag are
    		// passed.
    		AppUtils.openDatabase(db, null, null);
    	} else {
    		AppUtils.openDatabase(db, folderId, true);
    	}
    }
    
    /**
     * @return whether the sync should proceed, false if the database is owned
     */
    @Override
    boolean isUpdateNeeded() {
    	// We need to check if it's ok to upload etc.
    	ListDatabase db = new ListDatabase(AppContextProvider.getAppContext());
    	// The database has to be configured before MiniAppSharing reads its settings, or the
    	// shared and private stores would be confused.
    	prepareDatabase(db);
    	database = new ListingItem(db, version);
    	db.closeDatabase();
    	// Returns false when the database is owned, so owned databases skip the update.
    	return (!database.isOwned());
    }
    
    
    @Override
    boolean verifyDownload() {
    	// Returns false when isUpdateNeeded has not run yet or no checksum was given.
    	if (database==null) {
    		return false;
    	}
    	if (checksum==null) {
    		return false;
    	}
    	
		// The three server calls run in order and stop at the first failure, so a listing is added
		// only after both renames succeed.
		boolean ok = CatalistApi.renameMigrationVersion(this.checksum,
				database.getUuid());
		if (ok) {
			ok = CatalistApi.renameMigrationList(this.checksum, database);
		}
		if (ok) {
		    ok = CatalistApi.addListing(database);

		}
		return ok;
    }
    
    @Override
    boolean checkIntegrity() {
    	if (database==null) {
    		return false;
    	}
    	if (checksum==null) {
    		return false;
    	}
		// Same preconditions as verifyDownload: without stored settings or a checksum nothing is
		// sent.
		boolean ok = CatalistApi.storeGdriveResId(this.checksum,
				database.getUuid());
		return ok;
    }

	@Override
	File findFile(Long driveId) {
		return MabPreloadService.getPreloadFile(this.fileId, driveId);
	}
}
