/*
 * Stand-in for AChartEngine's GraphicalView. The chart engine is not rebuilt: this plain view
 * draws the series it is given (title, axes, grid, labels, lines, points, bars or pie slices and
 * a legend) with the renderer's colours and sizes, and on a click reports the point (or slice)
 * nearest the touch. There is no zooming or panning.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class GraphicalView extends View {

	static final int LINE = 0;
	static final int BAR = 1;
	static final int SCATTER = 2;
	static final int PIE = 3;

	private final int kind;
	private final DefaultRenderer renderer;
	private final XYMultipleSeriesRenderer xyRenderer;
	private final XYMultipleSeriesDataset dataset;
	private final BarChart.Type barType;
	private final DateFormat dateFormat;
	private final CategorySeries categories;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final DecimalFormat numberFormat = new DecimalFormat("0.##");
	private float touchX = Float.NaN;
	private float touchY = Float.NaN;

	/** An XY chart; dateFormat is non-null for a time chart ("" for the default date format). */
	GraphicalView(Context context, int kind, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
			BarChart.Type barType, String dateFormat) {
		super(context);
		this.kind = kind;
		this.renderer = renderer;
		this.xyRenderer = renderer;
		this.dataset = dataset;
		this.barType = barType;
		this.dateFormat = dateFormat == null ? null
				: dateFormat.isEmpty() ? DateFormat.getDateInstance() : new SimpleDateFormat(dateFormat);
		this.categories = null;
	}

	GraphicalView(Context context, CategorySeries categories, DefaultRenderer renderer) {
		super(context);
		this.kind = PIE;
		this.renderer = renderer;
		this.xyRenderer = null;
		this.dataset = null;
		this.barType = null;
		this.dateFormat = null;
		this.categories = categories;
	}

	/** The series and point nearest the last touch, within the renderer's selectable buffer. */
	public SeriesSelection getCurrentSeriesAndPoint() {
		if (Float.isNaN(touchX)) {
			return null;
		}
		if (kind == PIE) {
			return pieSelection();
		}
		RectF plot = plotArea();
		SeriesSelection best = null;
		double bestDistance = renderer.getSelectableBuffer();
		for (int i = 0; i < dataset.getSeriesCount(); i++) {
			XYSeries series = dataset.getSeriesAt(i);
			double[] range = range(scaleOf(series));
			for (int j = 0; j < series.getItemCount(); j++) {
				double distance = Math.hypot(screenX(series.getX(j), range, plot) - touchX,
						screenY(series.getY(j), range, plot) - touchY);
				if (distance <= bestDistance) {
					bestDistance = distance;
					best = new SeriesSelection(i, j, series.getY(j));
				}
			}
		}
		return best;
	}

	/** The chart coordinates (x, y) of the last touch, against the given scale's y axis. */
	public double[] toRealPoint(int scale) {
		if (xyRenderer == null) {
			return new double[] {touchX, touchY};
		}
		RectF plot = plotArea();
		double[] range = range(scale);
		return new double[] {range[0] + (touchX - plot.left) / plot.width() * (range[1] - range[0]),
				range[2] + (plot.bottom - touchY) / plot.height() * (range[3] - range[2])};
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		touchX = event.getX();
		touchY = event.getY();
		return renderer.isClickEnabled() && super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (xyRenderer != null && xyRenderer.getMarginsColor() != 0) {
			canvas.drawColor(xyRenderer.getMarginsColor());
			if (renderer.isApplyBackgroundColor()) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(renderer.getBackgroundColor());
				canvas.drawRect(plotArea(), paint);
			}
		} else if (renderer.isApplyBackgroundColor()) {
			canvas.drawColor(renderer.getBackgroundColor());
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(renderer.getLabelsColor());
		paint.setTextSize(renderer.getChartTitleTextSize());
		paint.setTextAlign(Align.CENTER);
		canvas.drawText(renderer.getChartTitle(), getWidth() / 2f, renderer.getMargins()[0] + renderer.getChartTitleTextSize(), paint);
		if (kind == PIE) {
			drawPie(canvas);
		} else {
			drawXY(canvas);
		}
		drawLegend(canvas);
	}

	private void drawXY(Canvas canvas) {
		RectF plot = plotArea();
		double[] range = range(0);
		paint.setStrokeWidth(1);
		// x labels: the text labels where there are any, else evenly spaced values
		paint.setTextSize(renderer.getLabelsTextSize());
		paint.setTextAlign(xyRenderer.getXLabelsAlign());
		float labelY = plot.bottom + renderer.getLabelsTextSize() * 1.5f;
		int count = xyRenderer.getXLabels();
		for (int i = 0; i < count; i++) {
			double x = range[0] + (count == 1 ? 0 : i * (range[1] - range[0]) / (count - 1));
			drawXLabel(canvas, screenX(x, range, plot), labelY, plot,
					dateFormat != null ? dateFormat.format(new Date((long) x)) : numberFormat.format(x));
		}
		for (Map.Entry<Double, String> label : xyRenderer.getXTextLabels().entrySet()) {
			drawXLabel(canvas, screenX(label.getKey(), range, plot), labelY, plot, label.getValue());
		}
		// one y axis per scale, with its labels, title and (for the first scale) grid
		for (int scale = 0; scale < xyRenderer.getScalesCount(); scale++) {
			double[] scaleRange = range(scale);
			boolean right = xyRenderer.getYAxisAlign(scale) == Align.RIGHT;
			float axisX = right ? plot.right : plot.left;
			Align align = xyRenderer.getYLabelsAlign(scale);
			for (int i = 0; i <= 4; i++) {
				double y = scaleRange[2] + i * (scaleRange[3] - scaleRange[2]) / 4;
				float sy = screenY(y, scaleRange, plot);
				if (scale == 0 && xyRenderer.isShowGridY()) {
					paint.setColor(xyRenderer.getGridColor());
					canvas.drawLine(plot.left, sy, plot.right, sy, paint);
				}
				paint.setColor(xyRenderer.getYLabelsColor(scale));
				paint.setTextAlign(align);
				canvas.drawText(numberFormat.format(y), axisX + (align == Align.LEFT ? 4 : align == Align.RIGHT ? -4 : 0),
						sy + renderer.getLabelsTextSize() / 3, paint);
			}
			paint.setColor(xyRenderer.getAxesColor());
			canvas.drawLine(axisX, plot.top, axisX, plot.bottom, paint);
			paint.setColor(renderer.getLabelsColor());
			paint.setTextSize(xyRenderer.getAxisTitleTextSize());
			paint.setTextAlign(right ? Align.RIGHT : Align.LEFT);
			canvas.drawText(xyRenderer.getYTitle(scale), axisX, plot.top - renderer.getLabelsTextSize(), paint);
			paint.setTextSize(renderer.getLabelsTextSize());
		}
		paint.setColor(xyRenderer.getAxesColor());
		canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
		paint.setColor(renderer.getLabelsColor());
		paint.setTextSize(xyRenderer.getAxisTitleTextSize());
		paint.setTextAlign(Align.CENTER);
		canvas.drawText(xyRenderer.getXTitle(), plot.centerX(), labelY + renderer.getLabelsTextSize() + xyRenderer.getAxisTitleTextSize(), paint);
		for (int i = 0; i < dataset.getSeriesCount(); i++) {
			drawSeries(canvas, i, plot);
		}
	}

	private void drawXLabel(Canvas canvas, float x, float y, RectF plot, String text) {
		if (xyRenderer.isShowGridX()) {
			paint.setColor(xyRenderer.getGridColor());
			canvas.drawLine(x, plot.top, x, plot.bottom, paint);
		}
		paint.setColor(xyRenderer.getXLabelsColor());
		canvas.save();
		canvas.rotate(xyRenderer.getXLabelsAngle(), x, y);
		canvas.drawText(text, x, y, paint);
		canvas.restore();
	}

	private void drawSeries(Canvas canvas, int index, RectF plot) {
		XYSeries series = dataset.getSeriesAt(index);
		double[] range = range(scaleOf(series));
		SimpleSeriesRenderer seriesRenderer = index < renderer.getSeriesRendererCount() ? renderer.getSeriesRendererAt(index) : null;
		XYSeriesRenderer xyStyle = seriesRenderer instanceof XYSeriesRenderer ? (XYSeriesRenderer) seriesRenderer : null;
		paint.setColor(seriesRenderer != null ? seriesRenderer.getColor() : renderer.getLabelsColor());
		paint.setStrokeWidth(xyStyle != null ? xyStyle.getLineWidth() : 1);
		if (kind == BAR) {
			int groups = 0;
			for (int i = 0; i < dataset.getSeriesCount(); i++) {
				groups = Math.max(groups, dataset.getSeriesAt(i).getItemCount());
			}
			int perGroup = barType == BarChart.Type.STACKED ? 1 : dataset.getSeriesCount();
			float width = (float) (plot.width() / Math.max(groups, 1) * (1 - xyRenderer.getBarSpacing()) / perGroup);
			float base = screenY(Math.max(range[2], Math.min(0, range[3])), range, plot);
			float shift = perGroup == 1 ? -width / 2 : -perGroup * width / 2 + index * width;
			paint.setStyle(Paint.Style.FILL);
			for (int j = 0; j < series.getItemCount(); j++) {
				float left = screenX(series.getX(j), range, plot) + shift;
				float top = screenY(series.getY(j), range, plot);
				canvas.drawRect(left, Math.min(base, top), left + width, Math.max(base, top), paint);
			}
			return;
		}
		if (kind == LINE && series.getItemCount() > 1) {
			Path path = new Path();
			for (int j = 0; j < series.getItemCount(); j++) {
				float x = screenX(series.getX(j), range, plot);
				float y = screenY(series.getY(j), range, plot);
				if (j == 0) {
					path.moveTo(x, y);
				} else {
					path.lineTo(x, y);
				}
			}
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(path, paint);
		}
		PointStyle style = xyStyle != null ? xyStyle.getPointStyle() : null;
		if (style == null && kind == SCATTER) {
			style = PointStyle.CIRCLE;
		}
		if (style != null) {
			paint.setStyle(xyStyle != null && xyStyle.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
			for (int j = 0; j < series.getItemCount(); j++) {
				drawPoint(canvas, style, screenX(series.getX(j), range, plot), screenY(series.getY(j), range, plot),
						xyRenderer.getPointSize());
			}
		}
	}

	private void drawPoint(Canvas canvas, PointStyle style, float x, float y, float size) {
		switch (style) {
		case CIRCLE:
			canvas.drawCircle(x, y, size, paint);
			break;
		case SQUARE:
			canvas.drawRect(x - size, y - size, x + size, y + size, paint);
			break;
		case X:
			canvas.drawLine(x - size, y - size, x + size, y + size, paint);
			canvas.drawLine(x - size, y + size, x + size, y - size, paint);
			break;
		default:
			Path path = new Path();
			path.moveTo(x, y - size);
			if (style == PointStyle.DIAMOND) {
				path.lineTo(x + size, y);
				path.lineTo(x, y + size);
				path.lineTo(x - size, y);
			} else {
				path.lineTo(x + size, y + size);
				path.lineTo(x - size, y + size);
			}
			path.close();
			canvas.drawPath(path, paint);
		}
	}

	private void drawPie(Canvas canvas) {
		RectF oval = pieOval();
		double total = pieTotal();
		float start = 0;
		paint.setTextSize(renderer.getLabelsTextSize());
		for (int i = 0; i < categories.getItemCount(); i++) {
			float sweep = total > 0 ? (float) (360 * categories.getValue(i) / total) : 0;
			SimpleSeriesRenderer slice = renderer.getSeriesRendererCount() > 0
					? renderer.getSeriesRendererAt(i % renderer.getSeriesRendererCount()) : null;
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(slice != null ? slice.getColor() : renderer.getLabelsColor());
			canvas.drawArc(oval, start, sweep, true, paint);
			double middle = Math.toRadians(start + sweep / 2);
			float radius = oval.width() / 2;
			if (slice != null && slice.isDisplayChartValues()) {
				paint.setTextAlign(Align.CENTER);
				paint.setColor(renderer.getBackgroundColor());
				canvas.drawText(numberFormat.format(categories.getValue(i)),
						oval.centerX() + (float) Math.cos(middle) * radius * 0.6f,
						oval.centerY() + (float) Math.sin(middle) * radius * 0.6f, paint);
			}
			paint.setColor(renderer.getLabelsColor());
			paint.setTextAlign(Math.cos(middle) >= 0 ? Align.LEFT : Align.RIGHT);
			canvas.drawText(categories.getCategory(i),
					oval.centerX() + (float) Math.cos(middle) * (radius + renderer.getLabelsTextSize()),
					oval.centerY() + (float) Math.sin(middle) * (radius + renderer.getLabelsTextSize()), paint);
			start += sweep;
		}
	}

	private SeriesSelection pieSelection() {
		RectF oval = pieOval();
		double dx = touchX - oval.centerX();
		double dy = touchY - oval.centerY();
		if (Math.hypot(dx, dy) > oval.width() / 2 + renderer.getSelectableBuffer()) {
			return null;
		}
		double angle = (Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360;
		double total = pieTotal();
		double start = 0;
		for (int i = 0; i < categories.getItemCount() && total > 0; i++) {
			double sweep = 360 * categories.getValue(i) / total;
			if (angle < start + sweep) {
				return new SeriesSelection(0, i, categories.getValue(i));
			}
			start += sweep;
		}
		return null;
	}

	private void drawLegend(Canvas canvas) {
		float size = renderer.getLegendTextSize();
		float x = renderer.getMargins()[1];
		float y = getHeight() - size / 2;
		int count = kind == PIE ? categories.getItemCount() : dataset.getSeriesCount();
		paint.setTextSize(size);
		paint.setTextAlign(Align.LEFT);
		paint.setStyle(Paint.Style.FILL);
		for (int i = 0; i < count; i++) {
			int rendererCount = renderer.getSeriesRendererCount();
			paint.setColor(rendererCount == 0 ? renderer.getLabelsColor()
					: renderer.getSeriesRendererAt(kind == PIE ? i % rendererCount : Math.min(i, rendererCount - 1)).getColor());
			canvas.drawRect(x, y - size * 0.8f, x + size * 0.8f, y, paint);
			x += size;
			String text = kind == PIE ? categories.getCategory(i) : dataset.getSeriesAt(i).getTitle();
			paint.setColor(renderer.getLabelsColor());
			canvas.drawText(text, x, y, paint);
			x += paint.measureText(text) + size;
		}
	}

	/** The plot area: inside the margins, below the title and above the labels and legend. */
	private RectF plotArea() {
		int[] margins = renderer.getMargins();
		float below = renderer.getLabelsTextSize() * 2 + xyRenderer.getAxisTitleTextSize() + renderer.getLegendTextSize() * 2;
		return new RectF(margins[1], margins[0] + renderer.getChartTitleTextSize() + xyRenderer.getAxisTitleTextSize(),
				getWidth() - margins[3], Math.max(getHeight() - margins[2] - below, margins[0] + 1));
	}

	private RectF pieOval() {
		int[] margins = renderer.getMargins();
		float label = renderer.getLabelsTextSize() * 2;
		float top = margins[0] + renderer.getChartTitleTextSize() + label;
		float bottom = getHeight() - margins[2] - renderer.getLegendTextSize() * 2 - label;
		float radius = Math.max(1, Math.min(getWidth() - margins[1] - margins[3] - 2 * label, bottom - top) / 2);
		float centerY = (top + bottom) / 2;
		return new RectF(getWidth() / 2f - radius, centerY - radius, getWidth() / 2f + radius, centerY + radius);
	}

	private double pieTotal() {
		double total = 0;
		for (int i = 0; i < categories.getItemCount(); i++) {
			total += categories.getValue(i);
		}
		return total;
	}

	private int scaleOf(XYSeries series) {
		return Math.min(series.getScaleNumber(), xyRenderer.getScalesCount() - 1);
	}

	/** minX, maxX, minY, maxY for a scale: the renderer's where it sets them, else the data's. */
	private double[] range(int scale) {
		double[] range = {xyRenderer.getXAxisMin(), xyRenderer.getXAxisMax(),
				scale == 0 ? xyRenderer.getYAxisMin() : Double.NaN, scale == 0 ? xyRenderer.getYAxisMax() : Double.NaN};
		double[] data = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
		for (int i = 0; i < dataset.getSeriesCount(); i++) {
			XYSeries series = dataset.getSeriesAt(i);
			if (series.getItemCount() > 0) {
				data[0] = Math.min(data[0], series.getMinX());
				data[1] = Math.max(data[1], series.getMaxX());
				if (scaleOf(series) == scale) {
					data[2] = Math.min(data[2], series.getMinY());
					data[3] = Math.max(data[3], series.getMaxY());
				}
			}
		}
		for (int k = 0; k < 4; k++) {
			if (Double.isNaN(range[k])) {
				range[k] = data[k];
			}
		}
		for (int k = 0; k < 4; k += 2) {
			double span = range[k + 1] - range[k];
			if (!(span > 0 && span < Double.MAX_VALUE)) {
				// no data, or a single value: a unit range around what there is
				range[k] = Math.abs(range[k]) < Double.MAX_VALUE ? range[k] : 0;
				range[k + 1] = range[k] + 1;
			}
		}
		return range;
	}

	private float screenX(double x, double[] range, RectF plot) {
		return (float) (plot.left + (x - range[0]) / (range[1] - range[0]) * plot.width());
	}

	private float screenY(double y, double[] range, RectF plot) {
		return (float) (plot.bottom - (y - range[2]) / (range[3] - range[2]) * plot.height());
	}
}
