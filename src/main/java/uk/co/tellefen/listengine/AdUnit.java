package uk.co.tellefen.listengine;

import org.json.JSONException;
import org.json.JSONObject;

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
				subtitle = json.getString("subtitle");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String description = "";
			try {
				description = json.getString("description");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String imageUrl = "";
			try {
				imageUrl = json.getString("imageUrl");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String linkUrl = "";
			try {
				linkUrl = json.getString("linkUrl");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String phone = "";
			try {
				phone = json.getString("phone");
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
				email = json.getString("email");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String buttonLabel = "";
			try {
				buttonLabel = json.getString("buttonLabel");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String trackingId = "";
			try {
				trackingId = json.getString("trackingId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String category = "";
			try {
				category = json.getString("category");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			double latitude = 0;
			double longitude = 0;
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

	public static JSONObject toJson(AdUnit ad) throws JSONException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("title", ad.title);
		jsonObj.put("subtitle", ad.subtitle);
		jsonObj.put("description", ad.description);
		jsonObj.put("imageUrl", ad.imageUrl);
		jsonObj.put("linkUrl", ad.linkUrl);
		jsonObj.put("phone", ad.phone);
		jsonObj.put("enabled", ad.enabled);
		jsonObj.put("email", ad.email);
		jsonObj.put("buttonLabel", ad.buttonLabel);
		jsonObj.put("trackingId", ad.trackingId);
		jsonObj.put("category", ad.category);
		jsonObj.put("latitude", ad.latitude);
		jsonObj.put("longitude", ad.longitude);
		return jsonObj;
	}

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
