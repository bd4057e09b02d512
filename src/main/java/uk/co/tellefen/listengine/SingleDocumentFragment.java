/*
 * Replaces the item list with one item built from the arguments, rebuilds the display from it, and
 * then loads groupId as the source.
 */
package uk.co.tellefen.listengine;

import android.os.Bundle;

public class SingleDocumentFragment extends PdfViewFragment {

    @Override
    void loadDocument(String groupId, String category, String title) {
        listItems.clear();
        ListItem newItem = new ListItem(0, groupId);
        newItem.setDescription(title);
        newItem.setCategory(category);
        listItems.add(newItem);
        restoreDisplayState((Bundle) null);
        loadSource(groupId);
    }

}
