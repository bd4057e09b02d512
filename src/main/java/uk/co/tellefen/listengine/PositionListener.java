/*
 * Callback reporting a new position whenever the position changes.
 */
package uk.co.tellefen.listengine;

public interface PositionListener {
    void onPositionChanged(int position);
}
