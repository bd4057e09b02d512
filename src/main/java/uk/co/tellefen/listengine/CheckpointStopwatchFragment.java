/*
 * Stopwatch variant with checkpoints enabled, which shows the lap and checkpoint buttons and
 * timestamped notes.
 */
package uk.co.tellefen.listengine;

public class CheckpointStopwatchFragment extends StopwatchFragmentBase {

    @Override
    boolean hasCheckpoints() {
        return true;
    }
}
