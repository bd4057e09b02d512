package uk.co.tellefen.listengine;

/**
 * Pairs an item reference with the item's loaded data.
 */
public class SearchResult {
	
	private ItemRef2 ref;
	private ListItem2 data;
		
	public SearchResult(ItemRef2 ref, ListItem2 data)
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

	public ListItem2 getData() {
		return data;
	}

	public void setData(ListItem2 data) {
		this.data = data;
	}
}
