package uk.co.tellefen.listengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An analog clock: a dial with hour, minute and second hands, in the time zone given and in one
 * colour. It ticks each second while attached, as MabDigitalClock does. Unless it scales up, the
 * dial keeps to MAX_DIAL_DP even in a larger view.
 */
public class MabAnalogClock extends View {

	private static final float MAX_DIAL_DP = 160f;

	private Calendar calendar = Calendar.getInstance();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean scalesUp = false;
	private boolean detached = true;
	private final Handler handler = new Handler();
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (detached) {
				return;
			}
			invalidate();
			long now = SystemClock.uptimeMillis();
			handler.postAtTime(this, now + (1000L - now % 1000));
		}
	};

	public MabAnalogClock(Context context) {
		super(context);
		paint.setColor(Color.BLACK);
	}

	public MabAnalogClock(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.BLACK);
	}

	public void setTimeZone(String id) {
		calendar = Calendar.getInstance(TimeZone.getTimeZone(id), Locale.getDefault());
		invalidate();
	}

	public void setClockColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	/** True lets the dial fill the whole view. */
	public void setClockSizeScalesUp(boolean scalesUp) {
		this.scalesUp = scalesUp;
		invalidate();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		detached = false;
		tick.run();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		detached = true;
		handler.removeCallbacks(tick);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(cx, cy) - getResources().getDisplayMetrics().density * 2f;
		if (!scalesUp) {
			radius = Math.min(radius, MAX_DIAL_DP * getResources().getDisplayMetrics().density / 2f);
		}
		if (radius <= 0) {
			return;
		}
		calendar.setTimeInMillis(System.currentTimeMillis());
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(radius / 30f);
		canvas.drawCircle(cx, cy, radius, paint);
		for (int i = 0; i < 12; i++) {
			double a = Math.PI * i / 6;
			canvas.drawLine(cx + (float) Math.sin(a) * radius * 0.85f, cy - (float) Math.cos(a) * radius * 0.85f,
					cx + (float) Math.sin(a) * radius, cy - (float) Math.cos(a) * radius, paint);
		}
		float seconds = calendar.get(Calendar.SECOND);
		float minutes = calendar.get(Calendar.MINUTE) + seconds / 60f;
		float hours = calendar.get(Calendar.HOUR) + minutes / 60f;
		drawHand(canvas, cx, cy, hours / 12f, radius * 0.5f, radius / 12f);
		drawHand(canvas, cx, cy, minutes / 60f, radius * 0.75f, radius / 18f);
		drawHand(canvas, cx, cy, seconds / 60f, radius * 0.85f, radius / 40f);
	}

	/** A hand at fraction of a full turn from twelve o'clock. */
	private void drawHand(Canvas canvas, float cx, float cy, float fraction, float length, float width) {
		double a = 2 * Math.PI * fraction;
		paint.setStrokeWidth(width);
		canvas.drawLine(cx, cy, cx + (float) Math.sin(a) * length, cy - (float) Math.cos(a) * length, paint);
	}
}
