/*
 * Gives the app one object for file storage, which talks either to the Drive REST client or, in
 * local mode, to a CloudLibrary engine; almost every method checks localMode first. A caller
 * builds the helper, then attaches it with init, initFromFragment or initFromCallback, which build
 * driveService and remember the DriveCallback listener. It then calls sync or checkService, which
 * test the link, set the connected flag and report through the listener. On the Drive path,
 * listing, creating, downloading and updating all need driveService built and connected true;
 * failures are logged and give null rather than an exception. updateFile can recover from a 403 by
 * granting the signed-in account writer access through insertPermission and then retrying.
 */
package uk.co.tellefen.listengine;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

final class DriveHelper {
    public static final Integer MINUS_ONE = -1;
    public static final Integer ZERO = 0;
    public static final Integer ONE = 1;
    /**
     * These status strings and the permission-state integers below are not read anywhere in this
     * class; they give callers shared values to compare against.
     */
    public static String STATUS_EARLIER = "DVE_EARLIER";
    public static String STATUS_LATER = "DVE_LATER";
    public static String STATUS_SAME = "DVE_SAME";
    public static String STATUS_UP = "DVE_UP";
    public static String STATUS_DOWN = "DVE_DOWN";
    public static String STATUS_NO_TRANSFER = "DVE_NOTRANSFER";
    public static String STATUS_LOCKED = "DVE_LOCKED";
    public static String STATUS_FAILURE = "DVE_FAILURE";
    public static String STATUS_NO_LOCAL_FILE = "DVE_NO_LOCAL_FILE";
    public static String STATUS_NO_DRIVE_FILE = "DVE_NO_DRIVE_FILE";
    public static String STATUS_STARTUPLOAD = "DVE_STARTUPLOAD";
    public static String STATUS_STARTDOWNLOAD = "DVE_STARTDOWNLOAD";
    public static String STATUS_UPLOADING = "DVE_UPLOADING";
    public static String STATUS_DOWNLOADING = "DVE_DOWNLOADING";
    public static String STATUS_NO_RES_ID = "DVE_NO_RES_ID";

    public static String RESTORE_STATUS = "RESTORE";
    public static String NO_RESTORE_STATUS = "NO_RESTORE";
    public static String NO_PERMISSION_STATUS = "NO_PERMISSION";

    public static String PRE_MIG_FAIL_STATUS = "PRE_MIG_FAIL";

    public static String POST_MIG_FAIL_STATUS = "POST_MIG_FAIL";

    public static String STATUS_SUCCESS = "DVE_SUCCESS";

    /** Drive permission states of an activity: not yet known, refused or failed, granted. */
    public static final Integer STATUS_INITIAL = 0;
    public static final Integer STATUS_ERROR = 1;
    public static final Integer STATUS_OK = 2;

    /** Saved states of stopwatch and timer modules, by user and module. */
    private final HashMap<String, StateRecord> stateRecords = new HashMap<>();
    /**
     * Null until one of the init methods builds it in Drive mode; the Drive-path methods check it
     * first and return null, false or an empty result when it is missing.
     */
    private Drive driveService;
    /**
     * Kept from the last init call; updateFile grants this account writer access when an update is
     * refused with 403.
     */
    private String accountName;
    /**
     * Set only by sync, checkService and markConnected. listFiles2, createFileInternal,
     * openDownload, getDownloadUrl, openStream and updateFile refuse to use Drive while it is
     * false, whereas getFile, getFileInfo, shareFile and findFileByTitle ignore it.
     */
    private boolean connected;
    /**
     * Created only by the constructor, and only when localMode is true at that moment; a later
     * setLocalMode(true) does not create it.
     */
    private CloudLibrary localEngine = null;
    /**
     * Set by the init methods; sync and checkService report to it and skip reporting when it is
     * null.
     */
    private DriveHelper.DriveCallback listener;
    private boolean localMode = false;

    /** The shared helper kept in AppPrefs: the store the app chooses (Drive, or the app's server while Drive is off). */
    public DriveHelper() {
        // Passing false means local mode is on whenever the cloud library is enabled.
        this(false);
    }

