package uk.co.tellefen.listengine;

/**
 * Mutable holder for a row id, so that it can be updated after being passed around.
 * The default value is -1.
 */
class RowIdHolder {
	/**
	 * Starts at -1, which marks no row assigned yet.
	 */
	long rowId;

	RowIdHolder() {
		this.rowId = -1;
	}

	RowIdHolder(long initialValue) {
		this.rowId = initialValue;
	}

	public long getRowId() {
		return rowId;
	}

	public void setRowId(long rowId) {
		this.rowId = rowId;
	}
}
