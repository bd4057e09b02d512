/*
 * Row list with the title-left row layout; its content type override returns the same 1 as
 * AbstractRowItem.
 */
package uk.co.tellefen.listengine;

import com.catalistapp.mab.R;

public class TitleLeftRowItem extends AbstractRowItem {

	@Override
	public int getCurrentContentType() {
		return 1;
	}
	
	@Override
	int getRowLayoutId() {
		return R.layout.mab_list_mmitem_row_title_left;
	}
	
}
