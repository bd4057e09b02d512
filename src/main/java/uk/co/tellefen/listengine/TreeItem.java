/*
 * Plain holder for one row of a tree: its id, parent id, nesting depth, title and config row id,
 * plus a child count and an override count that callers set on their own.
 */
package uk.co.tellefen.listengine;

public class TreeItem  {

	private int id;  //Item id
	private int depth;  //Indent / child nesting level
	private String title;  //Short title
	private int parentId;  //Item id of parent
	private int numChildren = 0;  //Children count
	private int configId;   //_id of config row for item
	/**
	 * -1 makes TreeViewAdapter hide the child-count text for this item.
	 */
	private int overrideCount = -1;

	/**
	 * Leaves the ints at 0 and the title null, apart from overrideCount, which stays -1.
	 */
	public TreeItem () {
		
	}
	
	//constructor
	public TreeItem (int id, int parentId, int depth, String title, int configId) {
		// numChildren keeps its default of 0 and overrideCount keeps -1 until they are set.
		this.setId(id);
		this.setDepth(depth);
		this.setTitle(title);
		this.setParentId(parentId);
		this.setConfigId(configId);
	}
	
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + this.parentId;
		result = prime * result + id;
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		result = prime * result + depth;
		return result;
	}
	
	/**
	 * Two items are equal when their ids match, whatever their titles, depths or parents.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TreeItem other = (TreeItem) obj;
		if (id != other.id)
			return false;
		return true;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public int getNumChildren() {
		return numChildren;
	}

	public void setNumChildren(int numChildren) {
		this.numChildren = numChildren;
	}

	public int getConfigId() {
		return configId;
	}

	public void setConfigId(int configId) {
		this.configId = configId;
	}

	public int getOverrideCount() {
		return overrideCount;
	}

	public void setOverrideCount(int overrideCount) {
		this.overrideCount = overrideCount;
	}
}
