/*
 * Puts a list of labelled points into an Intent under RenderingActivity.EXTRA_POINTS, where the
 * overlay's getLabelPadding reads it back.
 */
package uk.co.tellefen.listengine;

import android.content.Intent;

import java.util.ArrayList;

/**
 * Fills the Intent that starts a labelled-point overlay (a RenderingActivity such as
 * Rd_MabActivity).
 */
public class RdIntentBuilder {

    /**
     * Puts the points where the overlay reads them. The overlay reads nothing else, so the tour's
     * tag and the panel type are not passed on.
     */
    public static void putPoints(Intent intent, String tag, ArrayList<Rd_LabeledPoint> points, int panelType) {
        // The points travel as parcelables, so Rd_LabeledPoint has to stay Parcelable for this
        // call to compile.
        intent.putParcelableArrayListExtra(RenderingActivity.EXTRA_POINTS, points);
    }
}
