/*
 * Callbacks receiving a listing item's bitmap, either with a sharing item or with a priority flag.
 */
package uk.co.tellefen.listengine;

import android.graphics.Bitmap;

public interface ImageLoadListener {
    void onImageLoaded(ListingItem listingItem, Bitmap bitmap, SortableListItem sharingItem);

    void onImageReady(ListingItem listingItem, Bitmap bitmap, boolean priority);
}
