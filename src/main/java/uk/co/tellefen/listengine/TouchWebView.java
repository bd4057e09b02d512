/*
 * Reports each ACTION_DOWN to the ListenerModule set on it, if there is one, before the WebView
 * handles the event. Without a module it behaves as a plain WebView.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A web view that tells its module when it is touched, so the module can show its controls.
 */
public class TouchWebView extends WebView {

	private ListenerModule listenerModule;

	public TouchWebView(Context context) {
		super(context);
	}

	public TouchWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListenerModule(ListenerModule listenerModule) {
		this.listenerModule = listenerModule;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (listenerModule != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			listenerModule.handleTouchDown(this, event);
		}
		// Every event, the down included, still goes on to WebView, whatever the module does with
		// it.
		return super.onTouchEvent(event);
	}
}
