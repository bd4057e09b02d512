/*
 * Stand-in for the MiniEqualizer library's EqualizerView: a plain view, shaded while the bars
 * would play and clear when they are stopped; nothing is animated.
 */
package es.claucookie.miniequalizerlibrary;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class EqualizerView extends View {

	public EqualizerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void animateBars() {
		// Only shades the view gray; the library animates bars.
		setBackgroundColor(Color.GRAY);
	}

	public void stopBars() {
		setBackgroundColor(Color.TRANSPARENT);
	}
}
