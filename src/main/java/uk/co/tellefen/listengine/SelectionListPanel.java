/*
 * Pushes the module chosen in a picker dialog out to whatever has been attached. An optional
 * scroll listener gets the selected id, and three optional text views get the name, the layout
 * position and the id. An optional callback gets the matching list item together with the id set
 * by setItemId. Each collaborator is set through its own setter and skipped when null, so any
 * subset may be wired.
 */
package uk.co.tellefen.listengine;

public class SelectionListPanel extends BaseValuePickerDialog {
	
	public interface SelectionCallback {
		void onItemSelected(ListItem4 item, Long itemId);
	}
	
	SelectionCallback listener;
	/**
	 * Passed back unchanged as the second argument of onItemSelected; the search does not use it.
	 */
	long itemId;
	
	private ScrollListener refresher;

	MabModuleSelectorTextView primaryView;
	MabModuleSelectorTextView secondaryView;
	MabModuleSelectorTextView tertiaryView;
	
	@Override
	void applySelection() {
		if (refresher != null)
			refresher.onScrolled(getSelectedModuleId());
		if (secondaryView != null) {
			if (secondaryView instanceof MabModuleSelectorTextView) {
				secondaryView.displayText(getSelectedModuleName(), getRequestCode());
			}
		}
		if (tertiaryView != null) {
			if (tertiaryView instanceof MabModuleSelectorTextView) {
				tertiaryView.displayCount(getSelectedLayoutPosition(), getRequestCode());
			}
		}
		if (primaryView != null) {
			if (primaryView instanceof MabModuleSelectorTextView) {
				primaryView.displayInt(getSelectedModuleId().intValue(), getRequestCode());
			}
		}
		// The callback fires only for an item in modules whose module id equals the selected id;
		// for example, ids 4, 7 and 9 with 7 selected give index 1.
		if (listener != null) {
			int index = -1;
			int position = 0;
			// Linear search for the item whose value matches the selected value; if none matches,
			// index stays at -1.
			for (ListItem4 item: modules) {
				if (item.getModuleId() == getSelectedModuleId().intValue()) {
					index = position;
					break;
				}
				position++;
			}
			// An empty item list or no matching item leaves index at -1 and skips the callback.
			if (index != -1)
				listener.onItemSelected(modules.get(index), itemId);
		}

	}
	
	public void setPrimaryView(MabModuleSelectorTextView view) {
		primaryView = view;
	}

	public void setSecondaryView(MabModuleSelectorTextView view) {
		secondaryView = view;
	}

	public void setTertiaryView(MabModuleSelectorTextView view) {
		tertiaryView = view;
	}
	
	public void setListener(SelectionCallback listener) {
		this.listener = listener;
	}
	
	public void setItemId(long id) {
		this.itemId = id;
	}
	
	public void setRefresher(ScrollListener refresher) {
		this.refresher = refresher;
	}
	
	@Override boolean supportsModuleTypes() {
		return false;
	}
	
}
