/*
 * Holds a string tag with a numeric serial and maps them to the JSON keys TS and TN.
 */
package uk.co.tellefen.listengine;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulate tag and serial number.
 *
 */
public class TaggedSerial {
	
	private String tag;
	/**
	 * Boxed from the constructor's long argument, so getSerial never returns null.
	 */
	private Long serial;
	
	public TaggedSerial(String tag, long serial) {
		this.tag = tag;
		this.serial = serial; 
	}

	public static JSONObject toJson(TaggedSerial taggedSerial) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("TS", taggedSerial.getTag());		// Tag serial
		json.put("TN", taggedSerial.getSerial());	// Tag number
		return json;
	}

	/**
	 * A null object gives an empty tag with serial 0; a missing key throws JSONException to the
	 * caller.
	 */
	public static TaggedSerial fromJson(JSONObject json) throws JSONException {
		if (json == null) {
			return new TaggedSerial("", 0);
		}
		TaggedSerial taggedSerial = new TaggedSerial(json.getString("TS"), json.getLong("TN"));
		return taggedSerial;
	}

	public String getTag() {
		return this.tag;
	}

	public Long getSerial() {
		return this.serial;
	}

}
