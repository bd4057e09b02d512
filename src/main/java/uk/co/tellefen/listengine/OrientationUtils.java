/*
 * Sets the orientation an activity asks for, either to a given value or locked to how the screen
 * is held now. The lock reads the display rotation and size and picks the matching fixed
 * orientation, so the screen stops rotating until another orientation is requested.
 */
package uk.co.tellefen.listengine;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.Surface;

public class OrientationUtils
{
    /**
     * The value is passed straight to setRequestedOrientation, so any ActivityInfo screen
     * orientation constant works, including unspecified to unlock.
     */
    public static void setOrientation(Activity activity, int orientation) {
        activity.setRequestedOrientation(orientation);
    }

    public static void lockOrientationToRotation(Activity activity)
    {
        // Lock the screen to its current orientation
        Display display = activity.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        int height;
        int width;
        // Display.getSize is only available from API level 13, so older devices read width and
        // height directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            height = display.getHeight();
            width = display.getWidth();
        } else {
            Point size = new Point();
            display.getSize(size);
            height = size.y;
            width = size.x;
        }

        // Rotation alone cannot tell the orientation because a device's natural orientation may be
        // landscape, so each case also compares width with height. Example: ROTATION_90 with 1920
        // by 1080 gives landscape, while with 1080 by 1920 it gives reverse portrait.
        switch (rotation)
        {
            case Surface.ROTATION_90:
                if (width > height){
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                else{
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
                break;
            case Surface.ROTATION_180:
                if (height > width){
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }else{
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
                break;
            case Surface.ROTATION_270:
                if (width > height){
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }else{
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;
            // ROTATION_0 lands here: taller than wide gives portrait, otherwise landscape.
            default :
                if (height > width){
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }else{
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
        }
    }
}
