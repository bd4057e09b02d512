/*
 * Edit text that draws a dashed dark-grey rule, one density-independent pixel thick, under every
 * line of text. Only the two-argument constructor exists, which is the one used when the view is
 * inflated from a layout.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.EditText;

public class MabLinedEditText extends EditText {

	private Paint linePaint;
	private PathEffect dashEffect;
	
	private Rect lineBounds = new Rect();
	private float density;

	public MabLinedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		density = metrics.density;
		linePaint = new Paint();
		linePaint.setStyle(Style.STROKE);
		linePaint.setColor(Color.DKGRAY);
		linePaint.setStrokeWidth(1.0f * density);
		dashEffect = new DashPathEffect(new float[]{4, 2, 4 ,2}, 0);
	}
	
	/**
	 * After the normal text is drawn, getLineBounds returns each line's baseline and fills
	 * lineBounds with its left and right edges, and the rule is stroked one pixel below that
	 * baseline.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
        Path linePath;
        linePaint.setPathEffect(dashEffect);
	    int count = getLineCount();
	    for (int i=0; i<count; i++) {
	    	int baseline = getLineBounds(i, lineBounds);
	    	linePath = new Path();
	    	linePath.moveTo(lineBounds.left, baseline+1);
	    	linePath.lineTo(lineBounds.right, baseline+1);
	    	canvas.drawPath(linePath, linePaint);
	    }
	}

}
