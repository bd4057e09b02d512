/*
 * Callback for a touch-down event, given the view and event.
 */
package uk.co.tellefen.listengine;

import android.view.MotionEvent;
import android.view.View;

public interface ListenerModule
{
    void handleTouchDown(View v, MotionEvent event);
}
