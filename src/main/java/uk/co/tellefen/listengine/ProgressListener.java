/*
 * Callbacks reporting progress per request, overall completion, and an error with its identifier.
 */
package uk.co.tellefen.listengine;

public interface ProgressListener {
    void onProgress(int requestCode, long progress);

    void onFinished();

    void onError(int requestCode, long identifier);
}
