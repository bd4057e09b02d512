package uk.co.tellefen.listengine;

import android.preference.PreferenceManager;

/**
 * Where the app's own server is. The base URL ends with '/', and callers append the script name.
 * It comes from the system property "catalist.server.url" or, when that is not set, from the
 * preference of the same name, so that a run can point the app at another server; without either
 * it is the live server.
 */
public class ServerUrls {

    static final String SETTING_KEY = "catalist.server.url";
    static final String DEFAULT_BASE_URL = "https://server.example/app_live/";

    public static String getBaseUrl() {
        String url = System.getProperty(SETTING_KEY);
        if ((url == null || url.equals("")) && AppContextProvider.getAppContext() != null) {
            url = PreferenceManager.getDefaultSharedPreferences(AppContextProvider.getAppContext())
                    .getString(SETTING_KEY, null);
        }
        if (url == null || url.equals("")) {
            return DEFAULT_BASE_URL;
        }
        return url.endsWith("/") ? url : url + "/";
    }

    static final String DRIVE_KEY = "listengine.drive.url";

    /**
     * The root of a Google service the app reaches by URL (googleRoot: www.googleapis.com,
     * drive.google.com or spreadsheets.google.com, ending with '/'). The system property or
     * preference "listengine.drive.url" points all of them at one other server, such as the Drive
     * stand-in; without it each stays Google's.
     */
    public static String getDriveUrl(String googleRoot) {
        String url = System.getProperty(DRIVE_KEY);
        if ((url == null || url.equals("")) && AppContextProvider.getAppContext() != null) {
            url = PreferenceManager.getDefaultSharedPreferences(AppContextProvider.getAppContext())
                    .getString(DRIVE_KEY, null);
        }
        if (url == null || url.equals("")) {
            return googleRoot;
        }
        return url.endsWith("/") ? url : url + "/";
    }
}
