/*
 * Converts audio track details to and from a JSONObject. fromJson reads the five keys with
 * defaults, and toJson writes them back under the same keys. empty gives the all-default value,
 * which fromJson also returns for null input.
 */
package uk.co.tellefen.listengine;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The track details of an audio item, kept as JSON in the item: artist (name), album (alias),
 * album artist (code), track number and lyrics (kind). Fields are public and read directly.
 */
public class ItemDetails {

    public String name;
    public String alias;
    public String code;
    public int number;
    public String kind;

    public ItemDetails(String name, String alias, String code, int number, String kind) {
        this.name = name;
        this.alias = alias;
        this.code = code;
        this.number = number;
        this.kind = kind;
    }

    /**
     * Missing keys read as "" (0 for the number).
     */
    public static ItemDetails fromJson(JSONObject json) {
        // A null object gives the same result as an object with no keys.
        if (json == null) {
            return empty();
        }
        return new ItemDetails(json.optString("artist", ""), json.optString("album", ""),
                json.optString("albumArtist", ""), json.optInt("track", 0), json.optString("lyrics", ""));
    }

    /**
     * details must not be null, because its fields are read without a check.
     */
    public static JSONObject toJson(ItemDetails details) {
        JSONObject json = new JSONObject();
        try {
            json.put("artist", details.name);
            json.put("album", details.alias);
            json.put("albumArtist", details.code);
            json.put("track", details.number);
            json.put("lyrics", details.kind);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static ItemDetails empty() {
        return new ItemDetails("", "", "", 0, "");
    }
}
