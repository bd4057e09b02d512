package uk.co.tellefen.listengine;

import org.json.JSONException;
import org.json.JSONObject;

/*
 *  This class models a section within a list.
 */
class Section {
	String title = "";
	int count = 0;
	int offset = 0;
	int pageIndex = 0;

	public Section(String title, int count, int offset) {
		this.title = title;
		this.count = count;
		this.offset = offset;
	}

	/*
	 * Return the index of the page that displays items in this section.
	 */
	public int getPageIndex() {
		return pageIndex;
	}

	/*
	 * Set the index of the page that displays items in this section.
	 */
	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public static JSONObject toJson(Section section) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("offset", section.offset);
			obj.put("count", section.count);
			obj.put("title", section.title);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	public static Section fromJson(JSONObject json) {
		Section obj;
		try {
			obj = new Section(json.getString("title"), json.getInt("count"), json.getInt("offset"));
		} catch (JSONException e) {
			obj = null;
			e.printStackTrace();
		}
		return obj;
	}

	public static Section withCount(int count) {
		return new Section("", count, 0);
	}
}
