package uk.co.tellefen.listengine;

import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.catalistapp.mab.R;

/**
 * Editable comment row that is never collapsed and ignores long press. Its rows edit and delete
 * the item, list its replies (ReplyListDialog) and add or edit a reply (AttachmentEditFragment).
 */
public class EditCommentRowItem extends AbstractRowItem implements ListItemActionListener {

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

	@Override
	ListItemActionListener getItemListener() {
		return this;
	}

	/** The row's edit button: the item's text is asked for again. */
	@Override
	public void onItemDeleted(long itemId) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getId() == itemId) {
				editingPosition = i;
				editItem(false);
			}
		}
	}

	@Override
	public boolean isItemSelectable(ListItem item) {
		return checkSelectable(item);
	}

	@Override
	public boolean canSelectAll() {
		return isEditable();
	}

	@Override
	public boolean canDeleteAll() {
		return isEditable();
	}

	/** The row's replies button: the replies of the item. */
	@Override
	public void onItemNamed(long itemId, String title, long configId) {
		ReplyListDialog.newInstance((int) itemId, title, configId, -1L, "", "").show(getChildFragmentManager(), "REPLIES");
	}

	/** A new reply to the item (no reply id: the row's or the replies list's add), or the reply edited. */
	@Override
	public void onItemUpdated(long parentId, String title, long configId, long targetId, boolean notifyOnSave) {
		AttachmentEditFragment.newInstance((int) parentId, title, configId, targetId < 0 ? ListConfigActivity.NEW_ITEM_ID : (int) targetId,
				miniAppId, notifyOnSave).show(getChildFragmentManager(), "REPLY");
	}

	/** A reply was added: the replies list shows it. */
	@Override
	public void onItemSelected2(long parentId) {
		ReplyListDialog replies = (ReplyListDialog) getChildFragmentManager().findFragmentByTag("REPLIES");
		if (replies != null) {
			replies.loadReplies();
		}
	}

	/** A reply was saved: the rows show the new counts. */
	@Override
	public void onItemPositioned(long parentId, long replyId) {
		refreshList();
	}

	/** After a row's item is deleted. */
	@Override
	public void onItemOpened(long parentId) {
		refreshList();
	}

	/** The replies list's close button. */
	@Override
	public void onSelectionCleared() {
		DialogFragment replies = (DialogFragment) getChildFragmentManager().findFragmentByTag("REPLIES");
		if (replies != null) {
			replies.dismiss();
		}
	}

	@Override
	public void onItemLongClicked(View view, ListItem item) {
	}
}
