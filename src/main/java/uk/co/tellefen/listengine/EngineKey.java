/*
 * Key built from three numbers, index, size and timestamp, plus mutable extras (state, label,
 * count, retries). Only the three numbers take part in equals and hashCode, so the extras can
 * change while the key sits in a hash map or set.
 */
package uk.co.tellefen.listengine;

/**
 * Key identifying an entry by index, size and timestamp
 */
public class EngineKey {

	/**
	 * The second argument is stored as size and the third as timestamp; none of the three has a
	 * setter.
	 */
	public EngineKey(int index, long driveId, long rowId ) {
		this.index = index;
		this.size = driveId;
		this.timestamp = rowId;
	}

	private int index;

	public int getIndex() {
		return index;
	}

	public long getSize () {
		return size;
	}
	
	private long size;

	private int state;
	
	private long timestamp;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each long is folded to an int by XORing its high and low halves; size 2^32+5 gives 1 XOR
		// 5 = 4.
		result = prime * result + (int) (size ^ (size >>> 32));
		result = prime * result + index;
		result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		EngineKey other = (EngineKey) obj;
		if (this.size != other.size)
			return false;
		if (index != other.index)
			return false;
		if (timestamp != other.timestamp)
			return false;
		return true;
	}

	private String label = "";

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	private Integer count = 0;

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	/**
	 * Starts at 3 until setRetries changes it.
	 */
	private int retries = 3;
	
	public int getRetries() {
		return retries;
	}
	
	public void setRetries (int retries){
		this.retries = retries;
	}

}
