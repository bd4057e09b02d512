/*
 * Holds one search hit: the item reference and its list item data, both set through the setters
 * from the constructor.
 */
package uk.co.tellefen.listengine;

public class SearchResult {
	
	private ItemRef2 ref;
	private ListItem data;
		
	public SearchResult(ItemRef2 ref, ListItem data)
	{
		this.setRef(ref);
		this.setData(data);
	}

	public ItemRef2 getRef() {
		return ref;
	}

	public void setRef(ItemRef2 ref) {
		this.ref = ref;
	}

	public ListItem getData() {
		return data;
	}

	public void setData(ListItem data) {
		this.data = data;
	}
}
