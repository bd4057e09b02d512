/*
 * Callbacks from the list item UI to its host: positioning, naming, column updates, long clicks,
 * selection rules and changes, deletion and opening. AttachmentEditFragment calls onItemSelected2
 * and onItemPositioned after saving.
 */
package uk.co.tellefen.listengine;

import android.view.View;

public interface ListItemActionListener {
  void onItemPositioned(long key, long value);

  void onItemNamed(long requestCode, String title, long parentId);

  void onItemUpdated(long moduleId, String columnName, long itemId, long integerValue, boolean removeFirst);

  void onItemLongClicked(View view, ListItem eventListener);

  boolean isItemSelectable(ListItem listItem);

  boolean canSelectAll();

  boolean canDeleteAll();

  void onItemDeleted(long key);

  void onSelectionCleared();

  void onItemSelected2(long moduleId);

  void onItemOpened(long moduleId);
}
