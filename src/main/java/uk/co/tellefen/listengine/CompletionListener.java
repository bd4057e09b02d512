/*
 * Single callback signalling that some operation has completed.
 */
package uk.co.tellefen.listengine;

public interface CompletionListener {
    void onCompleted();
}
