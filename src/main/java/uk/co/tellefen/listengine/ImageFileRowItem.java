/*
 * Image file module whose view mode comes from getDisplayMode. Mode 4 keeps the pager page layout,
 * and any other mode uses the image row layout.
 */
package uk.co.tellefen.listengine;

import com.catalistapp.mab.R;

public class ImageFileRowItem extends ImageFileItem {
    
    @Override
    public int getViewMode() {

	return getDisplayMode();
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
