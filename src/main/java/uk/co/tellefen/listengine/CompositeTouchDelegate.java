/*
 * Sends a view's touch events on to a list of child TouchDelegates. A down event is offered to
 * each delegate in the order added, and the first to accept it becomes the active one. Later move,
 * up and cancel events go only to that delegate, and up or cancel end the gesture. Nothing is
 * delivered until setEnabled(true) is called.
 */
package uk.co.tellefen.listengine;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.util.ArrayList;

public class CompositeTouchDelegate extends TouchDelegate {
    private final ArrayList<TouchDelegate> delegates = new ArrayList<>();
    private static final Rect EMPTY_BOUNDS = new Rect();
    private TouchDelegate activeDelegate;
    private boolean enabled;

    public CompositeTouchDelegate(View view) {
        // The empty bounds only satisfy the superclass; hit testing is left to the child
        // delegates.
        super(EMPTY_BOUNDS, view);
    }

    public void addDelegate(TouchDelegate delegate) {
        this.delegates.add(delegate);
    }

    public void clear() {
        this.delegates.clear();
        this.activeDelegate = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(!this.enabled) {
            return false;
        } else {
            TouchDelegate delegate = null;
            switch(event.getAction()) {
                // 0, 1, 2 and 3 are MotionEvent's down, up, move and cancel actions; any other
                // action leaves delegate null and returns false.
                case 0:
                    for(int i = 0; i < this.delegates.size(); ++i) {
                        TouchDelegate candidate = this.delegates.get(i);
                        if(candidate.onTouchEvent(event)) {
                            this.activeDelegate = candidate;
                            return true;
                        }
                    }
                    break;
                case 1:
                case 3:
                    delegate = this.activeDelegate;
                    this.activeDelegate = null;
                    break;
                case 2:
                    delegate = this.activeDelegate;
            }

            return delegate != null && delegate.onTouchEvent(event);
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
