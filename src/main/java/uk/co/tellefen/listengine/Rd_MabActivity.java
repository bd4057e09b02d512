/*
 * A rendering activity whose renderer is a MapLabelPlacer. The placer draws the lockscreen handle
 * drawable as its marker and uses anti-aliased white text with a black drop shadow at 22dp.
 */
package uk.co.tellefen.listengine;

import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.TypedValue;

import com.catalistapp.mab.R;

public class Rd_MabActivity extends RenderingActivity {
	   @Override
	    public Renderer createRenderer() {
	        Drawable marker = getResources().getDrawable(R.drawable.ic_lockscreen_handle_pressed);
	        TextPaint textPaint = new TextPaint();
	        textPaint.setColor(getResources().getColor(android.R.color.white));
	        // The shadow has a blur radius of 2 and is offset 2 pixels downward.
	        textPaint.setShadowLayer(2, 0, 2, getResources().getColor(android.R.color.black));
	        textPaint.setAntiAlias(true);
	        // Converts 22dp to pixels with the display density; at density 2.0 this gives 44px.
	        float textSizeInPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
	                22,
	                getResources().getDisplayMetrics());
	        textPaint.setTextSize(textSizeInPixels);    

	        MapLabelPlacer mapLabelPlacer = new MapLabelPlacer(this,
	                marker, textPaint, getLabelPadding());

	        return mapLabelPlacer;
	    }
}
