package uk.co.tellefen.listengine;

import android.text.Html;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.catalistapp.mab.R;

/**
 * Editable comment row that is never collapsed and ignores long press. Its rows edit and delete
 * the item, list its replies (ReplyListDialog) and add or edit a reply.
 */
public class EditCommentRowItem extends AbstractRowItem implements ListItemActionListener {

	/** The item text dialog's request for a reply. */
	static final int REPLY_REQUEST = 9305;
	/** The item a reply is written to, and the reply edited (negative for a new one). */
	private long replyParentId;
	private long replyId;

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

	/** A new reply to the item (a negative reply id), or the reply edited. */
	@Override
	public void onItemUpdated(long parentId, String title, long configId, long targetId, boolean showReplies) {
		replyParentId = parentId;
		replyId = targetId;
		ListDatabase db = AppUtils.openDatabase(new ListDatabase(getActivity()), null, null);
		String text = targetId < 0 ? "" : db.getItemTitleOrEmpty((int) targetId);
		db.closeDatabase();
		askItemText(text, REPLY_REQUEST);
	}

	@Override
	public void onTextEntered(String text, int targetType, boolean dismissOverridden) {
		String title = Html.fromHtml(text).toString().trim();
		if (targetType != REPLY_REQUEST || title.length() == 0 || getActivity() == null) {
			super.onTextEntered(text, targetType, dismissOverridden);
			return;
		}
		ListDatabase db = AppUtils.openDatabase(new ListDatabase(getActivity()), null, null);
		if (replyId < 0) {
			db.insertItem(getActivity(), title, 0, "", null, null, null, null, Integer.valueOf((int) replyParentId), "", 1);
		} else {
			db.setListItemTitle(Integer.valueOf((int) replyId), title);
		}
		db.closeDatabase();
		ReplyListDialog replies = (ReplyListDialog) getChildFragmentManager().findFragmentByTag("REPLIES");
		if (replies != null) {
			replies.loadReplies();
		}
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
	public void onItemPositioned(long itemId, long position) {
	}

	@Override
	public void onItemLongClicked(View view, ListItem item) {
	}

	@Override
	public void onItemSelected2(long itemId) {
	}
}
