package uk.co.tellefen.listengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows one colour, inside a thin grey border.
 */
public class MabColorPanelView extends View {

	private int color = Color.BLACK;
	private final Paint fillPaint = new Paint();
	private final Paint borderPaint = new Paint();

	public MabColorPanelView(Context context) {
		this(context, null);
	}

	public MabColorPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		borderPaint.setColor(Color.GRAY);
	}

	public void setColor(int color) {
		this.color = color;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float border = getResources().getDisplayMetrics().density;
		canvas.drawRect(0, 0, getWidth(), getHeight(), borderPaint);
		fillPaint.setColor(color);
		canvas.drawRect(border, border, getWidth() - border, getHeight() - border, fillPaint);
	}
}
