/*
 * A single-method callback for media changes whose two arguments are untyped, so each
 * implementation must check what it receives.
 */
package uk.co.tellefen.listengine;

/**
 * Told when a module's media list changes; ModuleListFragment hands the list adapter one through
 * getMediaListener(), and calls onMediaChanged(null, current) when the list is rebuilt.
 */
public interface MediaListener {
    void onMediaChanged(Object source, Object current);
}
