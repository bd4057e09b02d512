/*
 * Stand-in for the MiniEqualizer library's EqualizerView: a plain view of three bars that rise
 * and fall while animated and rest at a low height when stopped.
 */
package es.claucookie.miniequalizerlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class EqualizerView extends View {

	private final Paint paint = new Paint();
	private boolean animating;

	public EqualizerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.GRAY);
	}

	public void animateBars() {
		animating = true;
		invalidate();
	}

	public void stopBars() {
		animating = false;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float barWidth = getWidth() / 5f;
		long time = SystemClock.uptimeMillis();
		for (int i = 0; i < 3; i++) {
			// while animated each bar swings between a tenth and the full height at its own pace
			float share = animating ? 0.55f + 0.45f * (float) Math.sin(time / (150.0 + 60 * i) + i) : 0.25f;
			float left = barWidth * 2 * i;
			canvas.drawRect(left, getHeight() * (1 - share), left + barWidth, getHeight(), paint);
		}
		if (animating) {
			postInvalidateOnAnimation();
		}
	}
}
