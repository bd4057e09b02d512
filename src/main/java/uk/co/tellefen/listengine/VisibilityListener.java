/*
 * Callbacks signalling that something became visible and later completed.
 */
package uk.co.tellefen.listengine;

public interface VisibilityListener {
    void onVisible();

    void onComplete();
}
