/*
 * Image grid with one-column spans whose items open an image module chosen as the load target.
 * onResult stores that target from a key-81 result. onItemOpened checks the target before passing
 * the item's category to a SelectionListener activity; with any other host it does nothing.
 */
package uk.co.tellefen.listengine;

import androidx.fragment.app.FragmentActivity;

import com.catalistapp.mab.R;

import uk.co.tellefen.listengine.BaseModuleFragment.SelectionListener;

public class ImageAttachmentItem extends ImageGridItem {

	@Override
	public boolean initFragment() {
		
		// Set before super.initFragment() so that preparation runs with page mode 5.
		loadMode = 5;
		return super.initFragment();
	}

	@Override
	void onItemOpened(ListItem item, int position) {

	    FragmentActivity activity = getActivity();
	    
	    if (targetModule == null) {
		DialogUtils.showLongToast(getActivity(), getString(R.string.mab_module_load_not_set));
	    }
	    else if (activity instanceof SelectionListener) {
		
		int moduleType = targetModule.getModuleType();
		
		// A module type of -1 is treated as no target, the same as a null one.
		if (moduleType != -1) {
		    ListDatabase db = new ListDatabase(getActivity());
		    // The database is opened only to read the target's stored type, and it is closed
		    // before any toast or selection.
		    AppUtils.openDatabase(db, null, null);

		    int type = db.getModuleType(moduleType);
		    db.closeDatabase();

		    // Only a stored type of 86, the value ImageFileItem.getTypeCode also returns, opens
		    // the target; any other value shows the not-set message.
		    if (type != 86)  {
			DialogUtils.showLongToast(getActivity(), getString(R.string.mab_module_load_not_set_1) + " " + getString(R.string.mab_module_folder_img_load_not_set));
		    }
		    else {
			((SelectionListener) activity).onSelected(targetModule, true, null, item.getCategory(), -1L, "", null);
		    }
		}
		else {
		    DialogUtils.showLongToast(getActivity(), getString(R.string.mab_module_load_not_set));
		}
	    }
	}
	
	@Override
	public void onResult(int key, String flag) {

		super.onResult(key, flag);

		if (key == 81) {

		    targetModule = ModuleRecord.parse(flag);
		}
	}
	
    @Override
	int getSpanSize() {
		
		return 1;
	};
	
    @Override
    String getMimeType() {
    	return "image/";
    }
    
    @Override
    boolean isActionable() {
    	return true;
    }
}
