/*
 * Downloads the newest shared list database for the signed-in user into a file named by its
 * version. startPreloadService passes the user id as the UUID extra. onHandleIntent starts
 * checkVersion and then waits on preloadLatch, so the worker thread stays busy until the
 * asynchronous steps finish. The version fetch calls onIdFound, which either counts the latch down
 * or starts downloadDatabase. The download then calls onStatusChanged, which deletes older
 * versioned files and counts down; these AsyncTask callbacks run on the main thread while the
 * latch is awaited on the service's worker thread.
 */
package uk.co.tellefen.listengine;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.catalistapp.mab.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class MabPreloadService extends IntentService implements
		DriveVersionCheckTask.VersionCheckCallback {

	/**
	 * A new latch with a count of one is made for each preload. One branch of onIdFound, or
	 * onStatusChanged, counts it down once, which lets onHandleIntent return.
	 */
	private CountDownLatch preloadLatch;
	/**
	 * The user id from the current intent, read by the callbacks to name files and to query the
	 * server.
	 */
	private String uuid = "";

	public MabPreloadService() {
		super("MabPreloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Gets data from the incoming Intent
		if (intent != null) {
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				AppUtils.setServicePriority(this, 19);
			}
			// With no UUID the preload is skipped; preloadLatch is then null or left at zero from
			// an earlier run, so the await below returns at once.
			uuid = intent.getStringExtra("UUID");
			if (uuid != null && !uuid.equals("")) {
				startPreload();
			}
			
			// Waiting here keeps the IntentService from finishing while the version check and the
			// download still run on other threads.
			try {
				if (preloadLatch != null) {
					preloadLatch.await();
				}
			} catch ( InterruptedException ie ) {
				ie.printStackTrace();
			}
		}
	}

	private void startPreload() {
		// The latch is made before checkVersion starts, so the callback always finds one to count
		// down.
		preloadLatch = new CountDownLatch(1);
		checkVersion(uuid, this);
	}

	/**
	 * Fetches the server's listing version for uuid in the background and hands it to
	 * callback.onIdFound on the main thread.
	 */
	static void checkVersion(final String uuid, final DriveVersionCheckTask.VersionCheckCallback callback) {
		new AsyncTask<Void, Void, Long>() {
			@Override
			protected Long doInBackground(Void... params) {
				return fetchVersion(params);
			}

			@Override
			protected void onPostExecute(Long result) {
				onVersionFetched(result);
			}

			protected Long fetchVersion(Void... Paramaters) {
				return CatalistApi.getListingVersion(uuid);
			}

			protected void onVersionFetched(Long result) {
				super.onPostExecute(result);
				if (callback != null) {
					callback.onIdFound(result.longValue());
				}
			}
		}.execute();
	}
	
	/**
	 * True for any text Long.parseLong accepts, signs included: "42" and "-1" pass, while "db" or
	 * null fail.
	 */
	private static boolean isNumeric(final String text) {
		try {
			Long.parseLong(text);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Joins the user id and a version with a dot: uuid "abc" with 42 gives "abc.42", and with -1
	 * gives "abc.-1", the temporary download name.
	 */
	static String buildFileName(String uuid, long fileId) {
		return uuid + '.' + fileId;
	}

	/**
	 * Receives the requested version as text, even when no file was produced. Older numeric files
	 * for this uuid are removed before the latch is released.
	 */
	@Override
	public void onStatusChanged(final String filePath) {
		Log.d("PRELOAD", filePath);
		deleteOldFiles(Long.valueOf(filePath));
		preloadLatch.countDown();
	}

	@Override
	public void onVersionChecked(long version) {
	}


	@Override
	public void onIdFound(long version) {
        // A file already named for this version means there is nothing to do.
        if (getPreloadFile(uuid, version).exists()) {
            preloadLatch.countDown();
            return;
        }

        // Otherwise the local database's last synced shared version decides: equal or newer ends
        // the preload, and local 40 against remote 42 starts a download of 42.
        ListDatabase ldb = new ListDatabase(this);
        AppUtils.openDatabase(ldb, null, null);
        long localVersion = ldb.getFirstSharedDbLastSyncVersion();
        ldb.closeDatabase();

        if (localVersion == version) {
            preloadLatch.countDown();
        } else if (localVersion > version) {
            preloadLatch.countDown();
        } else {
            startDownload(version);
        }
	}

	private void startDownload(long version) {
		downloadDatabase(uuid, this, version);
	}

	/**
	 * Downloads the shared database for uuid while holding a server-side lock. The body is written
	 * to the -1 file, which is renamed to the version's name only after the copy, and the version
	 * is then reported to callback.onStatusChanged.
	 */
	static void downloadDatabase(final String uuid,
			final DriveVersionCheckTask.VersionCheckCallback callback, final long version) {
		new AsyncTask<Void, Void, File>() {
			@Override
			protected File doInBackground(Void... params) {
				return downloadFile(params);
			}

			@Override
			protected void onPostExecute(File result) {
				onDownloadFinished(result);
			}

			boolean releaseLock() {
				return setAutoLock(false) != null;
			}

			// The lock counts as held when the server replies "locked OK" or "already locked". Any
			// other reply skips the download, and downloadFile returns null.
			boolean acquireLock() {
				String result = setAutoLock(true);
				return "locked OK".equals(result) || "already locked".equals(result);
			}

			private String setAutoLock(boolean lock) {
				return CatalistApi.setAutoLock(uuid, lock);
			}

			protected File downloadFile(Void... Paramaters) {
				File preloadTempFile = null;
				File preloadFile = null;

                if (acquireLock()) {
                    preloadTempFile = getPreloadFile(uuid, -1);
                    HttpURLConnection connection = CatalistApi.openGetConnection(CloudLibrary
                            .getAppDownloadUrl(uuid));

                    try {
                        String responseMsg = connection.getResponseMessage();
                        // Only an HTTP 200 reply writes a file; for any other code preloadFile
                        // stays null.
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                                InputStream input = connection.getInputStream();
                                OutputStream output = new FileOutputStream(
                                        preloadTempFile);
                                if (input != null) {
                                    byte[] buffer = new byte[8192];
                                    int n = 0;
                                    // Copies in chunks of up to 8192 bytes until read returns zero
                                    // or -1 at the end of the stream.
                                    while (0 < (n = input.read(buffer))) {
                                        output.write(buffer, 0, n);
                                        int val = buffer.length;
                                    }

                                    // The written temp file goes through loadProtected before the
                                    // streams are closed and the file is renamed.
                                    TempFileObfuscator
                                            .loadProtected(preloadTempFile);

                                    input.close();
                                    output.close();
                                    preloadFile = getPreloadFile(uuid, version);
                                    // The versioned name is given only by this rename, after the
                                    // copy, so the exists() check in onIdFound does not see a
                                    // half-written download.
                                    preloadTempFile.renameTo(preloadFile);
                                }
                        }

                        if (connection != null) {
                            connection.disconnect();
                        }
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                    // Reached after success and after a caught exception alike, so the lock is
                    // released in both cases.
                    releaseLock();
                }
				return preloadFile;
			}

			// Runs on the main thread and reports the requested version whether or not a file was
			// produced.
			protected void onDownloadFinished(File result) {
				super.onPostExecute(result);
				if (callback != null) {
					callback.onStatusChanged(String.valueOf(version));
				}

			}
		}.execute();
	}
	
	/**
	 * The path is the data directory, then the package-based prefix from AppUtils, then
	 * buildFileName's "uuid.version".
	 */
	public static File getPreloadFile(String uuid, long version) {
		return new File(Environment.getDataDirectory(),
				AppUtils.getDataPathPrefix(AppContextProvider.getAppContext()
						.getPackageName()) + buildFileName(uuid, version));
	}



	/**
	 * Removes preload files whose name without extension is uuid and whose numeric extension is
	 * below currentVersion. With 42, "abc.40" and "abc.-1" go, while "abc.42" and the
	 * extracted-database extension stay. Candidates are collected first and deleted in a second
	 * loop.
	 */
	void deleteOldFiles(final long currentVersion) {
		File preloadDir = AppUtils.getPreloadDirectory(AppContextProvider
				.getAppContext());
		File[] fileList = preloadDir.listFiles();
		ArrayList<File> filesToDelete = new ArrayList<File>();
		if (fileList != null) {
			for (File targetFile : fileList) {
				String fileName = DialogUtils.stripExtension(targetFile
						.getName());
				if (fileName.equals(uuid)) {
					String foundVersion = AppUtils.extensionOf(targetFile
							.getName());

					if (foundVersion.equals(getResources().getString(
							R.string.mab_extracted_database_file_extension))) {
						continue;
					}
					if (isNumeric(foundVersion)) {
						if (Long.valueOf(foundVersion) < currentVersion) {
							filesToDelete.add(targetFile);
						}
					}
				}
			}

			for (File targetFile : filesToDelete) {
				if (targetFile.delete()) {
					Log.d("PRELOAD", targetFile.getName() + " removed OK");
				}
			}
		}
	}

	/**
	 * Starts the service only when preload is enabled and a user is signed in, passing the current
	 * user id as UUID.
	 */
	public static void startPreloadService() {
		if (AppUtils.isPreloadEnabled() && AppContextProvider.getInstance().isSignedIn()) {
			Intent servIntent = new Intent();
			servIntent.putExtra("UUID", AppContextProvider.getInstance().getCurrentUserId() );
			servIntent.setClass(AppContextProvider.getAppContext(),
					MabPreloadService.class);
			AppContextProvider.getAppContext().startService(servIntent);
		}
	}

	@Override
	public void onVersionResult(String jsonResult, String currentVersion, File localFile,
			long restDownloadTime) {
	}

	@Override
	public void onStarted() {
	}
}
