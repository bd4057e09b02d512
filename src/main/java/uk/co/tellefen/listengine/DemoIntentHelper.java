/*
 * Stores a demo's id, its labeled points and a start position in an Intent as extras under fixed
 * keys.
 */
package uk.co.tellefen.listengine;

import android.content.Intent;

import java.util.ArrayList;

public class DemoIntentHelper {

    public static void putDemoExtras(Intent intent, String recipeId, ArrayList<Rd_LabeledPoint> points, int startPosn) {
        intent.putExtra("BUNDLE_KEY_DEMO_ACTIVITY_ID", recipeId);
        intent.putParcelableArrayListExtra("BUNDLE_KEY_DEMO_ARRAY_LIST_POINTS", points);
        intent.putExtra("BUNDLE_KEY_START_POSN", startPosn);
    }
}
