package uk.co.tellefen.listengine;

import java.util.ArrayList;
import java.util.List;

/**
 * Natural ordering is by title alone, so it disagrees with equals; two items with the same title
 * compare as 0 yet may be unequal.
 */
public class ListItem implements Comparable {
	String title;
	boolean flagged;
	Integer position;
	private Long updatedAt, createdAt;
	
	Long serverId = null;
	Long localId = null;
	Long groupId = null;
	Long orderKey = null;
	Long dueDate = null;
	Integer status = null;
	List<String> tags = new ArrayList<String>();

	private boolean selected = false;
	
	@Override
	public int compareTo(Object o) {
		return compareByTitle((ListItem)o);
	}

	public boolean getSelected() { return selected; }
	public void setSelected(boolean selected) { this.selected = selected; }

	public List<String> getTags() { return tags; }
	public void setTags(List<String> tags) { this.tags = tags; }

	/**
	 * Unboxes the Long field, so calling this before setUpdatedAt throws NullPointerException; the
	 * same holds for getCreatedAt and getLocalId.
	 */
	public long getUpdatedAt() { return updatedAt; }
	public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }

	public long getCreatedAt() { return createdAt; }
	public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }

	public long getLocalId() {
		return localId;
	}

	public void setLocalId(long localId) {
		this.localId = localId;
	}

	public boolean getFlagged() {
		return flagged;
	}

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }

	public Long getServerId() {
		return serverId;
	}

	public void setServerId(Long serverId) {
		this.serverId = serverId;
	}
	
	/**
	 * Hashes only status, updatedAt and localId, the same fields equals checks, so title, tags and
	 * serverId changes leave the hash unchanged.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		result = prime * result	+ ((updatedAt == null) ? 0 : updatedAt.hashCode());
		result = prime * result + ((localId == null) ? 0 : localId.hashCode());
		return result;
	}

	/**
	 * Selection state is compared only when status is non-null; when both statuses are null, a
	 * selected and an unselected item can still be equal.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ListItem other = (ListItem) obj;
		if (status == null) {
			if (other.status != null)
				return false;
		} else if (!status.equals(other.status) ||
				this.getSelected() != other.getSelected())
			return false;
		if (updatedAt == null) {
			if (other.updatedAt != null)
				return false;
		} else if (!updatedAt.equals(other.updatedAt))
			return false;
		if (localId == null) {
			if (other.localId != null)
				return false;
		} else if (!localId.equals(other.localId))
			return false;
		return true;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}
	
	/**
	 * Throws NullPointerException if either title is null.
	 */
	public int compareByTitle(ListItem item) {
		return this.getTitle().compareTo(item.getTitle());
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
		
	}

	public Long getOrderKey() {
		return orderKey;
	}

	public void setOrderKey(Long orderKey) {
		this.orderKey = orderKey;
	}

	public Long getDueDate() {
		return dueDate;
	}

	public void setDueDate(Long dueDate) {
		this.dueDate = dueDate;
	}

	public Integer getPosition() {
		return position;
	}

	public void setPosition(Integer position) {
		this.position = position;
	}
}
