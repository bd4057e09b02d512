/*
 * Callback reporting that an item id changed from the old value to the new one.
 */
package uk.co.tellefen.listengine;

public interface IdChangeListener {
    void onIdChanged(long oldId, long newId);
}
