package uk.co.tellefen.listengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Picks a colour by hue, saturation and value: a square where saturation grows to the right and
 * value upwards, a hue bar beside it and, when shown, an alpha bar below. Each change of the
 * colour is handed to the listener.
 */
public class MabColorPickerView extends View {

	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	private static final float HUE_BAR_DP = 30f;
	private static final float ALPHA_BAR_DP = 20f;
	private static final float SPACING_DP = 10f;
	/** Room around the drawing for the trackers, in dp. */
	private static final float OFFSET_DP = 6f;

	private final float density;
	private float hue = 0f;
	private float saturation = 0f;
	private float value = 1f;
	private int alpha = 0xff;
	private boolean alphaSliderVisible = false;
	private OnColorChangedListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint trackerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** The area being dragged: 0 none, 1 the square, 2 hue, 3 alpha. */
	private int dragArea = 0;

	public MabColorPickerView(Context context) {
		this(context, null);
	}

	public MabColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		trackerPaint.setStyle(Paint.Style.STROKE);
		trackerPaint.setStrokeWidth(2f * density);
		trackerPaint.setColor(Color.DKGRAY);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	public void setAlphaSliderVisible(boolean visible) {
		alphaSliderVisible = visible;
		if (!visible) {
			alpha = 0xff;
		}
		invalidate();
	}

	/** The padding, in pixels, between the view's edge and what it draws. */
	public float getDrawingOffset() {
		return OFFSET_DP * density;
	}

	public int getColor() {
		return Color.HSVToColor(alpha, new float[]{hue, saturation, value});
	}

	public void setColor(int color, boolean callback) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hue = hsv[0];
		saturation = hsv[1];
		value = hsv[2];
		alpha = alphaSliderVisible ? Color.alpha(color) : 0xff;
		invalidate();
		if (callback && listener != null) {
			listener.onColorChanged(getColor());
		}
	}

	private RectF squareRect() {
		float offset = getDrawingOffset();
		float bottom = getHeight() - offset - (alphaSliderVisible ? (ALPHA_BAR_DP + SPACING_DP) * density : 0);
		return new RectF(offset, offset, getWidth() - offset - (HUE_BAR_DP + SPACING_DP) * density, bottom);
	}

	private RectF hueRect() {
		RectF square = squareRect();
		float offset = getDrawingOffset();
		return new RectF(getWidth() - offset - HUE_BAR_DP * density, square.top, getWidth() - offset, square.bottom);
	}

	private RectF alphaRect() {
		float offset = getDrawingOffset();
		return new RectF(offset, getHeight() - offset - ALPHA_BAR_DP * density, getWidth() - offset, getHeight() - offset);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		RectF square = squareRect();
		if (square.width() <= 0 || square.height() <= 0) {
			return;
		}
		int pure = Color.HSVToColor(new float[]{hue, 1f, 1f});
		Shader valueShader = new LinearGradient(square.left, square.top, square.left, square.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
		Shader saturationShader = new LinearGradient(square.left, square.top, square.right, square.top, Color.WHITE, pure, Shader.TileMode.CLAMP);
		paint.setShader(new ComposeShader(valueShader, saturationShader, PorterDuff.Mode.MULTIPLY));
		canvas.drawRect(square, paint);
		float sx = square.left + saturation * square.width();
		float sy = square.top + (1f - value) * square.height();
		canvas.drawCircle(sx, sy, 5f * density, trackerPaint);

		RectF hueBar = hueRect();
		int[] hues = new int[7];
		for (int i = 0; i < hues.length; i++) {
			hues[i] = Color.HSVToColor(new float[]{360f - i * 60f, 1f, 1f});
		}
		paint.setShader(new LinearGradient(hueBar.left, hueBar.top, hueBar.left, hueBar.bottom, hues, null, Shader.TileMode.CLAMP));
		canvas.drawRect(hueBar, paint);
		float hy = hueBar.top + (1f - hue / 360f) * hueBar.height();
		canvas.drawRect(hueBar.left, hy - 2f * density, hueBar.right, hy + 2f * density, trackerPaint);

		if (alphaSliderVisible) {
			RectF alphaBar = alphaRect();
			int opaque = Color.HSVToColor(new float[]{hue, saturation, value});
			paint.setShader(new LinearGradient(alphaBar.left, alphaBar.top, alphaBar.right, alphaBar.top,
					opaque, opaque & 0x00ffffff, Shader.TileMode.CLAMP));
			canvas.drawRect(alphaBar, paint);
			float ax = alphaBar.left + (1f - alpha / 255f) * alphaBar.width();
			canvas.drawRect(ax - 2f * density, alphaBar.top, ax + 2f * density, alphaBar.bottom, trackerPaint);
		}
		paint.setShader(null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (squareRect().contains(x, y)) {
					dragArea = 1;
				} else if (hueRect().contains(x, y)) {
					dragArea = 2;
				} else if (alphaSliderVisible && alphaRect().contains(x, y)) {
					dragArea = 3;
				} else {
					dragArea = 0;
				}
				// fall through: the touch point is taken at once
			case MotionEvent.ACTION_MOVE:
				if (dragArea != 0) {
					track(x, y);
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragArea = 0;
				break;
			default:
				break;
		}
		return dragArea != 0 || super.onTouchEvent(event);
	}

	private void track(float x, float y) {
		if (dragArea == 1) {
			RectF r = squareRect();
			saturation = clamp((x - r.left) / r.width());
			value = 1f - clamp((y - r.top) / r.height());
		} else if (dragArea == 2) {
			RectF r = hueRect();
			hue = 360f * (1f - clamp((y - r.top) / r.height()));
		} else {
			RectF r = alphaRect();
			alpha = Math.round(255f * (1f - clamp((x - r.left) / r.width())));
		}
		invalidate();
		if (listener != null) {
			listener.onColorChanged(getColor());
		}
	}

	private static float clamp(float f) {
		return Math.max(0f, Math.min(1f, f));
	}
}
