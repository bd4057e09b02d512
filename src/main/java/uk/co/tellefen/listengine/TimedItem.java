package uk.co.tellefen.listengine;

public class TimedItem {
	private String formattedTime = "";
	private long timestamp = 0;

	private int type = 0;

	public TimedItem(long timestamp, int type) {
		setTimestamp(timestamp);
		this.type = type;
	}

	public String getFormattedTime() {
		return formattedTime;
	}

	public void setFormattedTime(String formattedTime) {
		this.formattedTime = formattedTime;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
		setFormattedTime(formatTimestamp(timestamp));
	}

	public String getKey() {
		return ActivityArgs.keyFor(timestamp);
	}

	/*
	 * Return a date/time string in the default date format.
	 *
	 * param timeStamp	The timestamp that the date/time string is
	 * 					created from.
	 */
	public static String formatTimestamp(long timeStamp) {
		return AppUtils.formatDate(AppUtils.defaultDateFormat(), timeStamp);
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
