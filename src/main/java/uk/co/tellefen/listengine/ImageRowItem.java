/*
 * Image pager that becomes a row list for a phone in landscape. Its view mode is 4 with a
 * config-change activity or in portrait, and 2 otherwise. resolveLayoutId maps every mode except 4
 * to the image row layout.
 */
package uk.co.tellefen.listengine;

import android.content.res.Configuration;

import com.catalistapp.mab.R;

public class ImageRowItem extends ImagePagerItem {

    @Override
    public int getViewMode() {

	if (getActivity() != null && getActivity() instanceof MabActivityConfigChanges) {
	    return 4;
	}

	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
	    return 4;
	}
	// phone in landscape
	return 2;
    }
    
    @Override
    int resolveLayoutId(Integer id) {
	
	if (getViewMode() == 4) return getLayoutId(id);
	return getRowLayoutId();
    }
    
    @Override
    boolean usesGridLayout() {
	return true;
    }

    public int getRowLayoutId() {
	return R.layout.mab_list_mmitem_row_image;
    }
}
