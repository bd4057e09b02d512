/*
 * Image-plus-text grid with a header and an ad banner. On open or long press, an item is passed to
 * a target module chosen through a key-81 result. The target's stored type must be 108. The item's
 * footer JSON becomes a contact, and the contact, category, comment and title go to the activity's
 * onSelected.
 */
package uk.co.tellefen.listengine;

import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentActivity;

import com.catalistapp.mab.R;

import uk.co.tellefen.listengine.BaseModuleFragment.SelectionListener;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberAdGridItem extends ImagePlusTextGridItem {

	@Override
	void onItemOpened(ListItem item, int position) {

	    FragmentActivity activity = getActivity();
	    
	    if (targetModule == null) {
		DialogUtils.showLongToast(getActivity(), getString(R.string.mab_module_load_not_set_1) + " " + getString(R.string.mab_module_member_ad_load_not_set));
	    }
	    else if (activity instanceof SelectionListener) {
		
		int moduleType = targetModule.getModuleType();
		
		// A -1 module type and a stored type other than 108 both show the same not-set message.
		if (moduleType != -1) {
		    
		    // A malformed footer raises JSONException, which is only printed, so nothing is
		    // selected for that item.
		    try {
			ListDatabase db = new ListDatabase(getActivity());
			AppUtils.openDatabase(db, null, null);

			int type = db.getModuleType(moduleType);
			db.closeDatabase();

			if (type != 108)  {
			    DialogUtils.showLongToast(getActivity(),
										getString(R.string.mab_module_load_not_set_1) + " " + getString(R.string.mab_module_member_ad_load_not_set));
			}
			else {

			    String text = null;
			    String title = null;
			    ContactAction contact = null;

			    // A null or empty footer is not parsed and leaves the contact null.
			    if (item.getFooter() != null && !item.getFooter().equals("")) {
				JSONObject json;
				json = new JSONObject(item.getFooter());

				contact = ContactAction.fromJson(json);
	    		    }
			    String category = item.getCategory();
			    text = item.getComment();
			    // An empty title is passed on as null.
			    if (!item.getTitle().equals("")) title = item.getTitle();
			    ((SelectionListener) activity).onSelected(targetModule, true, contact, category, -1L, text, title);
			}
		    }
		    catch (JSONException e1) {
			e1.printStackTrace();
		    }
		}
		else {
		    DialogUtils.showLongToast(getActivity(),
									getString(R.string.mab_module_load_not_set_1) + " " + getString(R.string.mab_module_member_ad_load_not_set));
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
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {

		// The long press reuses the open path with position -1 and always reports the event as
		// consumed; the position here indexes items directly.
		ListItem item = items.get(position);
		onItemOpened(item, -1);
		
		return true;
	}
	        	
	@Override
	public boolean hasHeader() {
		return true;
	}
	
	
	@Override
	public boolean hasAdBanner() {
		return true;
	}

	@Override
	boolean isActionable() {
		return true;
	}
	
	@Override
	int getGridLayoutId() {
		return R.layout.mab_list_mmitem_grid_cell_mbr_ad;
	}
}
