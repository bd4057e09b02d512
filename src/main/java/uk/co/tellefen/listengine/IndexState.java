/*
 * Mutable holder pairing a count, starting at zero, with a position.
 */
package uk.co.tellefen.listengine;

public class IndexState {
    int count = 0;
    int position;
}
