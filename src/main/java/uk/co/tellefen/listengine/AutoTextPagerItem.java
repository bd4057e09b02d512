/*
 * Pager page that uses the formatted auto-text page layout for every id.
 */
package uk.co.tellefen.listengine;

import com.catalistapp.mab.R;

public class AutoTextPagerItem extends PagedItemBase {

	@Override
	int getLayoutId(Integer id) {

		return R.layout.mab_module_pager_formatted_auto_text_page;
	}

}
