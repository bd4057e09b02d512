/*
 * Single callback signalling completion, with no arguments or result.
 */
package uk.co.tellefen.listengine;

public interface WindowListener {
    void onComplete();
}
