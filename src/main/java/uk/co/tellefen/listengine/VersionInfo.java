/*
 * Works in two static steps: parseResponse cuts the JSON object's text out of a server reply, and
 * fromJson reads the version from the parsed object. The constructor is private, so only fromJson
 * makes instances.
 */
package uk.co.tellefen.listengine;

import org.json.JSONObject;

/**
 * The latest app version as the app's server reports it: a JSON object whose "version" is the
 * version name, for example {"version":"2.41"}.
 */
public class VersionInfo {

    private final String versionName;

    private VersionInfo(String versionName) {
        this.versionName = versionName;
    }

    /**
     * The JSON object in a server reply, which may carry text around it; "{}" when there is none.
     */
    public static String parseResponse(String response) {
        if (response == null) {
            return "{}";
        }
        int start = response.indexOf('{');
        int end = response.lastIndexOf('}');
        // Takes the text from the first '{' to the last '}', so "v {"version":"2.41"} ok" yields
        // {"version":"2.41"}. A reply with no brace, or with '}' only before '{', yields "{}".
        return (start == -1 || end < start) ? "{}" : response.substring(start, end + 1);
    }

    /**
     * Null when the object names no version.
     */
    public static VersionInfo fromJson(JSONObject json) {
        // A missing key gives "", which is treated the same as an empty version.
        String version = json.optString("version", "");
        return version.equals("") ? null : new VersionInfo(version);
    }

    public String getVersionName() {
        return versionName;
    }
}
