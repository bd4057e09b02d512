/*
 * Keeps a TextView's text at the largest pixel size that fits its padded area. Every change of
 * text, view size or requested size runs fitText. fitText steps down from maxTextSize one pixel at
 * a time until a StaticLayout of the text fits the height, and for a one-line view also the width.
 * The fitting flag keeps fitText's own size change from being taken as a new maximum.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A text view that shrinks its text until it fits the view, never above the size it was given
 * (setTextSize) and never below MIN_TEXT_SIZE pixels.
 */
public class AutoFitText extends TextView {

	/**
	 * The floor in pixels: text that still overflows at this size is left at it.
	 */
	private static final float MIN_TEXT_SIZE = 8f;

	private float maxTextSize;
	/**
	 * True only while fitText applies its chosen size; setTextSize ignores sizes set while it is
	 * true, so a fitted size never replaces maxTextSize.
	 */
	private boolean fitting = false;

	public AutoFitText(Context context) {
		super(context);
		// The size from the constructor, whether from attributes or the default, is the first
		// upper bound.
		maxTextSize = getTextSize();
	}

	public AutoFitText(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxTextSize = getTextSize();
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		if (!fitting) {
			// A size asked for from outside becomes the new upper bound, in pixels whatever the
			// unit, and the text is refitted against it.
			maxTextSize = getTextSize();
			fitText();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitText();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		fitText();
	}

	/** Takes the largest size at which the text fits the view's space. */
	private void fitText() {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// Before layout the view has no size, and maxTextSize is 0 until a constructor sets it; in
		// both cases the size is left alone until a later call.
		if (width <= 0 || height <= 0 || maxTextSize <= 0) {
			return;
		}
		CharSequence text = getText();
		TextPaint paint = new TextPaint(getPaint());
		float size = maxTextSize;
		// Example: with maxTextSize 20 and text that first fits at 14, the loop tries 20, 19 and
		// so on down to 14 and stops there. Text that never fits leaves the loop at or below 8,
		// and Math.max sets 8.
		while (size > MIN_TEXT_SIZE) {
			paint.setTextSize(size);
			StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
			// StaticLayout wraps the text at width, so a view limited to one line also has its
			// unwrapped width checked; any other line limit relies on the height check alone.
			boolean fitsWidth = getMaxLines() != 1 || paint.measureText(text, 0, text.length()) <= width;
			if (layout.getHeight() <= height && fitsWidth) {
				break;
			}
			size -= 1f;
		}
		fitting = true;
		// The unit is pixels because maxTextSize and size come from getTextSize, which is in
		// pixels.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, MIN_TEXT_SIZE));
		fitting = false;
	}
}