    /**
     * Local mode is on exactly when the cloud library is enabled and allowDrive is false. For
     * example, an enabled library with allowDrive false gives localMode true, and a disabled
     * library always gives Drive mode whatever allowDrive is.
     */
    public DriveHelper(boolean allowDrive) {
       if (AppUtils.isCloudLibraryEnabled(AppContextProvider.getAppContext())) {
           setLocalMode(!allowDrive);
       }
       else {
           setLocalMode(false);
       }

        if (localMode) {
            localEngine = new CloudLibrary();
        }
    }
    /**
     * Requests full Drive access, per-file access and access to the app data folder; every Drive
     * client built in this class, including the owner client in updateFile, uses these same three
     * scopes.
     */
    private void addScopes(ArrayList<String> scopes)
    {
        scopes.add("https://www.googleapis.com/auth/drive");
        scopes.add("https://www.googleapis.com/auth/drive.file");
        scopes.add("https://www.googleapis.com/auth/drive.appdata");
    }

    // Escapes a value for use inside a single-quoted Drive query string.
    private static String escapeQueryValue(String value) {
        // Backslashes are doubled before quotes are escaped, because the other order would double
        // the backslash just added before each quote; a'b becomes a\'b and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Builds driveService for accName with the activity's application context, and does nothing in
     * Drive mode when act is null. The activity must implement DriveCallback: a failed cast is
     * caught and logged, and driveService and accountName then keep their earlier values.
     */
    void init(Activity act, String accName) {
        if (localMode) {
            localEngine.attachToActivity(act, accName);
        } else if (act != null) {
            try {
                final ArrayList<String> scopes = new ArrayList<>();

                addScopes(scopes);
                // The listener is set before the client is built, so it stays set even if building
                // the client fails.
                listener = (DriveHelper.DriveCallback) act;

        // The client's base URL is whatever ServerUrls.getDriveUrl returns for the public API
        // host, not necessarily that host itself.
        driveService = new Drive.Builder(com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new com.google.api.client.json.gson.GsonFactory(), com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential.usingOAuth2(act.getApplicationContext(), scopes).setSelectedAccountName(accName))
                .setRootUrl(ServerUrls.getDriveUrl("https://www.googleapis.com/")).build();

                accountName = accName;
            } catch (Exception e) {
                DriveUtils.logError(e);
            }
        }
    }

    /**
     * Works like init, but for a fragment, and reports the outcome. It returns false only when the
     * listener cast or building the client fails in Drive mode. A null fragment in Drive mode
     * still returns true without building anything, and in local mode the result comes from the
     * engine.
     */
    boolean initFromFragment(Fragment fragment, String accName) {
        if (localMode) {
            return localEngine.attachToFragment(fragment, accName);
        } else if (fragment != null) {
            try {
                listener = (DriveHelper.DriveCallback) fragment;

                final ArrayList<String> scopes = new ArrayList<>();

                addScopes(scopes);

        // getActivity() is null for a fragment that is not attached; the resulting exception is
        // caught and the method returns false.
        driveService = new Drive.Builder(com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new com.google.api.client.json.gson.GsonFactory(), com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential.usingOAuth2(fragment.getActivity().getApplicationContext(), scopes)
                .setSelectedAccountName(accName))
                .setRootUrl(ServerUrls.getDriveUrl("https://www.googleapis.com/")).build();
                accountName = accName;
            } catch (Exception e) {
                DriveUtils.logError(e);
                return false;
            }
        }
        return true;
    }

    /**
     * Takes the listener directly, so callers need no Activity or Fragment, and builds the client
     * with the process-wide application context. A null listener is accepted; connection results
     * are then simply not reported.
     */
    void initFromCallback(DriveHelper.DriveCallback activity, String accName) {
        if (localMode) {
            localEngine.setListener(activity, accName);
        } else {
            try {
                final ArrayList<String> scopes = new ArrayList<>();

                addScopes(scopes);
                listener = activity;
       driveService = new Drive.Builder(com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new com.google.api.client.json.gson.GsonFactory(), com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential.usingOAuth2(AppContextProvider.getInstance().getApplicationContext(), scopes)
                .setSelectedAccountName(accName))
                .setRootUrl(ServerUrls.getDriveUrl("https://www.googleapis.com/")).build();
                accountName = accName;
            } catch (Exception e) {
                DriveUtils.logError(e);
            }
        }
    }


    /**
     * Tests the Drive link without blocking: the check runs in an AsyncTask, and the listener
     * hears the result on the main thread through onConnected or onError2. Local mode leaves this
     * to the engine's verifyConnection. With no client, the listener gets onError2 with code -1 at
     * once.
     */
    void sync() {
        if (localMode) {
            localEngine.verifyConnection();
        } else if (driveService != null) {
            // Cleared before the task starts, so isConnected and the Drive-path methods see false
            // until the check succeeds.
            connected = false;

            new AsyncTask() {
                // Both keep these values when the failure is not an HTTP reply, for example a
                // timeout, so onError2 then gets code -1.
                int statusCode = -1;
                String errorMessage = "";

                // Receives the task's result. A non-null value is an auth error whose intent lets
                // the user grant access; null means either success or a failure that has no such
                // intent.
                protected void deliverResult(com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException result) {
                    super.onPostExecute(result);

                    if (listener != null) {
                        if (connected) {
                            listener.onConnected();
                        } else {
                            listener.onError2(result == null ? null : result.getIntent(), result, statusCode, errorMessage);
                        }
                    }
                }

                @Override
                protected Object doInBackground(Object[] objects) {
                    // Runs off the main thread; whatever it returns becomes the argument of
                    // onPostExecute.
                    return pingDrive((Void[]) objects);
                }

                @Override
                protected void onPostExecute(Object result) {
                    deliverResult((com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException) result);
                }

                // Asks only for the root folder's title, as a cheap authenticated request. It
                // returns the exception only for a user-recoverable auth error and null otherwise,
                // leaving the outcome in connected, statusCode and errorMessage.
                protected com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException pingDrive(Void... none) {
                    try {
                        driveService.files().get("root").setFields("title").execute();
                        connected = true;
                    } catch (com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException e1) {
                        connected = false;
                        return e1;
                    } catch (IOException e2) {
                        errorMessage = e2.getMessage();

                        // GoogleJsonResponseException is a subclass of HttpResponseException, so
                        // the second branch catches the other HTTP errors; both branches treat 404
                        // alike.
                        if (e2 instanceof com.google.api.client.googleapis.json.GoogleJsonResponseException) {
                            // For example, a 401 reply gives statusCode 401 and connected false,
                            // so onError2 gets a null intent, a null exception, 401 and the
                            // message.
                            statusCode = ((com.google.api.client.googleapis.json.GoogleJsonResponseException) e2).getStatusCode();

                            if (404 == statusCode) {
                                // 404 means root not found but connection good
                                connected = true;
                            } else {
                                connected = false;
                            }

                        } else if (e2 instanceof com.google.api.client.http.HttpResponseException) {
                            statusCode = ((com.google.api.client.http.HttpResponseException) e2).getStatusCode();

                            if (404 == statusCode) {
                                // 404 means root not found but connection good
                                connected = true;
                            } else {
                                connected = false;
                            }
                        }
                    } catch (Exception e3) {
                        errorMessage = e3.getMessage();
                        connected = false;
                    }
                    return null;
                }

            }.execute(new Void[0]);
        } else {
            if (listener != null) {
                listener.onError2(null, null, -1, "Service is null!");
            }
        }
    }

    /**
     * Blocking form of sync. It makes the same root request on the calling thread, reports to the
     * listener in the same way and also returns whether the link works. Because it does network
     * I/O, it belongs on a background thread.
     */
    boolean checkService() {
        if (localMode) {
            return localEngine.checkConnection();
        } else if (driveService != null) {
            int statusCode = -1;
            String statusMessage = "";
            // Reset first, so a failure of any kind leaves connected false.
            connected = false;
            com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException ex = null;

            try {
                driveService.files().get("root").setFields("title").execute();
                connected = true;
            } catch (com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException e1) {
                // Kept so that its recovery intent can be passed to onError2 below.
                ex = e1;
                DriveUtils.logError(e1);
            } catch (IOException e2) {
                statusMessage = e2.getMessage();

                if (e2 instanceof com.google.api.client.googleapis.json.GoogleJsonResponseException) {
                    statusCode = ((com.google.api.client.googleapis.json.GoogleJsonResponseException) e2).getStatusCode();

                    if (404 == statusCode) {
                        // 404 means root not found but connection good
                        connected = true;
                    } else {
                        connected = false;
                    }

                } else if (e2 instanceof com.google.api.client.http.HttpResponseException) {
                    statusCode = ((com.google.api.client.http.HttpResponseException) e2).getStatusCode();

                    if (404 == statusCode) {
                        // 404 means root not found but connection good
                        connected = true;
                    } else {
                        connected = false;
                    }
                }
            } catch (Exception e3) {
                statusMessage = e3.getMessage();
                DriveUtils.logError(e3);
            }

            // The listener is told before the method returns, so a caller that also acts on the
            // return value sees both.
            if (connected) {
                if (listener != null) {
                    listener.onConnected();
                }
                return true;
            } else {
                if (listener != null) {
                    listener.onError2(ex != null ? ex.getIntent() : null, ex, statusCode, statusMessage);
                }
                return false;
            }
        } else {
            if (listener != null) {
                listener.onError2(null, null, -1, "Service is null!");
            }
            return false;
        }
    }



    /**
     * Always goes to localEngine, whatever localMode is; localEngine exists only when the helper
     * was built in local mode.
     */
    public ArrayList<ContentValues> listFolder(String folderId, int limit) {
        return localEngine.listFiles(folderId, limit);
    }

    /**
     * Searches for files matching every non-null filter and returns one ContentValues per
     * untrashed match, built by DriveUtils.buildFileValues. On the Drive path it returns an empty
     * list when there is no client or no connection, and null when a request fails.
     */
    ArrayList<ContentValues> listFiles2(String parentId, String name, String mime, boolean exclude) {
        if (localMode) {
            return localEngine.searchFiles(parentId, name, mime, exclude);
        } else {
            ArrayList<ContentValues> list = new ArrayList<>();

            if (driveService != null && connected) {
                try {
                    // Each clause ends with " and ", and the last one is cut off below. With
                    // parentId, name and mime all null the query stays empty, the cut throws, and
                    // the catch returns null.
                    String query = "";

                    if (parentId != null) {
                        query = "'" + parentId + "' in parents and ";
                    }

                    if (name != null) {
                        query += "title = '" + escapeQueryValue(name) + "' and ";
                    }

                    if (mime != null) {
                        // Types that DriveUtils.isMediaMime accepts are matched with contains; all
                        // other types must be equal.
                        if (DriveUtils.isMediaMime(mime)) {
                            query += "(mimeType contains '" + mime;
                        } else {
                            query += "(mimeType = '" + mime;
                        }

                        // With exclude true and a non-folder type, folders are accepted as well.
                        // For example, parent p1, name a.txt, mime text/plain and exclude true
                        // give 'p1' in parents and title = 'a.txt' and (mimeType = 'text/plain' or
                        // mimeType = 'application/vnd.google-apps.folder').
                        if (!mime.equals("application/vnd.google-apps.folder") && exclude) {
                            query += "' or mimeType = 'application/vnd.google-apps.folder";
                        }

                        query += "') and ";
                    }

                    query = query.substring(0, query.length() - " and ".length());

                    Drive.Files.List request = driveService.files().list()
                            .setQ(query)
                            .setFields("items(id,mimeType,labels/trashed,title,embedLink, modifiedDate), nextPageToken");

                    ContentValues values;

                    if (request != null) {
                        String pageToken = null;

                        // Pages are fetched until the server returns no next-page token;
                        // setPageToken moves the same request object on to the next page.
                        do {
                            com.google.api.services.drive.model.FileList result = request.execute();
                            List<com.google.api.services.drive.model.File> files;

                            if (result != null) {
                                files = result.getItems();

                                for (com.google.api.services.drive.model.File file : files) {
                                    if (file.getLabels().getTrashed()) {
                                        // Trashed file so skip.
                                        continue;
                                    }
                                    values = DriveUtils.buildFileValues(file.getEmbedLink(), file.getMimeType(), file.getTitle(), file.getId(), file.getModifiedDate());

                                    list.add(values);
                                }

                                pageToken = result.getNextPageToken();
                                request.setPageToken(pageToken);
                            }
                        } while (pageToken != null && pageToken.length() > 0);
                    }
                } catch (Exception e4) {
                    // A failure part way through discards pages already read, so callers get null
                    // and never a partial list.
                    list = null;
                    DriveUtils.logError(e4);
                }
            }
            return list;
        }
    }

    /**
     * Goes to the local engine only when both localMode and allowCloudLibrary are true; otherwise
     * it creates the file on Drive, which needs a built and connected client.
     */
    String createFile(String parent, String title, String mimeType, File sourceFile, boolean allowCloudLibrary) {
        if (localMode && allowCloudLibrary) {
            return localEngine.uploadNewFile(parent, title, mimeType, sourceFile, null);
        } else {
            return createFileInternal(parent, title, mimeType, sourceFile, null);
        }
    }

    /**
     * Works like createFile but always follows localMode, and passes holder so the new file's
     * version number can be handed back.
     */
    String createFileWithProgress(String parent, String title, String mimeType, File sourceFile, RowIdHolder holder) {
        if (localMode) {
            return localEngine.uploadNewFile(parent, title, mimeType, sourceFile, holder);
        } else {
            return createFileInternal(parent, title, mimeType, sourceFile, holder);
        }
    }

    /**
     * Creates a file under parent, or under root when parent is null or empty, and returns the new
     * Drive id or null. With sourceFile null it makes a folder; with a file but no mimeType it
     * makes nothing and returns null.
     */
    private String createFileInternal(String parent, String title, String mimeType, File sourceFile, RowIdHolder holder) {
        String id = null;

        if (driveService != null && connected && title != null) {
            com.google.api.services.drive.model.File newFile = null;

            try {
                com.google.api.services.drive.model.File newEntry = new com.google.api.services.drive.model.File();
                List<com.google.api.services.drive.model.ParentReference> parents = new ArrayList<>();
                com.google.api.services.drive.model.ParentReference folderParent = new com.google.api.services.drive.model.ParentReference();

                if (parent == null || parent.equals("")) {
                    parent = "root";
                }
                folderParent.setId(parent);
                parents.add(folderParent);

                newEntry.setParents(parents);
                newEntry.setTitle(title);

                if (sourceFile != null) {
                    if (mimeType != null) {
                        newEntry.setMimeType(mimeType);
                        // FileContent sends the bytes of sourceFile, with the given type, in the
                        // same insert request as the metadata.
                        newFile = driveService.files().insert(newEntry, new com.google.api.client.http.FileContent(mimeType, sourceFile)).execute();

                        if (newFile != null && newFile.getId() != null) {
                            id = newFile.getId();
                        }
                    }
                } else {
                    newEntry.setMimeType("application/vnd.google-apps.folder");

                    try {
                        newFile = driveService.files().insert(newEntry).execute();

                        if (newFile != null && newFile.getId() != null) {
                            id = newFile.getId();
                        }
                    } catch (Exception e3) {
                        DriveUtils.logError(e3);
                        newFile = null;
                    }
                }

                // holder receives the version number of the new file, for files and folders alike.
                if (newFile != null && holder != null) {
                    holder.setRowId(newFile.getVersion().longValue());
                }
            } catch (Exception e4) {
                DriveUtils.logError(e4);
            }
        }
        return id;
    }

    /**
     * Returns an open stream over the file's content, or null. On Drive it first reads the file's
     * downloadUrl and then makes an authorised GET through the client's request factory; the
     * caller must close the returned stream.
     */
    InputStream openDownload(String fileId, String mime, LongWrapper longSize, boolean resize) {
        if (localMode) {
            return localEngine.openDownloadStream(fileId, mime, longSize, resize);
        } else {
            if (driveService != null && connected && fileId != null) {
                try {
                    com.google.api.services.drive.model.File file = driveService.files().get(fileId).setFields("downloadUrl").execute();
                    if (file != null) {
                        String downloadUrl = file.getDownloadUrl();
                        // Going through getRequestFactory keeps the account's credential on this
                        // second request.
                        return driveService.getRequestFactory().buildGetRequest(new com.google.api.client.http.GenericUrl(downloadUrl)).execute().getContent();
                    }
                } catch (Exception e1) {
                    DriveUtils.logError(e1);
                }
            }
            return null;
        }
    }

    /**
     * Only looks the URL up and downloads nothing. In local mode the URL comes from the static
     * CloudLibrary.getFileUrl and needs no connection.
     */
    String getDownloadUrl(String fileId, boolean resize) {
        if (localMode) {
            return CloudLibrary.getFileUrl(fileId, resize);
        } else {
            if (driveService != null && connected && fileId != null) {
                try {
                    com.google.api.services.drive.model.File file = driveService.files().get(fileId).setFields("downloadUrl").execute();
                    if (file != null) {
                        String downloadUrl = file.getDownloadUrl();
                        return downloadUrl;
                    }
                } catch (Exception e1) {
                    DriveUtils.logError(e1);
                }
            }
            return null;
        }
    }

    /**
     * Opens a URL already obtained, for example from getDownloadUrl, with the Drive client's
     * credentials; it returns null when not connected or on failure.
     */
    InputStream openStream(String downloadUrl, LongWrapper size) {
        if (localMode) {
            return localEngine.openUrlStream(downloadUrl, size);
        } else {
            if (driveService != null && connected && downloadUrl != null) {
                try {
                    return driveService.getRequestFactory().buildGetRequest(new com.google.api.client.http.GenericUrl(downloadUrl)).execute().getContent();
                } catch (Exception e2) {
                    DriveUtils.logError(e2);
                }
            }
            return null;
        }
    }

    /** Keeps the state of a module for its user; with clear, drops what was kept instead. */
    void saveRecord(StateRecord record, boolean clear) {
        // The key joins user and module, so user u1 with module 3 is stored as u1/3. Records live
        // only in this helper's memory, and a second save with the same key replaces the first.
        String key = record.getUserId() + "/" + record.getModuleId();
        if (clear) {
            stateRecords.remove(key);
        } else {
            stateRecords.put(key, record);
        }
    }

    /** The state kept for a module and user, null if none. */
    StateRecord loadRecord(String userId, int moduleId) {
        // Builds the same key as saveRecord, so both ids must turn into the same text in both
        // places.
        return stateRecords.get(userId + "/" + moduleId);
    }

    /** Ends a download read through openDownload or openStream. */
    void finishDownload() {
        // Drive mode keeps no per-download state, so nothing happens there.
        if (localMode) {
            localEngine.disconnect();
        }
    }

    /**
     * Updates a file's metadata and, when localFile is given, its content too, returning the new
     * version in a RowIdHolder or null on failure. Local mode with uploadFirst hands the work to
     * the engine. Every other case, including local mode without uploadFirst, takes the Drive path
     * and needs a built, connected client.
     */
    RowIdHolder updateFile(String fileId, String title, String description, String mime, File localFile, boolean uploadFirst) {
        if (localMode && uploadFirst) {
            if(AppUtils.isAttachmentId(fileId)) {
                return localEngine.queueUpload(fileId, title, description, mime, localFile);
            }
            else {
                return localEngine.uploadUserFile(fileId, title, description, mime, localFile);
            }
        } else {
            com.google.api.services.drive.model.File newFile = null;
            com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File();

            if (driveService != null && connected && fileId != null) {
                try {
                    // Only non-null arguments are copied into the request body.
                    if (localFile != null) {
                        file.setModifiedDate(new com.google.api.client.util.DateTime(localFile.lastModified()));
                    }
                    if (title != null) {
                        file.setTitle(title);
                    }
                    if (mime != null) {
                        file.setMimeType(mime);
                    }
                    if (description != null) {
                        file.setDescription(description);
                    }
                    if (localFile == null) {
                        newFile = driveService.files().update(fileId, file).execute();
                    } else {
                        com.google.api.client.http.FileContent mc = new com.google.api.client.http.FileContent(mime, localFile);
                        // setSetModifiedDate(true) makes Drive take the modified date from the
                        // request body, which is the local file's time set above;
                        // setUpdateViewedDate(false) leaves the viewed date as it is.
                        newFile = driveService.files().update(fileId, file, mc).setSetModifiedDate(Boolean.valueOf(true)).setUpdateViewedDate(Boolean.valueOf(false)).execute();
                    }
                } catch (Exception e2) {
                    DriveUtils.logError(e2);
                    AuditLog.logItem(9, 0, "UDF: update exception " + e2.toString(), true);

                    // Only a 403 reply starts recovery; any other failure ends with null.
                    if (e2 instanceof com.google.api.client.googleapis.json.GoogleJsonResponseException) {
                        int code = ((com.google.api.client.googleapis.json.GoogleJsonResponseException)e2).getStatusCode();
                        AuditLog.logItem(9, 0, "UDF: GoogleJsonResponseException exception " + code, true);

                        // Recovery reads the file's permissions to find its owner and builds a
                        // second client acting as that owner. It uses that client to grant
                        // accountName writer access, then retries the same update through
                        // driveService.
                        if (403 == code) {
                            AuditLog.logItem(9, 0, "UDF: 403 error", true);
                            Drive drive = null;

                            try {
                                // Get the permissions list

                                com.google.api.services.drive.model.File af = (com.google.api.services.drive.model.File)driveService.files().get(
                                        fileId)
                                        .setFields("permissions")
                                        .execute();

                                List<com.google.api.services.drive.model.Permission> perms = af.getPermissions();
                                String ownerEmail = "";

                                // If several permissions have the owner role, the last one wins;
                                // if none does, ownerEmail stays empty.
                                for (com.google.api.services.drive.model.Permission perm : perms)
                                {
                                    String s = "T=" + perm.getType() + ", K=" + perm.getKind() + ", R=" + perm.getRole() + ", E=" + perm.getEmailAddress();

                                    if(perm.getRole().equals("owner")) {
                                        ownerEmail = perm.getEmailAddress();
                                    }
                                }

                                final ArrayList<String> scopes = new ArrayList<>();

                                addScopes(scopes);

                                // Differs from driveService only in its selected account, which is
                                // the owner found above.
                                drive = new Drive.Builder(com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new com.google.api.client.json.gson.GsonFactory(), com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential.usingOAuth2(AppContextProvider.getAppContext(), scopes).setSelectedAccountName(ownerEmail))
                                        .setRootUrl(ServerUrls.getDriveUrl("https://www.googleapis.com/")).build();
                            } catch (IOException ex) {
                                e2.printStackTrace();
                                drive = null;
                                AuditLog.logItem(9, 0, "UDF: IO Exception", true);
                            } catch (SecurityException exc) {
                                e2.printStackTrace();
                                drive = null;
                            }

                            if (drive != null) {
                                // The grant goes through the owner's client; the retry below goes
                                // through driveService, as the first attempt did.
                                if (insertPermission(drive, fileId, new ArrayList<>(Collections.singletonList(accountName)), "writer", "user")) {
                                    try {
                                        if (localFile == null) {
                                            newFile = driveService.files().update(fileId, file).execute();
                                        } else {
                                            com.google.api.client.http.FileContent mc = new com.google.api.client.http.FileContent(mime, localFile);
                                            newFile = driveService.files().update(fileId, file, mc).setSetModifiedDate(Boolean.valueOf(true)).setUpdateViewedDate(Boolean.valueOf(false)).execute();
                                        }

                                    } catch (Exception e3) {
                                        newFile = null;
                                        AuditLog.logItem(9, 0, "UDF: Permission exception " + e3.toString(), true);
                                    }
                                } else {
                                    newFile = null;
                                    AuditLog.logItem(9, 0, "UDF: Set permission with new svc returned false", true);
                                }
                            } else {
                                newFile = null;
                                AuditLog.logItemIfEnabled(9, 0, "UDF: New svc build failed", true);
                            }
                        }
                    }
                }
            }
            // The caller gets back the version number of the updated file; null means that neither
            // the update nor the retry succeeded.
            return newFile != null ? new RowIdHolder(newFile.getVersion().longValue()) : null;
        }
    }

    /**
     * Adds one permission with the given role and type for each address, all in a single batch. It
     * returns true only when the batch ran and no permission failed to queue or apply. For type
     * anyone, or a null address list, it adds a single permission with an empty value and withLink
     * set instead.
     */
    boolean insertPermission(Drive service, final String fileId, ArrayList<String> emailAddress, String role, String type) {
        boolean success = false;
        // An array so the anonymous callback can set it; it is checked after batch.execute.
        final boolean[] failed = {false};

        com.google.api.client.googleapis.batch.json.JsonBatchCallback<com.google.api.services.drive.model.Permission> callback = new com.google.api.client.googleapis.batch.json.JsonBatchCallback<com.google.api.services.drive.model.Permission>() {
            @Override
            public void onSuccess(com.google.api.services.drive.model.Permission googleJsonResponseException, com.google.api.client.http.HttpHeaders googleJsonError) {

                // Set the local file's date to the Drive file's modified time, in whole seconds
                com.google.api.services.drive.model.File file = getFileInfo(fileId, false, null);

                if (file != null) {
                    // Example: a Drive time of 1234567 ms gives 1234 s, so the local file is set
                    // to 1234000 ms.
                    final long driveFileModifiedSecs = file.getModifiedDate().getValue() / 1000;
                    long rationModified = driveFileModifiedSecs * 1000;

                    File directory = AppUtils.getFilesDirectory(AppContextProvider.getAppContext());

                    // Local copies are found by name prefix, and only the first match is changed;
                    // File.listFiles returns names in no guaranteed order.
                    File[] files = directory.listFiles(
                            new FilenameFilter()
                            {
                                @Override
                                public boolean accept(
                                        File dir,
                                        String name)
                                {
                                    return name.startsWith(fileId);
                                }
                            });

                    if (files.length > 0) {
                        File f = files[0];
                        if (f.exists()) {
                            f.setLastModified(rationModified);
                        }
                    }
                }
            }

            @Override
            public void onFailure(com.google.api.client.googleapis.json.GoogleJsonError googleJsonError, com.google.api.client.http.HttpHeaders googleJsonError1) {
                failed[0] = true;
            }
        };

        com.google.api.client.googleapis.batch.BatchRequest batch = service.batch();

        ArrayList<String> values = new ArrayList<>();
        if (emailAddress != null && !"anyone".equals(type)) {
            values.addAll(emailAddress);
        } else {
            values.add("");
        }

        for (String value : values) {
            com.google.api.services.drive.model.Permission userPermission = new com.google.api.services.drive.model.Permission();
            userPermission.setType(type);
            userPermission.setRole(role);
            userPermission.setValue(value);
            // An empty value, set above for anyone or for a missing list, is what turns on link
            // sharing.
            if ("".equals(value)) {
                userPermission.setWithLink(true);
            }

            try {
                // queue only adds the request to the batch; nothing is sent until batch.execute.
                service.permissions().insert(fileId, userPermission)
                        .queue(batch, callback);
            } catch (IOException ioe) {
                failed[0] = true;
                DriveUtils.logError(ioe);
            } catch (Exception e) {
                failed[0] = true;
                DriveUtils.logError(e);
            }
        }

        try {
            // Sends every queued permission and runs the callback for each reply before returning.
            batch.execute();
            success = true;
        } catch (IOException ioe) {
            success = false;
            DriveUtils.logError(ioe);
        } catch (Exception e) {
            DriveUtils.logError(e);
        }

        return success && !failed[0];
    }

    /**
     * Attachment ids report success without contacting Drive. Other ids need only a built client,
     * since connected is not checked here.
     */
    boolean shareFile(String fileId, ArrayList<String> emailAddresses, String role, String type) {
        if (driveService == null) {
            return false;
        } else {
            if (AppUtils.isAttachmentId(fileId)) {
                return true;
            } else {
                return insertPermission(driveService, fileId, emailAddresses, role, type);
            }
        }
    }

    /**
     * Fetches full metadata for fileId, using the engine only when both localMode and localOnly
     * are true; an I/O failure is printed and gives null.
     */
    public com.google.api.services.drive.model.File getFile(String fileId, boolean localOnly, String hint, boolean verbose) {
        if (localMode && localOnly) {
            return localEngine.getFileEntry(fileId, hint, verbose);
        } else {
            if (driveService != null) {
                try {
                    return driveService.files().get(fileId).execute();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Works like getFile but asks only for the download URL, modification date, extension, size,
     * title, version and description. Failures, including a 404 for a missing file, are logged to
     * AuditLog and give null.
     */
    public com.google.api.services.drive.model.File getFileInfo(String fileId, boolean localOnly, String hint) {
        if (localMode && localOnly) {
            return localEngine.makeFileEntry(fileId, hint, false);
        } else {
            if (fileId != null && driveService != null) {
                try {
                    return driveService.files().get(fileId).setFields("downloadUrl,modifiedDate,fileExtension,fileSize,title,version,description").execute();
                } catch (IOException e) {
                    AuditLog.logItem(9, 0, "getsync IO exception " + e.toString(), true);
                    e.printStackTrace();

                    if (e instanceof com.google.api.client.googleapis.json.GoogleJsonResponseException) {
                        int code = ((com.google.api.client.googleapis.json.GoogleJsonResponseException) e).getStatusCode();
                        AuditLog.logItem(9, 0, "(2)GoogleJsonResponseException exception " + code, true);

                        if (404 == code) {
                            AuditLog.logItem(9, 0, "(2)In 404", true);
                        }
                    }
                } catch (SecurityException e) {
                    AuditLog.logItem(9, 0, "getsync Sec exception " + e.toString(), true);
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Looks for a file with exactly this title in the app data folder and returns the first match,
     * or null when none matches or the request fails.
     */
    public com.google.api.services.drive.model.File findFileByTitle(String title) {
        if (localMode) {
            return localEngine.fetchUserFileInfo(null, title);
        } else {
            com.google.api.services.drive.model.File rFile = null;

            try {
                String query = "'appfolder' in parents and title = '" + escapeQueryValue(title) + "'";

                com.google.api.services.drive.model.FileList result = driveService.files().list()
                        .setQ(query)
                        .execute();

                if (result.getItems().size() > 0) {
                    rFile = result.getItems().get(0);
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            return rFile;
        }
    }

    /**
     * In local mode the object comes from the engine's createService rather than from
     * driveService.
     */
    public Drive getService() {
        if (localMode) {
            return localEngine.createService();
        } else {
            return driveService;
        }
    }

    public boolean isConnected() {
        if (localMode) {
            return localEngine.isConnected();
        } else {
            return connected;
        }
    }


    /**
     * Sets the flag without any network check, so later Drive-path calls will run on the strength
     * of it.
     */
    protected void markConnected() {
        connected = true;
    }

    /**
     * In Drive mode, connected and driveService are left as they are.
     */
    public void reset() {
        if (localMode) {
            localEngine.disconnect();
        }
    }

    public boolean isLocalMode() {
        return localMode;
    }

    /**
     * Changing the mode here neither creates nor drops localEngine.
     */
    public void setLocalMode(boolean localMode) {
        this.localMode = localMode;
    }

    /**
     * onError2 gets a recovery intent and the auth exception only for user-recoverable auth
     * errors, and null for both otherwise. statusCode is the HTTP code or -1, and statusMessage is
     * the exception text or a fixed message when there is no client.
     */
    interface DriveCallback {
        void onConnected();
        void onError2(Intent recoveryIntent, com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException errorException, int statusCode, String statusMessage);
    }
}
