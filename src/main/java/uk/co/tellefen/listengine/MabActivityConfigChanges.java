package uk.co.tellefen.listengine;

/**
 * The app screen declared to handle configuration changes itself, so turning the device keeps the
 * screen and its pages as they are; page items shown in it always use page mode.
 */
public class MabActivityConfigChanges extends MabActivity {
}
