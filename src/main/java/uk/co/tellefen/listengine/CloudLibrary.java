/*
 * Talks to the app's own server and to the Drive v2 REST API to list, describe, download and
 * upload files for the list engine, returning Drive File model objects or ContentValues rows built
 * by DriveUtils. The connected flag is set by the constructor, checkConnection and
 * verifyConnection, and listFiles, searchFiles, makeFileEntry and uploadUserFile check it before
 * doing any network work. URLs are built by string concatenation with URL-encoded parameters. The
 * three multipart uploads (uploadUserFile, sendAttachment and uploadNewFile) each open their own
 * HttpURLConnection, stream the file in chunks of up to 1 MB and read the server's text reply.
 * Replies that begin with "fail" mark failure, and most errors are printed or audit-logged and
 * turned into a null or empty result rather than thrown. Connection results reach callers through
 * a DriveHelper.DriveCallback set by setListener or one of the attach methods.
 */
package uk.co.tellefen.listengine;

import android.app.Activity;
import android.content.ContentValues;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.catalistapp.mab.R;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudLibrary {
    /**
     * Holds whether the last connection test passed; the constructor, checkConnection and
     * verifyConnection's background task write it, and the list, entry and upload methods read it.
     */
    private boolean connected = false;
    /**
     * Drive v2 files endpoint, built once when the class loads, so a later change to the Drive
     * host setting does not reach it or the two URLs derived from it.
     */
    private static String driveFilesUrl = ServerUrls.getDriveUrl("https://www.googleapis.com/") + "drive/v2/files";
    private static String queryPrefix = "?q=";
    /**
     * Search URL; searchFiles appends the query text after "?q=".
     */
    private static String driveSearchUrl = driveFilesUrl + queryPrefix;
    /**
     * Single-file metadata URL; fetchDriveFileInfo appends the resource id after the slash.
     */
    private static String driveFileUrl = driveFilesUrl + "/";
    /**
     * Receives onConnected or onError2 from checkConnection and verifyConnection; while it is
     * null, connection results are not reported.
     */
    private DriveHelper.DriveCallback callback;
    private HttpURLConnection connection = null;

    /**
     * Base for full-file downloads; getFileUrl appends the id after "id=", so id "abc" gives
     * ...uc?export=download&id=abc.
     */
    static String downloadUrl = ServerUrls.getDriveUrl("https://drive.google.com/") + "uc?export=download&id=";
    /**
     * Base for thumbnails; getFileUrl appends the id the same way, so id "abc" gives
     * ...thumbnail?id=abc.
     */
    static String thumbnailUrl = ServerUrls.getDriveUrl("https://drive.google.com/") + "thumbnail?id=";
    private String accountName;

    public CloudLibrary() {
        // The connected state is set at construction; verifyConnection and checkConnection check it again.
        connected = AppUtils.isCloudConnected();
        DriveUtils.init();
    }

    void setListener(DriveHelper.DriveCallback callback, String accountName) {
        this.callback = callback;
    }

    /**
     * Lists either the library's folders or the files in one folder from the app server, as
     * ContentValues rows built by DriveUtils.buildFileValues. Returns an empty list when not
     * connected and null when the reply is not a JSON array. An entry that lacks a needed field is
     * skipped on its own. typeCode is sent with folder lists, and a typeCode of 2 marks each file
     * row's MIME type as "image/".
     */
    public ArrayList<ContentValues> listFiles(String folderId, int typeCode) {
        ArrayList<ContentValues> library = new ArrayList<>();
        String url;
        boolean folders = false;

        if (connected) {
            // A folderId equal to the image library folder name selects the folder list instead of
            // a file list.
            if (folderId != null  &&  folderId.equals(AppContextProvider.getAppContext().getResources().getString(R.string.mab_image_library_folder))) {
                folders = true;
            }
            // With a null folderId no script or parameters are added, so the bare base URL is
            // fetched.
            url = ServerUrls.getBaseUrl();
            if (folderId != null) {
                try {
                    if (folders) {      // folder list
                        // Folder list: p carries the key string and t1 the type code, so typeCode
                        // 2 adds "&t1=2".
                        url = url + "_mab_attach_lib_folder_list.php?p=" + URLEncoder.encode(ChatMessage.getKeyString(), "UTF-8")
                                + "&t1=" + URLEncoder.encode(String.valueOf(typeCode), "UTF-8");
                    } else {            // file list
                        // File list: appid is the folder id, URL-encoded, so a space becomes "+"
                        // and "&" becomes "%26".
                        url = url + "_mab_attach_lib_file_list.php?p=" + URLEncoder.encode(ChatMessage.getKeyString(), "UTF-8")
                                + "&appid=" + URLEncoder.encode(folderId, "UTF-8");
                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            String jString = CatalistApi.fetchUrl(url);

            try {
                // A reply that is not a JSON array, such as an error text, goes to the outer catch
                // and makes the result null.
                JSONArray jFiles = new JSONArray(jString);

                for (int i = 0; i < jFiles.length(); i++) {
                    try {
                        JSONObject jFile = jFiles.getJSONObject(i);

                        if (folders) {
                            // Each folder row uses the folder MIME type, a display name cut by
                            // DriveUtils.trimAfterAmpersand and the full appid as its id.
                            String folderName = (String) jFile.get("appid");
                            library.add(DriveUtils.buildFileValues("", "application/vnd.google-apps.folder", DriveUtils.trimAfterAmpersand(folderName), folderName, null));
                        } else {
                            // File rows take their id from "uuid" and their title from "filename";
                            // the link is left empty and the date null.
                            String resId = (String) jFile.get("uuid");
                            String title = (String) jFile.get("filename");
                            String mimeType = "";

                            // Only typeCode 2 yields a MIME prefix; any other code leaves the type
                            // empty.
                            if (typeCode == 2) {        // images
                                mimeType = "image/";
                            }

                            library.add(DriveUtils.buildFileValues("", mimeType, title, resId, null));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            } catch (JSONException e1) {
                e1.printStackTrace();
                library = null;
            }
        }

        return library;
    }

    /**
     * Runs a Drive v2 files query and returns the matches that are not in the trash, as
     * ContentValues rows with embed link, MIME type, title, id and modified time. Terms are joined
     * with " and " in URL-encoded form (%20 for spaces, %27 for quotes). For folderId "F1", title
     * "T", media type "image/" and folders set, the query is
     * %27F1%27+in+parents%20and%20title=%27T%27%20and%20(mimeType%20contains%20%27image/%27%20or%20mimeType=%27application/vnd.google-apps.folder%27).
     * Returns an empty list when not connected and null when the reply cannot be parsed.
     */
    ArrayList<ContentValues> searchFiles(String folderId, String title, String mimeType, boolean folders) {
        ArrayList<ContentValues> listFiles = new ArrayList<>();
        if (connected) {
            String url = driveSearchUrl;

            if (folderId != null) {
                AppContextProvider.getAppContext();
                url = url + "%27" + folderId + "%27+in+parents";
            }

            if (title != null) {
                url = url + "%20and%20title=%27" + title + "%27";
            }

            if (mimeType != null) {
                // Media types are matched by prefix with "contains", so "image/" finds every image
                // subtype; any other type needs an exact match.
                if (DriveUtils.isMediaMime(mimeType)) {
                    url = url + "%20and%20(mimeType%20contains%20%27" + mimeType + "%27";       // drive uses mimeType contains xxx/ to get media type
                } else {
                    url = url + "%20and%20(mimeType=%27" + mimeType + "%27";
                }
                // When folders is set, folders are added to the results with an OR inside the same
                // parentheses, unless the requested type is already the folder type.
                if (folders  &&  !mimeType.equals("application/vnd.google-apps.folder")) {
                    url = url + "%20or%20mimeType=%27application/vnd.google-apps.folder%27";
                }
                url = url + ")";
            }

            // The API key goes last, as key=<value>, separated from the query by "&".
            url += "&";
            url += getApiKeyParam();
            url += AppUtils.getApiKey(AppContextProvider.getAppContext());

            String jString = CatalistApi.fetchUrl(url);

            try {
                JSONObject jData = new JSONObject(jString);
                // Drive v2 returns the matches under "items"; a missing items array sends control
                // to the outer catch.
                JSONArray items = (JSONArray) jData.get("items");

                for (int i = 0; i < items.length(); i++) {
                    try {
                        JSONObject item = items.getJSONObject(i);
                        String resId = (String) item.get("id");
                        JSONObject labels = item.getJSONObject("labels");
                        // Items in the trash are dropped. An item missing labels, title, embedLink
                        // or modifiedDate raises JSONException and is skipped on its own.
                        boolean trashed = (Boolean) labels.get("trashed");

                        if (!trashed) {

                            String title2 = (String) item.get("title");
                            String mimeType2 = (String) item.get("mimeType");
                            String linkString = (String) item.get("embedLink");
                            String dateTimeString = (String) item.get("modifiedDate");
                            // modifiedDate is an RFC 3339 string, parsed into the Drive client's
                            // DateTime.
                            DateTime boxDateTime = DateTime.parseRfc3339(dateTimeString);

                            listFiles.add(DriveUtils.buildFileValues(linkString, mimeType2, title2, resId, boxDateTime));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            } catch (JSONException e1) {
                e1.printStackTrace();
                listFiles = null;
            }
        }

        return listFiles;
    }

    /**
     * Builds a Drive v2 client with Android's HTTP transport and Gson; its request initializer
     * does nothing, so it adds no headers or credentials to requests.
     */
    public Drive createService() {
        return new Drive(AndroidHttp.newCompatibleTransport(), new com.google.api.client.json.gson.GsonFactory(), new HttpRequestInitializer() { @Override public void initialize(HttpRequest request) {} });
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Runs the connection test on the calling thread, stores the result, reports it to the
     * callback if one is set, and then returns it.
     */
    public boolean checkConnection() {
        // The check is made now, as verifyConnection makes it, not read from an earlier state.
        connected = AppUtils.testConnection("33");
        if (connected) {
            if (callback != null) {
                callback.onConnected();
            }
        } else {
            if (callback != null) {
                callback.onError2(null, null, -1, "");
            }
        }
        return connected;
    }

    public com.google.api.services.drive.model.File getFileEntry(String fileId, String title, boolean thumbnail) {
        return makeFileEntry(fileId, title, thumbnail);
    }

    /**
     * Describes a file as a Drive File model without listing it. User database files and
     * attachments are looked up on the app server, and any other id gets a placeholder built here.
     * A null fileId or a lost connection returns an empty File with no fields set. Any exception
     * is printed and returns the File as built so far. The server lookups return null when the
     * reply starts with "fail" or cannot be parsed.
     */
    public com.google.api.services.drive.model.File makeFileEntry(String fileId, String title, boolean thumbnail) {
        com.google.api.services.drive.model.File newFile = new com.google.api.services.drive.model.File();
        boolean userDb;

        try {
            if (fileId != null) {
                if (connected) {
                    // Here title carries an extension; the file counts as a user database when
                    // that extension equals the extracted database file extension.
                    userDb = title != null  &&  title.equals(AppContextProvider.getAppContext().getString(R.string.mab_extracted_database_file_extension));

                    if (userDb) {
                        // The server name is the id plus the extension, so id "abc" with extension
                        // "ext" looks up "abc.ext".
                        return fetchUserFileInfo(fileId, fileId + "." + title);
                    } else if (AppUtils.isAttachmentId(fileId)) {        // attachment
                        return fetchFileInfo(fileId, title);
                    } else {
                        // Placeholder values: the modified time is 0 ms since the epoch, the size
                        // is -1 for unknown and the version is 0.
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(0);
                        Date date = calendar.getTime();
                        DateTime dateTime = new DateTime(date);

                        newFile.setTitle(fileId + "." + title);
                        newFile.setDownloadUrl(getFileUrl(fileId, thumbnail));
                        newFile.setModifiedDate(dateTime);
                        // A null title gives an empty extension here but the literal text "null"
                        // in the title set above, because string concatenation prints null that
                        // way.
                        newFile.setFileExtension(title != null ? title : "");
                        newFile.setFileSize(-1L);        // default to file unknown
                        newFile.setVersion(0L);
                        newFile.setDescription("");
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return newFile;
    }

    /**
     * Builds the app server URL for an attachment. When AppContextProvider.flagQ is set, the
     * new-library script is used and a thumbnail request adds "&t=1"; otherwise the older script
     * is used and downloadThumbnail has no effect. The id is URL-encoded, so "a b" becomes "a+b",
     * and an encoding failure returns an empty string.
     */
    static String getAttachDownloadUrl(String resId, boolean downloadThumbnail) {
        String url;

        try {
            if (AppContextProvider.flagQ) {
                url = ServerUrls.getBaseUrl() + "_mab_attach_download_newlib.php?u=" + URLEncoder.encode(resId, "UTF-8")
                    + (downloadThumbnail ? "&t=1" : "");
            } else {
                url = ServerUrls.getBaseUrl() + "_mab_attach_download.php?u=" + URLEncoder.encode(resId, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            url = "";
        }

        return url;
    }

    /**
     * Chooses a download URL by id type, checked in this order: the literal "appfolder" is
     * returned unchanged as a marker, attachment ids go to getAttachDownloadUrl, and any other id
     * is treated as a Drive id and joined to the thumbnail or download base. A null fileId returns
     * an empty string.
     */
    static String getFileUrl(String fileId, boolean thumbnail) {
        String url = "";
        // The Drive setting (ServerUrls) may be made after this class has loaded, so its host is read again here.
        downloadUrl = ServerUrls.getDriveUrl("https://drive.google.com/") + "uc?export=download&id=";
        thumbnailUrl = ServerUrls.getDriveUrl("https://drive.google.com/") + "thumbnail?id=";

        if (fileId != null) {
            if (fileId.equals("appfolder")) {
                url = fileId;
            } else if (AppUtils.isAttachmentId(fileId)) {
                // A thumbnail is requested only when the attachment is known to have one;
                // otherwise the full file URL is built.
                url = getAttachDownloadUrl(fileId, thumbnail  &&  AppUtils.hasThumbnail(fileId));     // get URL for downloading attachment
            } else if (AppUtils.shouldEncodeDownloadUrl(AppContextProvider.getAppContext())) {
                if (thumbnail) {
                    url = thumbnailUrl + fileId;
                } else {
                    try {
                        URLEncoder.encode(downloadUrl + fileId, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    url = downloadUrl + fileId;
                }
            } else {
                // For a Drive id "abc", thumbnail true gives ...thumbnail?id=abc and false gives
                // ...uc?export=download&id=abc.
                if (thumbnail) {
                    url = thumbnailUrl + fileId;
                } else {
                    url = downloadUrl + fileId;
                }
            }
        }

        return url;
    }

    /**
     * Opens a download stream for a file, fills fileSize from the response and returns null when
     * no stream could be opened. "appfolder" ids are fetched through the user folder script, which
     * needs a non-empty title and account name; without them the result is null. For other ids, a
     * non-null title with thumbnail set opens getFileUrl's full download URL, a non-null title
     * without thumbnail uses the app download script, and a null title uses getFileUrl.
     */
    public InputStream openDownloadStream(String resId, String title, LongWrapper fileSize, boolean thumbnail) {
        DriveUtils.AccountStore accountStore = null;
        String accountName = accountStore.loadAccountName();
        String url;
        InputStream stream = null;

        try {
            if (resId.equals("appfolder") ) {       // method for downloading user's file
                if (title != null  &&  !title.equals("")  &&  accountName != null  &&  !accountName.equals("")) {
                    // p is the key string, email the encoded account name, target the folder
                    // marker and name the file title, each URL-encoded.
                    url = ServerUrls.getBaseUrl() + "mab_user_folder_download.php"
                            + "?p=" + URLEncoder.encode(ChatMessage.getKeyString(), "UTF-8")
                            + "&email=" + URLEncoder.encode(AppUtils.encodeEmail(accountName), "UTF-8")
                            + "&target=" + URLEncoder.encode(resId, "UTF-8")
                            + "&name=" + URLEncoder.encode(title, "UTF-8");
                    stream = openUrlStream(url, fileSize);
                }
            } else {
                if (title != null) {
                    if (thumbnail) {
                        // getFileUrl is called with false, so the full file URL is opened rather
                        // than a thumbnail.
                        stream = openUrlStream(getFileUrl(resId, false), fileSize);
                    } else {
                        stream = openUrlStream(getAppDownloadUrl(resId), fileSize);
                    }
                } else {
                    stream = openUrlStream(getFileUrl(resId, false), fileSize);
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return stream;
    }

    /**
     * App server download URL for an id, so "a&b" gives mab_app_dload.php?u=a%26b; returns an
     * empty string if encoding fails.
     */
    static String getAppDownloadUrl(String resId) {
        try {
            return ServerUrls.getBaseUrl() + "mab_app_dload.php?u=" + URLEncoder.encode(resId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Sends a GET through CatalistApi.openGetConnection and returns the body stream, or null when
     * no connection was made or an IOException occurred. Reading the response message and code
     * first sends the request and receives the headers before the length is read; their values are
     * discarded. The stream is returned open, and nothing here closes it or the connection.
     */
    public InputStream openUrlStream(String url, LongWrapper fileSize) {
        InputStream stream = null;

        HttpURLConnection connection = CatalistApi.openGetConnection(url);

        if (connection != null) {
            try {
                connection.getResponseMessage();
                connection.getResponseCode();

                if (fileSize != null) {
                    // getContentLength is -1 when the server sends no length; in that case, and
                    // for 0, the size falls back to 1000000, so a given holder always ends up with
                    // a positive value.
                    long len = connection.getContentLength();

                    if (len > 0) {
                        fileSize.value = len;
                    } else {
                        fileSize.value = 1000000L;
                    }
                }
                // HttpURLConnection throws here for a status of 400 or more, so such replies
                // return null.
                stream = connection.getInputStream();
            } catch (IOException e) {
                Log.d("SPECIAL", "getInputStream exception = " + e.toString());
                e.printStackTrace();
            }
        }

        return stream;
    }

    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Asks the app server for an attachment's details and maps the JSON reply onto a Drive File: T
     * is an upload time in seconds, S the size in bytes and N the title. fileName is stored as the
     * extension, and the download URL comes from getFileUrl. Returns null when the reply is
     * shorter than four characters, begins with "fail", or lacks any of the three keys.
     */
    public com.google.api.services.drive.model.File fetchFileInfo(String attachId, String fileName) {
        com.google.api.services.drive.model.File newFile;
        JSONObject jsonResp;
        long uplodTimeSeconds;
        long fileSize;
        boolean success;

        String jsonString = CatalistApi.getAttachFileInfo(attachId);

        // Only the first four characters are compared, so "failed" and "fail: x" both count as
        // failure. A reply of three characters or fewer fails by length, so "{}" is rejected.
        if (jsonString.length() > 3) {
            success = !jsonString.substring(0, 4).equals("fail");       // request returned a JSON object with file info
        } else {
            success = false;
        }

        if (success) {
            try {
                jsonResp = new JSONObject(jsonString);

                uplodTimeSeconds = (long) jsonResp.getLong("T");
                // Seconds are scaled to milliseconds, so T = 1500 gives 1,500,000 ms.
                Date date = new Date(uplodTimeSeconds * 1000);
                DateTime dateTime = new DateTime(date);

                fileSize = (long) jsonResp.getLong("S");
                String fileType = jsonResp.getString("N");

                newFile = new com.google.api.services.drive.model.File();
                newFile.setModifiedDate(dateTime);
                newFile.setFileSize(fileSize);
                newFile.setTitle(fileType);
                newFile.setFileExtension(fileName);
                newFile.setId(attachId);
                newFile.setDownloadUrl(getFileUrl(attachId, false));
            } catch (JSONException e) {
                e.printStackTrace();
                newFile = null;
            }
        } else {
            newFile = null;
        }

        return newFile;
    }

    /**
     * Looks up a file in the user's app folder on the app server and returns its time, size,
     * version and name as a Drive File. The lookup is flagged as master only when name is exactly
     * "listEngineDb", with case counted. Returns null when no account name is stored, when the
     * reply fails the same four-character "fail" test as fetchFileInfo, or when T, S or V is
     * missing. A null resId is reported as "appfolder".
     */
    public com.google.api.services.drive.model.File fetchUserFileInfo(String resId, String name) {
        com.google.api.services.drive.model.File newFile;
        JSONObject jsonResp;
        String jsonString;
        long uplodTimeSeconds;
        long fileSize;
        long version;
        boolean success;

        DriveUtils.AccountStore accountStore = null;
        String accountName = accountStore.loadAccountName();

        newFile = null;

        if (accountName != null  &&  !accountName.equals("")) {

            boolean master = name.equals("listEngineDb");
            jsonString = CatalistApi.getAppFolderFileInfo(resId, accountName, name, master);

            if (jsonString.length() > 3) {
                success = !jsonString.substring(0, 4).equals("fail");       // request returned a JSON object with file info
            } else {
                success = false;
            }

            if (success) {
                try {
                    jsonResp = new JSONObject(jsonString);

                    uplodTimeSeconds = (long) jsonResp.getLong("T");
                    Date date = new Date(uplodTimeSeconds * 1000);
                    DateTime dateTime = new DateTime(date);

                    fileSize = (long) jsonResp.getLong("S");
                    version = (long) jsonResp.getLong("V");

                    newFile = new com.google.api.services.drive.model.File();
                    newFile.setModifiedDate(dateTime);
                    newFile.setFileSize(fileSize);
                    newFile.setVersion(version);
                    newFile.setTitle(name);
                    newFile.setId(resId != null ? resId : "appfolder");
                } catch (JSONException e) {
                    e.printStackTrace();
                    newFile = null;
                }
            }

        }

        return newFile;
    }

    /**
     * Tests the connection off the calling thread with an AsyncTask: doInBackground stores the
     * result in connected, and onPostExecute then reports it to the callback on the main thread.
     * The outcome must be read from the callback, because connected may not be updated yet when
     * this method returns.
     */
    public void verifyConnection() {
        new AsyncTask<Void, Void, com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException>() {

            @Override
            protected com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException doInBackground(Void... params) {
                connected = AppUtils.testConnection("33");
                return null;
            }

            @Override
            protected void onPostExecute(com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException result) {
                super.onPostExecute(result);

                if (callback != null) {
                    if (connected) {
                        callback.onConnected();
                    } else {
                        callback.onError2(null, null, -1, "");
                    }
                }
            }
        }.execute();
    }

    /**
     * The activity must implement DriveHelper.DriveCallback, or the cast throws
     * ClassCastException; the account name is stored in the field.
     */
    public void attachToActivity(Activity context, String accountName) {
        this.callback = (DriveHelper.DriveCallback) context;
        this.accountName = accountName;
    }

    /**
     * Returns false and leaves the callback unchanged for a null fragment; a fragment that does
     * not implement DriveHelper.DriveCallback makes the cast throw ClassCastException.
     */
    public boolean attachToFragment(Fragment context, String accountName) {
        boolean success = true;

        if (context != null) {
            this.callback = (DriveHelper.DriveCallback) context;
        } else {
            success = false;
        }

        return success;
    }

    /**
     * Uploads a user's database file to the app server as a multipart POST and returns the server
     * row id in a RowIdHolder, or null on failure. The master database "listEngineDb" goes to the
     * studio upload script and any other list to the folder upload script. Failures are
     * audit-logged with a stage: 0 when not connected, deviceId is null or preparation threw; 1
     * when the file is not a regular file; 2 for a malformed URL; 3 for any other exception; 4 for
     * a non-200 status or a "fail" reply.
     */
    public RowIdHolder uploadUserFile(final String deviceId, String dbListName, String uuidPrefix, String oldResId, File view) {
        String responseString = "";
        Long rowId = Long.valueOf(0);
        Long updateTime = 0L;
        boolean masterDb;
        boolean success = false;
        String failMessage = "";
        int failStage = 0;

        if (view != null) {
            // The modification time is sent in whole seconds, so 1,500,999 ms gives 1500. A value
            // of 0, which File.lastModified returns for a missing file, leaves out the mod
            // parameter.
            updateTime = Long.valueOf(view.lastModified() / 1000);
        }

        if (connected  &&  deviceId != null) {
            String targetUuid = null;
            String url = null;
            boolean isFile = false;
            boolean prepared = false;

            try {
                if (deviceId.equals("appfolder")) {
                    targetUuid = AppUtils.getUuidPrefix(AppContextProvider.getAppContext()) + dbListName;     // set list name from uuid prefix and list file name
                } else {
                    targetUuid = AppUtils.getUuidPrefix(AppContextProvider.getAppContext()) + dbListName;
                }
                DriveUtils.AccountStore accountStore = null;
                String accountName = accountStore.loadAccountName();
                masterDb = dbListName.equals("listEngineDb");

                url = ServerUrls.getBaseUrl()
                            + (masterDb ? "mab_user_studio_upload.php" : "mab_user_folder_upload.php")
                            + "?p=" + URLEncoder.encode(ChatMessage.getKeyString(), "UTF-8")
                            + "&email=" + URLEncoder.encode(AppUtils.encodeEmail(accountName), "UTF-8")
                            + "&target=" + URLEncoder.encode("appfolder", "UTF-8")
                            + (updateTime != 0 ? "&mod=" + URLEncoder.encode(String.valueOf(updateTime), "UTF-8") : "")
                            + "&uuid=" + URLEncoder.encode(deviceId, "UTF-8");

                // An exception during preparation is logged here and leaves prepared false, so no
                // upload is attempted and the failure is logged again with stage 0.
                isFile = view.isFile();
                prepared = true;
            } catch (Exception e) {
                e.printStackTrace();
                AuditLog.logItem(9, 0, "update exception " + e.toString(), true);
            }

            if (prepared) {
                if (!isFile  ||  url == null) {
                    failStage = 1;
                } else {
                    try {
                        // Chunks are at most 1 MB (1,048,576 bytes).
                        int bytesRead, bytesAvailable, bufferSize, readBufferSize = 1024 * 1024;
                        byte[] buffer;
                        view.length();
                        // Multipart framing: "--*****" before the part, a Content-Disposition
                        // header, a blank line, the file bytes, then CRLF and "--*****--" to close
                        // the body.
                        String lineEnd = "\r\n", twoHyphens = "--", boundary = "*****";

                        FileInputStream fileInputStream = new FileInputStream(view);
                        URL rURL = new URL(url);
                        try {
                            ProviderInstaller.installIfNeeded(AppContextProvider.getAppContext());
                        } catch (GooglePlayServicesRepairableException e) {
                            e.printStackTrace();
                        } catch (GooglePlayServicesNotAvailableException e) {
                            e.printStackTrace();
                        }

                        HttpURLConnection connection = (HttpURLConnection) rURL.openConnection();
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        connection.setUseCaches(false);
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Connection", "Keep-Alive");
                        connection.setRequestProperty("ENCTYPE", "multipart/form-data");
                        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                        // The upload name also goes in a custom uploaded_file header, as well as
                        // in the part's filename.
                        connection.setRequestProperty("uploaded_file", targetUuid);

                        DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());

                        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                        outputStream.writeBytes("Content-Disposition: form-data; name=\"uploaded_file\";filename=\"" + targetUuid + "\"" + lineEnd);
                        outputStream.writeBytes(lineEnd);

                        bytesAvailable = fileInputStream.available();
                        // The chunk size follows available(). For example, 2,621,440 bytes
                        // available gives chunks of 1,048,576, 1,048,576 and 524,288, after which
                        // a read of length 0 returns 0 and ends the loop.
                        bufferSize = Math.min(bytesAvailable, readBufferSize);
                        buffer = new byte[bufferSize];

                        // Read file
                        bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                        while (bytesRead > 0) {
                            outputStream.write(buffer, 0, bufferSize);
                            bytesAvailable = fileInputStream.available();
                            bufferSize = Math.min(bytesAvailable, readBufferSize);
                            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                        }
                        outputStream.writeBytes(lineEnd);
                        outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

                        // getResponseCode completes the request; the body is read only for status
                        // 200.
                        int serverResponseCode = connection.getResponseCode();
                        connection.getResponseMessage();

                        if (serverResponseCode == 200) {    // upload successful
                            success = true;
                        }

                        // close the streams
                        fileInputStream.close();
                        outputStream.flush();
                        outputStream.close();

                        if (success) {
                            int rc = 0;
                            char[] buffer2 = new char[1024];
                            InputStream inputStream = connection.getInputStream();
                            InputStreamReader reader = new InputStreamReader(inputStream);
                            StringBuffer outputBuffer = new StringBuffer("");

                            while ((rc = reader.read(buffer2)) != -1) {
                                outputBuffer.append(buffer2, 0, rc);
                            }

                            responseString = outputBuffer.toString();
                            // A 200 reply of exactly "fail" is a failure. Any other text must
                            // parse as a long row id, or Long.valueOf throws NumberFormatException
                            // and the general catch below sets stage 3.
                            success = !responseString.equals("fail");   // fail if get failure message back
                        }

                        if (!success) {
                            failStage = 4;
                        } else {
                            rowId = Long.valueOf(responseString);
                        }

                        if (connection != null) {
                            connection.disconnect();
                        }
                    } catch (MalformedURLException e) {
                        success = false;
                        failStage = 2;
                    } catch (Exception e) {
                        success = false;
                        failStage = 3;
                        failMessage = e.toString();
                    }
                }
            }
        }

        if (!success) {
            AuditLog.logItem(9, 0, "update error type = " + failStage + ": " + failMessage, true);
        }

        return success ? new RowIdHolder((long) rowId) : null;
    }

    /**
     * Uploads a new attachment through sendAttachment and returns the server's reply text, or
     * null. An empty or null listKey returns null without any network call.
     */
    public String uploadAttachment(int type, String fileName, String rowKey, File view, String listKey, boolean extractMetaData, boolean saveInLibrary) {
        if (listKey != null && !listKey.equals("")) {
            return sendAttachment(type, fileName, rowKey, view, listKey, true, null, extractMetaData, saveInLibrary);
        } else {
            return null;
        }
    }

    /**
     * Posts a file as a multipart upload to the app server, either as a new attachment or as an
     * overwrite of resId. For a new file the result is the reply text, or null when that text is
     * shorter than four characters or begins with "fail"; for an overwrite the result is resId.
     * FileNotFoundException, MalformedURLException and other IOExceptions are printed and set
     * resId to null, so an overwrite then returns null and a new file returns null unless its
     * reply had already been read.
     */
    private String sendAttachment(int type, String fileName, String rowKey, File view, String listKey, boolean newFile, String resId, boolean extractMetaData, boolean saveInLibrary) {
        HttpURLConnection connection = null;
        boolean success;
        String amendedFileName;
        String newFileNameWithMetaData = "";
        String responseString = null;

        DriveUtils.AccountStore accountStore = null;
        String accountName = accountStore.loadAccountName();
        // Seconds since the epoch; a value of 0 leaves out the mod parameter below.
        long updateTime = view.lastModified() / 1000;
        String lineEnd = "\r\n", twoHyphens = "--", boundary = "*****";
        FileInputStream fileInputStream;
        String url = null;

        try {
            fileInputStream = new FileInputStream(view);

            if (newFile  &&  extractMetaData  &&  type == 1) {      // only applies to attachments not overwrite of existing ones
                    // set new file name from embedded title metadata but keep existing extension
                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(view.getAbsolutePath());
                    String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    retriever.release();

                    if (title != null  &&  !title.equals("")) {
                        String suffix = AppUtils.getFileExtension(fileName);

                        // For example, fileName "track.mp3" with the embedded title "Song" gives
                        // "Song.mp3".
                        newFileNameWithMetaData = title + "." + suffix;
                    }
                } catch (Exception e) {
                    // only assign new name if get metadata ok
                }

                // A missing or empty title, or a retriever error, keeps the original name.
                if (newFileNameWithMetaData.equals("")) {
                    newFileNameWithMetaData = fileName;
                }
            } else {        // if not extracting metadata just keep the current name to write file with
                newFileNameWithMetaData = fileName;
            }

            // The chosen name passes through AppUtils.sanitizeFileName before it is used in the
            // URL, the header and the part.
            amendedFileName = AppUtils.sanitizeFileName(newFileNameWithMetaData);

            if (saveInLibrary) {
                // Library uploads go to a fixed account, and are always stored
                // under the "imagelib" app id as new files.
                url = ServerUrls.getBaseUrl() + "_mab_attach_lib_add.php"
                        + "?p=" + URLEncoder.encode(ChatMessage.getKeyString(), "UTF-8")
                        + "&email=" + URLEncoder.encode(AppUtils.encodeEmail("shared.account@mail.example"), "UTF-8")
                        + (updateTime != 0 ? "&mod=" + URLEncoder.encode(String.valueOf(updateTime), "UTF-8") : "")
                        + "&type=" + String.valueOf(type)
                        + "&filename=" + URLEncoder.encode(amendedFileName, "UTF-8")
                        + "&appid=" + "imagelib"
                        + "&add=1";
            } else {
                // Ordinary uploads go to the attach script under the account's email and the list
                // key. add is 1 for a new file, and an overwrite adds resid with the existing id.
                url = ServerUrls.getBaseUrl() + "_mab_attach_add.php"
                        + "?p=" + URLEncoder.encode(ChatMessage.getKeyString(), "UTF-8")
                        + "&email=" + URLEncoder.encode(AppUtils.encodeEmail(accountName), "UTF-8")
                        + (updateTime != 0 ? "&mod=" + URLEncoder.encode(String.valueOf(updateTime), "UTF-8") : "")
                        + "&type=" + String.valueOf(type)
                        + "&filename=" + URLEncoder.encode(amendedFileName, "UTF-8")
                        + "&appid=" + URLEncoder.encode(listKey, "UTF-8")
                        + "&add=" + (newFile ? "1" : "0")
                        + (newFile ? "" : "&resid=" + resId);
            }

            int bytesRead, bytesAvailable, bufferSize;
            byte[] buffer;

            int readBufferSize = 1024 * 1024;
            URL rURL = new URL(url);
            try {
                ProviderInstaller.installIfNeeded(AppContextProvider.getAppContext());
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            }

            connection = (HttpURLConnection) rURL.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("ENCTYPE", "multipart/form-data");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            connection.setRequestProperty("uploaded_file", amendedFileName);

            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());

            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"uploaded_file\";filename=\"" + amendedFileName + "\"" + lineEnd);
            outputStream.writeBytes(lineEnd);

            bytesAvailable = fileInputStream.available();
            bufferSize = Math.min(bytesAvailable, readBufferSize);
            buffer = new byte[bufferSize];

            // Read file
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            while (bytesRead > 0) {
                outputStream.write(buffer, 0, bufferSize);
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, readBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            // The status is read but not checked; success is judged from the reply text below. A
            // status of 400 or more makes getInputStream throw an IOException.
            connection.getResponseCode();
            connection.getResponseMessage();

            // close the streams
            fileInputStream.close();
            outputStream.flush();
            outputStream.close();

            int rc = 0;
            char[] buffer2 = new char[1024];
            InputStream inputStream = connection.getInputStream();
            InputStreamReader reader = new InputStreamReader(inputStream);
            StringBuffer outputBuffer = new StringBuffer("");

            while ((rc = reader.read(buffer2)) != -1) {
                outputBuffer.append(buffer2, 0, rc);
            }

            responseString = outputBuffer.toString();
            // For example, "abc1" passes, "fail" and "failure" fail, and "ok" fails by length.
            success = responseString.length() > 3;
            if (success) {
                success = !responseString.substring(0, 4).equals("fail");   // fail if get failure message back
            }

            if (!success) {
                responseString = null;
            }

            if (connection != null) {
                connection.disconnect();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            resId = null;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            resId = null;
        } catch (IOException e) {
            e.printStackTrace();
            resId = null;
        }

        // an overwrite of an existing attachment keeps its resource id
        return newFile ? responseString : resId;
    }

    /**
     * Overwrites the attachment resId with a new file through sendAttachment. Metadata extraction
     * is requested but applies only to new files, so the name is kept. Returns resId when the
     * upload completes, and null on an I/O failure or an empty listKey.
     */
    public String uploadAttachmentTo(int type, String fileName, String rowKey, File view, String listKey, String resId) {
        String newFileName = null;

        if (listKey != null && !listKey.equals("")) {
            newFileName = sendAttachment(type, fileName, rowKey, view, listKey, false, resId, true, false);
        }

        return newFileName;
    }

    /**
     * Creates a user folder or uploads a new file to the app server and returns an identifier, or
     * null. A folder MIME type posts a create request and returns deviceId only when the reply is
     * exactly "success". Otherwise only the "appfolder" target and the master file folder are
     * handled, and any other deviceId returns null. The file is sent as a multipart POST with type
     * 1, the reply is parsed into rowId as the row id when a holder is given, and the derived uuid
     * is returned.
     */
    public String uploadNewFile(String deviceId, String title, String mimeType, File view, RowIdHolder rowId) {
        String resultId = null;
        String uuid;
        boolean newFolder = mimeType.equals("application/vnd.google-apps.folder");

        DriveUtils.AccountStore accountStore = null;
        String accountName = accountStore.loadAccountName();

        if (newFolder) {
            try {
                String url = ServerUrls.getBaseUrl() + "mab_user_folder_create?p=" + URLEncoder.encode(ChatMessage.getKeyString(), "UTF-8")
                            + "&email=" + URLEncoder.encode(AppUtils.encodeEmail(accountName), "UTF-8")
                            + "&target=" + URLEncoder.encode(deviceId, "UTF-8");

                String response = CatalistApi.postForText(url);

                if (response.equals("success")) {
                    resultId = deviceId;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (deviceId.equals("appfolder")  ||  deviceId.equals(AppContextProvider.getAppContext().getResources().getString(R.string.mab_master_file_folder_name))) {
            // The uuid depends on the title: "listEngineDb" in any letter case, such as
            // "LISTENGINEDB", is sent as the uuid unchanged; a title with the extracted database
            // extension loses that extension; any other title sends an empty uuid.
            if (title.equalsIgnoreCase("listEngineDb")) {       // master database file
                uuid = title;
            } else if (AppUtils.getFileExtension(title).equals(AppContextProvider.getAppContext().getString(R.string.mab_extracted_database_file_extension))) {     // extracted imported file
                uuid = DialogUtils.stripExtension(title);
            } else {                                            // user's file
                uuid = "";
            }

            long updateTime = view.lastModified() / 1000;
            String lineEnd = "\r\n", twoHyphens = "--", boundary = "*****";

            try {
                FileInputStream fileInputStream = new FileInputStream(view);
                String url = ServerUrls.getBaseUrl() + "mab_app_new.php"
                                    + "?p=" + URLEncoder.encode(ChatMessage.getKeyString(), "UTF-8")
                                    + "&email=" + URLEncoder.encode(AppUtils.encodeEmail(accountName), "UTF-8")
                                    + (updateTime != 0 ? "&mod=" + URLEncoder.encode(String.valueOf(updateTime), "UTF-8") : "")
                                    + "&uuid=" + URLEncoder.encode(uuid, "UTF-8")
                                    + "&type=" + "1";

                int bytesRead, bytesAvailable, bufferSize;
                byte[] buffer;

                int readBufferSize = 1024 * 1024;
                URL rURL = new URL(url);
                try {
                    ProviderInstaller.installIfNeeded(AppContextProvider.getAppContext());
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                }

                HttpURLConnection connection = (HttpURLConnection) rURL.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("ENCTYPE", "multipart/form-data");
                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                connection.setRequestProperty("uploaded_file", title);

                DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());

                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                outputStream.writeBytes("Content-Disposition: form-data; name=\"uploaded_file\";filename=\"" + title + "\"" + lineEnd);
                outputStream.writeBytes(lineEnd);

                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, readBufferSize);
                buffer = new byte[bufferSize];

                // Read file
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                while (bytesRead > 0) {
                    outputStream.write(buffer, 0, bufferSize);
                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, readBufferSize);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                }
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + twoHyphens+ lineEnd);

                int responseCode = connection.getResponseCode();
                String responseMsg = connection.getResponseMessage();

                // Status and message are only logged here; a status of 400 or more makes
                // getInputStream below throw, which is caught as an IOException and returns null.
                AuditLog.logItem(2, 0, "new mabui file msg=" + responseMsg + "; code=" + responseCode, true);

                // close the streams
                fileInputStream.close();
                outputStream.flush();
                outputStream.close();

                int rc = 0;
                char[] buffer2 = new char[1024];
                InputStream inputStream = connection.getInputStream();
                InputStreamReader reader = new InputStreamReader(inputStream);
                StringBuffer outputBuffer = new StringBuffer("");

                while ((rc = reader.read(buffer2)) != -1) {
                    outputBuffer.append(buffer2, 0, rc);
                }

                final String responseString = outputBuffer.toString();

                AuditLog.logItem(2, 0, "new file response=" + responseString, true);

                // A non-numeric reply such as "fail", or a number above 2,147,483,647, raises
                // NumberFormatException; it is logged and the upload still returns the uuid.
                if (rowId != null) {
                    try {
                        rowId.setRowId(Integer.parseInt(responseString));
                    } catch (NumberFormatException e) {
                        AuditLog.logItem(2, 0, "new file error " + e.toString(), true);
                        e.printStackTrace();
                        resultId = uuid;
                    } catch (NullPointerException e) {
                        AuditLog.logItem(2, 0, "new file error " + e.toString(), true);
                        e.printStackTrace();
                        resultId = uuid;
                    }
                }

                if (connection != null) {
                    connection.disconnect();
                }

                resultId = uuid;
            } catch (FileNotFoundException ex) {
                AuditLog.logItem(2, 0, "new file FileNotFound " + ex.toString(), true);
                ex.printStackTrace();
                // A failed upload returns null.
                resultId = null;
            } catch (MalformedURLException ex) {
                AuditLog.logItem(2, 0, "new  file MalformedURL " + ex.toString(), true);
                ex.printStackTrace();
                resultId = null;
            } catch (IOException ex) {
                AuditLog.logItem(2, 0, "new file IOException " + ex.toString(), true);
                ex.printStackTrace();
                resultId = null;
            }
        }

        return resultId;
    }

    /**
     * Sends the file at once as an overwrite of resId, with type 0 and an empty list key. The
     * upload's result is not used, and the method returns null.
     */
    public RowIdHolder queueUpload(String resId, String fileName, String rowKey, String listKey, File view) {
        sendAttachment(0, fileName, rowKey, view, "", false, resId, true, false);

        return null;
    }

    /**
     * Reads one file's Drive v2 metadata with the API key and maps it onto a Drive File. Folders
     * get only the MIME type, modified time and title. Other files also get an extension, size,
     * version and a download URL from getFileUrl. A reply that is not JSON or lacks a required
     * field returns null.
     */
    public com.google.api.services.drive.model.File fetchDriveFileInfo(String resId) {
        com.google.api.services.drive.model.File newFile = new com.google.api.services.drive.model.File();
        String url;
        String jString;

        url = driveFileUrl + resId;
        url += "?";
        url += getApiKeyParam();
        url += AppUtils.getApiKey(AppContextProvider.getAppContext());

        jString = CatalistApi.fetchUrl(url);

        try {
            JSONObject jStringObj = new JSONObject(jString);
            String title = jStringObj.getString("title");
            String modifiedDateString = (String) jStringObj.get("modifiedDate");
            DateTime fileTime = DateTime.parseRfc3339(modifiedDateString);
            String type = jStringObj.getString("mimeType");

            if (!type.equals("application/vnd.google-apps.folder")) {
                String appDownloadLink = (String) jStringObj.get("downloadUrl");
                String extension = (String) jStringObj.get("fileExtension");
                // The reply holds fileSize and version as strings, so they are cast and parsed
                // with Long.valueOf; "2048" becomes 2048.
                long fileSize = Long.valueOf((String) jStringObj.get("fileSize"));
                long version = Long.valueOf((String) jStringObj.get("version"));

                newFile.setDownloadUrl(getFileUrl(resId, false));
                newFile.setFileExtension(extension);
                newFile.setFileSize(fileSize);
                newFile.setVersion(version);
            }

            newFile.setMimeType(type);
            newFile.setModifiedDate(fileTime);
            newFile.setTitle(title);

        } catch (JSONException e) {
            e.printStackTrace();
            newFile = null;
        }

        return newFile;
    }

    /**
     * Query parameter name for the API key; callers append the key value directly after it.
     */
    private static String getApiKeyParam() {
        return "key=";
    }
}
