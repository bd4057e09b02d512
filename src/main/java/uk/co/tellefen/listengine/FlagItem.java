/*
 * Pairs a TimedItem's timestamp and type with a checked flag that can be changed after
 * construction.
 */
package uk.co.tellefen.listengine;

class FlagItem extends TimedItem {
	private boolean checked;

	public FlagItem(long timestamp, int type, boolean checked) {
		super(timestamp, type);
		setChecked(checked);
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
