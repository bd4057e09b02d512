/*
 * Holds one advertiser's listing and converts it to and from a flat JSONObject. fromJson reads
 * each key on its own, so a record missing some keys still loads the rest, while toJson writes
 * every field. The two methods must keep the same key for each field, or saved data would come
 * back in the wrong field. empty() is the value used when there is no JSON at all.
 */
package uk.co.tellefen.listengine;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A member's profile as AdvertiserDetailsDialog saves it: the text (its title), two phones, two web
 * addresses, e-mail, enabled (enhanced listing), two address lines, postcode, the subscribing
 * device's id and the location, in that order. Each is stored under the key of what it holds; the
 * accessors keep the names their readers use.
 */
public class AdUnit {
	private String title = "";
	private String subtitle = "";
	private String description = "";
	private String imageUrl = "";
	private String linkUrl = "";
	private String phone = "";
	private String email = "";
	private boolean enabled;
	private String buttonLabel = "";
	private String trackingId = "";
	private String category = "";
	private double latitude;
	private double longitude;

	/**
	 * Arguments are positional, and their order differs from the field order: _enabled comes
	 * between _phone and _email, so fromJson and empty() must pass the boolean seventh.
	 */
	public AdUnit(String _title, String _subtitle, String _description, String _imageUrl, String _linkUrl, String _phone, boolean _enabled, String _email, String _buttonLabel, String _trackingId, String _category, double latitude, double longitude) {
		setTitle(_title);
		setSubtitle(_subtitle);
		setDescription(_description);
		setImageUrl(_imageUrl);
		setLinkUrl(_linkUrl);
		setPhone(_phone);
		setEnabled(_enabled);
		setEmail(_email);
		setButtonLabel(_buttonLabel);
		setTrackingId(_trackingId);
		setCategory(_category);
		setLatitude(latitude);
		setLongitude(longitude);
	}

	/**
	 * A null object gives empty(). Otherwise each missing or unreadable key is logged and its
	 * field keeps "" or false. For example, {"title":"Cafe"} yields title Cafe, every other text
	 * blank, enabled false and position 0, 0.
	 */
	public static AdUnit fromJson(JSONObject json) {
		AdUnit result;
		if (json == null) {
			result = AdUnit.empty();
		} else {
			String title = "";
			try {
				title = json.getString("title");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String subtitle = "";
			try {
				// The key read here is the one toJson writes for subtitle. Each key that follows
				// must likewise pair with the same field in toJson.
				subtitle = json.getString("phone1");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String description = "";
			try {
				description = json.getString("phone2");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String imageUrl = "";
			try {
				imageUrl = json.getString("web1");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String linkUrl = "";
			try {
				linkUrl = json.getString("web2");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String phone = "";
			try {
				phone = json.getString("email");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			boolean enabled = false;
			try {
				enabled = json.getBoolean("enabled");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String email = "";
			try {
				email = json.getString("address1");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String buttonLabel = "";
			try {
				buttonLabel = json.getString("address2");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String trackingId = "";
			try {
				trackingId = json.getString("postcode");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String category = "";
			try {
				category = json.getString("subsDeviceId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			double latitude = 0;
			double longitude = 0;
			// Both coordinates share one try, so a missing key zeroes both: {"latitude":51.5}
			// without longitude gives 0, 0 rather than 51.5, 0.
			try {
				latitude = json.getDouble("latitude");
				longitude = json.getDouble("longitude");
			} catch (JSONException e) {
				e.printStackTrace();
				latitude = 0;
				longitude = 0;
			}
			result = new AdUnit(title, subtitle, description, imageUrl, linkUrl, phone, enabled, email, buttonLabel, trackingId, category, latitude, longitude);
		}
		return result;
	}

	/**
	 * Writes each field under the key fromJson reads it from, so a saved unit loads back with the
	 * same values. ad must not be null, and Android's JSONObject.put throws JSONException for a
	 * NaN or infinite latitude or longitude.
	 */
	public static JSONObject toJson(AdUnit ad) throws JSONException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("title", ad.title);
		jsonObj.put("phone1", ad.subtitle);
		jsonObj.put("phone2", ad.description);
		jsonObj.put("web1", ad.imageUrl);
		jsonObj.put("web2", ad.linkUrl);
		jsonObj.put("email", ad.phone);
		jsonObj.put("enabled", ad.enabled);
		jsonObj.put("address1", ad.email);
		jsonObj.put("address2", ad.buttonLabel);
		jsonObj.put("postcode", ad.trackingId);
		jsonObj.put("subsDeviceId", ad.category);
		jsonObj.put("latitude", ad.latitude);
		jsonObj.put("longitude", ad.longitude);
		return jsonObj;
	}

	/**
	 * Returned by fromJson for a null object: blank text, not enabled, position 0.0, 0.0.
	 */
	protected static AdUnit empty() {
		AdUnit ad = new AdUnit("", "", "", "", "", "", false, "", "", "", "", 0.0, 0.0);
		return ad;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getButtonLabel() {
		return buttonLabel;
	}

	public void setButtonLabel(String buttonLabel) {
		this.buttonLabel = buttonLabel;
	}

	public String getTrackingId() {
		return trackingId;
	}

	public void setTrackingId(String trackingId) {
		this.trackingId = trackingId;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
