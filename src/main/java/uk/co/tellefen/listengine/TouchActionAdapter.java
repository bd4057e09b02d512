package uk.co.tellefen.listengine;

import android.view.MotionEvent;
import android.view.View;

public class TouchActionAdapter implements View.OnTouchListener
{
    /**
     * May be null; touch-downs are then ignored but still passed on.
     */
    ListenerModule callback;

    public TouchActionAdapter(ListenerModule callback)
    {
        this.callback = callback;
    }

    /*
     * Reports touch-down events to the callback. Returns false so that the
     * event also gets passed through to the next handler.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if ( (event.getAction() == MotionEvent.ACTION_DOWN) && (callback != null) )
        {
            callback.handleTouchDown(v, event);
        }

        return false;
    }
}
