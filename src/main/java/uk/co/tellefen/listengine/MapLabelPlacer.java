package uk.co.tellefen.listengine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import java.util.List;

/**
 * Places icons and their labels on a map, choosing each label's side from which half of the screen
 * its point lies in.
 */
public class MapLabelPlacer implements Renderer {

	private List<Rd_LabeledPoint> labels;
	private Drawable icon;
	private TextPaint textPaint;
	private int maxLabelWidth = 80;
	private int labelPadding;
	private Context context;
	private int screenWidth = 0;
	private int screenHeight = 0;

	public MapLabelPlacer(Context context, Drawable icon, TextPaint textPaint, List<Rd_LabeledPoint> labels) {
		this.context = context;
		this.icon = icon;
		this.textPaint = textPaint;
		this.labels = labels;

		measureScreen();
	}    

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void measureScreen() {
		// Determine the screen size
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Display.getSize exists from API 13 on; older versions use the deprecated width and
		// height getters.
		if (Build.VERSION.SDK_INT > 13){
			Point size = new Point();
			display.getSize(size);
			this.screenHeight = size.y;
			this.screenWidth = size.x;
		} else {
			this.screenWidth = display.getWidth();
			this.screenHeight = display.getHeight();
		}

		// Determine the max label width
		// Labels may take half the screen width in portrait and a third in landscape
		int orientation = context.getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			// In portrait a label may use half the screen, e.g. 720 px wide gives 360 px;
			// landscape allows a third.
			maxLabelWidth = this.screenWidth / 2;
		} else {
			maxLabelWidth = this.screenWidth / 3;
		}
		// Gap between icon and label
		labelPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				7,
				context.getResources().getDisplayMetrics());
	}

	@Override
	public int getCount() {
		return labels.size();
	}

	@Override
	public Drawable getDrawable(int position) {
		// Each label point is a Point, so its x and y give the icon centre.
		Point point = labels.get(position);

		int width = icon.getIntrinsicWidth();
		int height = icon.getIntrinsicHeight();

		// Centres the shared icon on the point; the single Drawable's bounds are overwritten on
		// every call, so callers must use it before asking for another position.
		icon.setBounds(
				point.x - width / 2, 
				point.y - height / 2, 
				point.x + width / 2, 
				point.y + height / 2);

		return icon;
	}

	@Override
	public Layout getLayout(int position) {
		String label = (labels.get(position)).getLabel();

		// Determine the width
		Rect bounds = new Rect();
		textPaint.getTextBounds(label, 0, label.length(), bounds);
		// Short labels keep their natural width; longer ones wrap at maxLabelWidth.
		int width = Math.min(bounds.width(), maxLabelWidth);

		// Make a layout sized for the label
		StaticLayout layout = new StaticLayout(label, textPaint, width, Layout.Alignment.ALIGN_CENTER, 1F, 0F, false);
		return layout;
	}

	@Override
	public Point getPoint(int position) {
		// getIcon is called to reuse its sizing, which also moves the shared icon to this point.
		Drawable icon = getDrawable(position);
		Layout label = getLayout(position);

		Point point = labels.get(position);

		// Position the label on the SE, NW, NE or SW side of the point
		int widthLabelXOffset = icon.getIntrinsicWidth() / 4 + labelPadding;
		int heightLabelXOffset = icon.getIntrinsicHeight() / 4 + labelPadding;

		return new Point(
				// Put the label to the east unless the point is on the eastern half of the screen,
				// and below unless the point is on the southern half.
				point.x > screenWidth / 2 ?
						point.x - widthLabelXOffset - label.getWidth() : point.x + widthLabelXOffset,
						point.y > screenHeight / 2 ? 
								point.y - heightLabelXOffset - label.getHeight() : point.y + heightLabelXOffset);
	}
}
