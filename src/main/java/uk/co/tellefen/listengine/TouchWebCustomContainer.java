/*
 * A FrameLayout that shows a short toast when a touch starts and on each touch event it receives,
 * while never intercepting touches from its children and never consuming them itself.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A custom webview container that reports the touch events it sees without consuming them.
 */
public class TouchWebCustomContainer extends FrameLayout {
    
    public TouchWebCustomContainer(Context context) {
		super(context);
	}

	public TouchWebCustomContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TouchWebCustomContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN){
            DialogUtils.showShortToast(this.getContext(), "touch intercepted");
        }
        super.onInterceptTouchEvent(ev);
        // Returning false lets every event pass on to the child views.
        return false;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        DialogUtils.showShortToast(this.getContext(), "touch event");
        // Returning false for ACTION_DOWN means Android sends the rest of that gesture elsewhere,
        // so this toast appears once per gesture that reaches this view.
        return false;
    }
}
