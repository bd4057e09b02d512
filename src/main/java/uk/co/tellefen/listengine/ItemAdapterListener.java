package uk.co.tellefen.listengine;

import android.view.ViewGroup;

/**
 * Hooks an item adapter uses to bind rows, check edit and delete rights, find items by id and
 * report clicks.
 */
public interface ItemAdapterListener {
    void onBindItem(ListItem listItem, ViewGroup viewGroup);
    boolean canEdit(ListItem listItem);
    boolean canDelete(ListItem listItem);
    ListItem findItem(long id);
    void onItemClicked(ListItem listItem);
}
