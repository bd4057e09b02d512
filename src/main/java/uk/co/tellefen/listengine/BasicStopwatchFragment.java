/*
 * Plain stopwatch: reports no checkpoints, so the base class hides the lap, checkpoint and notes
 * controls.
 */
package uk.co.tellefen.listengine;

public class BasicStopwatchFragment extends StopwatchFragmentBase {

    @Override
    boolean hasCheckpoints() {
        return false;
    }
}
