package uk.co.tellefen.listengine;

import com.catalistapp.mab.R;

/**
 * Editable comment row that is never collapsed and ignores long press.
 */
public class EditCommentRowItem extends AbstractRowItem {

	@Override
	boolean isCollapsed() {
		return false;
	}

	@Override
	boolean isLongPressEnabled() {
		return false;
	}

	@Override
	int getRowLayoutId() {
		return R.layout.mab_list_pop_edit_comment_row_dslv;
	}

	@Override
	int getPopupLayoutId() {
		return R.layout.mab_popup_item_post_edit;
	}
}
