/*
 * Callbacks for a load starting, finishing with a request code and item id, or failing.
 */
package uk.co.tellefen.listengine;

public interface LoadListener {
    void onLoaded(int requestCode, long itemId);
    void onLoadFailed();
    void onLoadStarted();
}
