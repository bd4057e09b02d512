/*
 * Reports a newly created item with its title, id, value details and listing items, and signals a
 * later save.
 */
package uk.co.tellefen.listengine;

import java.util.ArrayList;

public interface ItemCreatedListener {
    void onItemCreated(String itemTitle, long itemId, boolean isActionable,
                       String value, String updateValue, String sourceColumn,
                       ArrayList<ListingItem> listingItems);

    void onSaved(boolean isActionable);
}
