/*
 * A download confirm that, on OK, passes the item, the icon bitmap and the SortableListItem
 * listener to onImageLoaded.
 */
package uk.co.tellefen.listengine;

import android.graphics.Bitmap;

public class DownloadAltConfirmDialog extends DownloadConfirmDialog {

    @Override
    void submitDownload(ImageLoadListener ncl, ListingItem item, Bitmap bmp) {
        ncl.onImageLoaded(item, bmp, listener);
    }
}
