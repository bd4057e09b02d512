/*
 * PDF module whose view mode comes from getDisplayMode. Mode 4 uses the PDF page layout, and any
 * other mode uses the title-only grid cell.
 */
package uk.co.tellefen.listengine;

import com.catalistapp.mab.R;

public class PdfTitleItem extends PdfItem {

    @Override
    public int getViewMode() {

	return getDisplayMode();
    }

    @Override
    int resolveLayoutId(Integer id) {

	if (getViewMode() == 4) return getLayoutId(id);
	return getGridLayoutId();
    }

    @Override
    boolean usesGridLayout() {
	return true;
    }

    public int getGridLayoutId() {
	return R.layout.mab_list_mmitem_grid_cell_title_only;
    }
}
