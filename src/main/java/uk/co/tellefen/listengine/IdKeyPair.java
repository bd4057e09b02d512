/*
 * Pairs an int id with a string key; two pairs are equal only when both fields match, consistent
 * with hashCode, so they can serve as hash keys.
 */
package uk.co.tellefen.listengine;

public class IdKeyPair {
	private int id;
	private String key;
	
	public IdKeyPair(int id, String k) {
		super();
		this.id = id;
		this.key = k;
	}

	public String getKey() {
		return key;
	}

	public int getId() {
		return id;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null key hashes as 0: id 5 with a null key gives 31 * (31 * 1 + 0) + 5 = 966.
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		result = prime * result + id;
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
		IdKeyPair other = (IdKeyPair) obj;
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		if (id != other.id)
			return false;
		return true;
	}

	

}
