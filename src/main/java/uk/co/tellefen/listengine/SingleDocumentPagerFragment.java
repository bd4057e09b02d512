/*
 * Loads one document as a single item. Outside single-document mode it first shows the PDF
 * container instead of the pager, detaches the page indicator and resets to page 0. reclaimEnabled
 * stays true only while restoreDisplayState runs, and then the web view is set up.
 */
package uk.co.tellefen.listengine;

import android.os.Bundle;
import android.view.View;

public class SingleDocumentPagerFragment extends PdfPagerModule {

    @Override
    void loadDocument(String groupId, String category, String title) {
        listItems.clear();
        ListItem newItem = new ListItem(0, groupId);
        newItem.setDescription(title);
        newItem.setCategory(category);
        listItems.add(newItem);
        if (!isSingleDocument()) {
            pagerContainer.setVisibility(View.GONE);
            pdfContainer.setVisibility(View.VISIBLE);
            pageIndicator.setOnPageChangeListener(null);
            reclaimEnabled = true;
            currentPage = 0;
        }
        restoreDisplayState((Bundle) null);
        if (!isSingleDocument()) {
            reclaimEnabled = false;
            initWebView();
        }
        loadSource(groupId);
    }

}
