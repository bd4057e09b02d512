/*
 * Holds one table cell's text, an integer style and two flags, and converts them to and from a
 * JSON object with one-letter keys; copyCell builds a separate cell with the same four values.
 */
package uk.co.tellefen.listengine;

import org.json.JSONException;
import org.json.JSONObject;

public class GridCell {
	private String text = "";
	private int style = 0;
	private boolean bold = false;
	private boolean merged = false;
	
	private static int ON_VALUE = 1;
	private static int OFF_VALUE = 0;
	
	public GridCell(String text) {
		// A null text becomes the empty string here, though setText stores whatever it is given.
		this.text = text == null ? "" : text;
	}
	
	public static GridCell copyCell(GridCell cell) {
		GridCell newCell = new GridCell(cell.getText());
		newCell.setMerged(cell.isMerged());
		newCell.setBold(cell.isBold());
		newCell.setStyle(cell.getStyle());
		return newCell;
	}
	
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Key M carries the bold flag and V the merged flag, each as 1 or 0; fromJson reads them back
	 * the same way, so a round trip keeps both flags.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("T", getText());		// Text
		json.put("S", getStyle());		// Style
		json.put("M", pickValue(isBold()));	// Merged
		json.put("V", pickValue(isMerged()));	// Vertical
		return json;
	}
	
	/**
	 * Returns null for a null object, or when any of the four keys is missing or of the wrong
	 * type, because the exception is only logged.
	 */
	public static GridCell fromJson(JSONObject json) {
		GridCell cell = null;
		try {
			if (json != null) {
				cell = new GridCell(json.getString("T"));
				cell.setStyle(json.getInt("S"));
				cell.setBold(isOnValue(json.getInt("M")));
				cell.setMerged(isOnValue(json.getInt("V")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return cell;
	}
	
	public int getStyle() {
		return style;
	}
	public void setStyle(int style) {
		this.style = style;
	}
	
	public boolean isBold() {
		return bold;
	}

	public void setBold(boolean bold) {
		this.bold = bold;
	}
	
	public void toggleBold() {
		this.bold = this.bold ? false : true;
	}

	public boolean isMerged() {
		return merged;
	}

	public void setMerged(boolean merged) {
		this.merged = merged;
	}
	
	public void toggleMerged() {
		this.merged = this.merged ? false : true;
	}
	
	private static int pickValue(boolean up) {
		return up ? ON_VALUE : OFF_VALUE;
	}
	
	/**
	 * Only 1 counts as on; any other stored number, such as 2, reads as false.
	 */
	private static boolean isOnValue(int value) {
		return value == ON_VALUE;
	}
}
