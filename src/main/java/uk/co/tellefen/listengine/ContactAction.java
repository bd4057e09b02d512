/*
 * Describes one way to reach an advertiser (web page, phone, e-mail, or all of them) and carries
 * it out. It is stored as JSON under one-letter keys. Views keep that JSON as a string in a Bundle
 * tag under "TJ", either on its own or inside a ListItem3. handleTap reads the tag and runs
 * performAction for a single channel, or opens the view's context menu for TYPE_ALL.
 * buildContextMenu adds one entry per non-empty channel.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;

import com.catalistapp.mab.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactAction {
	public static final int TYPE_URL = 1;
	public static final int TYPE_PHONE = 2;
	public static final int TYPE_EMAIL = 3;
	/**
	 * TYPE_ALL makes a tap open the context menu instead of acting; performAction does nothing
	 * when given it.
	 */
	public static final int TYPE_ALL= 4;

	private int type = 1;
	private String url = "";
	private String phone = "";
	private String email = "";
	private long timestamp = 0;

	public ContactAction(int _type, String _url, String _phone, String _email, long _timestamp) {
		setType(_type);
		setUrl(_url);
		setPhone(_phone);
		setEmail(_email);
		setTimestamp(_timestamp);
	}

	/**
	 * Unlike AdUnit.fromJson, every key is required: a missing T, U, P, E or S throws
	 * JSONException to the caller instead of falling back to a default.
	 */
	public static ContactAction fromJson(JSONObject json) throws JSONException {
		ContactAction result;
		if (json == null) {
			result = ContactAction.empty();
		} else {
			result = new ContactAction(json.getInt("T"), json.getString("U"), json.getString("P"), json.getString("E"), json.getLong("S"));
		}
		return result;
	}

	public static JSONObject toJson(ContactAction action) throws JSONException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("T", action.getType());
		jsonObj.put("U", action.getUrl());
		jsonObj.put("E", action.getEmail());
		jsonObj.put("P", action.getPhone());
		jsonObj.put("S", action.getTimestamp());
		return jsonObj;
	}

	/** The JSON of an empty action, for a dialog that has none yet. */
	public static JSONObject defaultJson() {
		try {
			return toJson(empty());
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	protected static ContactAction empty() {
		ContactAction action = new ContactAction(TYPE_URL, "", "", "", 0);
		return action;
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

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public static String formatValue(String value, int type) {
		String preparedValue;
		// Example: phone 0123 456 becomes tel:0123 456. TYPE_EMAIL, TYPE_ALL and any other type
		// give an empty string, since e-mail is sent through AppUtils.sendEmail, not a Uri.
		switch (type) {
			case TYPE_URL:
				preparedValue = AppUtils.normalizeUrl(value);
				break;
			case TYPE_PHONE:
				preparedValue = "tel:" + value;
				break;
			default:
				preparedValue = "";
				break;
		}
		return preparedValue;
	}

	/**
	 * Without a Bundle tag nothing happens, and malformed JSON is only logged. When
	 * invokingFromListItem is true, the stored JSON is a whole ListItem3 whose action is used,
	 * rather than a bare ContactAction.
	 */
	protected static void handleTap(View view, String listLabel, Context context, boolean invokingFromListItem) {
		Bundle bundle = (Bundle) view.getTag();
		if (bundle != null) {
			String json = (String) bundle.getString("TJ");
			try {
				ContactAction action;
				if (invokingFromListItem) {
					ListItem3 item3 = ListItem3.fromJson(new JSONObject(json));
					action = item3.getAction();
				} else {
					action = ContactAction.fromJson(new JSONObject(json));
				}
				if ((action != null)) {
					if (action.getType() == TYPE_ALL) {
						view.showContextMenu();
					} else {
						ContactAction.performAction(action, action.getType(), listLabel, context);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * type is passed apart from action.getType() so that one channel of a TYPE_ALL action can be
	 * run. TYPE_ALL or an unknown type does nothing here.
	 */
	protected static void performAction(ContactAction action, int type, String listLabel, Context context) {
		if ((type == TYPE_URL) || (type == TYPE_PHONE)) {
			String value = "";
			if (type == TYPE_URL) {
				value = action.getUrl();
			} else if (type == TYPE_PHONE) {
				value = action.getPhone();
			}
			Uri contactObject;

			// Uri.normalizeScheme exists only from API 16 and lowercases just the scheme. Older
			// versions lowercase the whole string, including the rest of the address.
			if (Build.VERSION.SDK_INT >= 16) {
				contactObject = Uri.parse(ContactAction.formatValue(value, type)).normalizeScheme();
			} else {
				contactObject = Uri.parse(ContactAction.formatValue(value, type).toLowerCase());
			}

			if (type == TYPE_URL) {
				context.startActivity(new Intent(Intent.ACTION_VIEW, contactObject));
			} else if (type == TYPE_PHONE) {
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(contactObject);
				// The same unavailable-phone toast appears whether no app is reported to handle
				// dialling or starting the chooser throws.
				if (DialogUtils.isIntentHandled(context, intent)) {
					try {
						context.startActivity(Intent.createChooser(intent, ""));
					} catch (Exception e) {
						DialogUtils.showShortToast(context, context.getResources().getString(R.string.mab_ad_unit_phone_unavailable));
					}
				} else {
					DialogUtils.showShortToast(context, context.getResources().getString(R.string.mab_ad_unit_phone_unavailable));
				}
			}
		} else if (type == TYPE_EMAIL) {
			AppUtils.sendEmail(context, action.getEmail(), context.getResources().getString(R.string.mab_ad_unit_email_subject_line) + "" + listLabel + "", "");
		}
	}

	/**
	 * The tag must be a Bundle, read here without a null check. "IN" (default 0) becomes the menu
	 * group id, and each item id is the matching TYPE_ constant, the value performAction takes as
	 * type. A channel with an empty value gets no entry, so an action with all three blank shows
	 * only the header.
	 */
	protected static void buildContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, boolean showingFromListItem) {
		Bundle bundle = (Bundle) v.getTag();
		int cellPosition = bundle.getInt("IN", 0);
		String json = (String) bundle.getString("TJ");
		try {
			ContactAction action;
			if (showingFromListItem) {
				ListItem3 item3 = ListItem3.fromJson(new JSONObject(json));
				action = item3.getAction();
			} else {
				action = ContactAction.fromJson(new JSONObject(json));
			}
			menu.setHeaderTitle(v.getContext().getResources().getString(R.string.mab_ad_unit_choose_title));
			int id = TYPE_URL;
			if (!action.getUrl().equals("")) {
				menu.add(cellPosition, id, 0, v.getContext().getResources().getString(R.string.mab_ad_unit_action_url));
			}
			id = TYPE_PHONE;
			if (!action.getPhone().equals("")) {
				menu.add(cellPosition, id, 1, v.getContext().getResources().getString(R.string.mab_ad_unit_action_phone));
			}
			id = TYPE_EMAIL;
			if (!action.getEmail().equals("")) {
				menu.add(cellPosition, id, 2, v.getContext().getResources().getString(R.string.mab_ad_unit_action_email));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
