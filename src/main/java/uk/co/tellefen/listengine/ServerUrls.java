package uk.co.tellefen.listengine;

import android.preference.PreferenceManager;

/**
 * Where the app's own server is. The base URL ends with '/', and callers append the script name.
 * It comes from the system property "listengine.server.url" or, when that is not set, from the
 * preference of the same name, so that a run can point the app at another server; without either
 * it is the live server.
 */
public class ServerUrls {

    static final String SETTING_KEY = "listengine.server.url";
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

    /** The listings server's base, from the setting "listengine.listings.url" as above. */
    public static String getListingsBaseUrl() {
        return setting("listengine.listings.url", "https://listings.example/");
    }

    /** The news feeds' host, from the setting "listengine.news.url" as above. */
    public static String getNewsBaseUrl() {
        return setting("listengine.news.url", "https://news.google.com/");
    }

    /** The static map images' host, from the setting "listengine.maps.url" as above. */
    public static String getMapsBaseUrl() {
        return setting("listengine.maps.url", "https://maps.googleapis.com/");
    }

    /** The app_dev scripts' base: the base URL with app_dev/ in place of app_live/. */
    public static String getDevBaseUrl() {
        return getBaseUrl().replace("/app_live/", "/app_dev/");
    }

    /** The system property key, else the preference of that key, else the default; ends with '/'. */
    static String setting(String key, String defaultUrl) {
        String url = System.getProperty(key);
        if ((url == null || url.equals("")) && AppContextProvider.getAppContext() != null) {
            url = PreferenceManager.getDefaultSharedPreferences(AppContextProvider.getAppContext()).getString(key, null);
        }
        if (url == null || url.equals("")) {
            return defaultUrl;
        }
        return url.endsWith("/") ? url : url + "/";
    }
}
