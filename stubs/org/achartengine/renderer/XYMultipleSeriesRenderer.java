/*
 * Stand-in for AChartEngine's XYMultipleSeriesRenderer: axes, labels, grid and ranges of an XY
 * chart with one y axis per scale, read by the GraphicalView stand-in. Zooming is not offered.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint.Align;

import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer extends DefaultRenderer {

	private final int scaleNumber;
	private String xTitle = "";
	private final String[] yTitle;
	private float axisTitleTextSize = 12;
	private double xAxisMin = Double.NaN;
	private double xAxisMax = Double.NaN;
	private double yAxisMin = Double.NaN;
	private double yAxisMax = Double.NaN;
	private int xLabels = 5;
	private float xLabelsAngle;
	private Align xLabelsAlign = Align.CENTER;
	private final Align[] yLabelsAlign;
	private final Align[] yAxisAlign;
	private int xLabelsColor = Color.LTGRAY;
	private final int[] yLabelsColor;
	private int gridColor = Color.argb(75, 200, 200, 200);
	private int axesColor = Color.LTGRAY;
	private boolean showGridX;
	private boolean showGridY;
	private double barSpacing;
	private float pointSize = 3;
	private int marginsColor = Color.TRANSPARENT;
	private final Map<Double, String> xTextLabels = new TreeMap<Double, String>();

	public XYMultipleSeriesRenderer(int scaleNumber) {
		this.scaleNumber = scaleNumber;
		yTitle = new String[scaleNumber];
		yLabelsAlign = new Align[scaleNumber];
		yAxisAlign = new Align[scaleNumber];
		yLabelsColor = new int[scaleNumber];
		for (int i = 0; i < scaleNumber; i++) {
			yTitle[i] = "";
			yLabelsAlign[i] = Align.CENTER;
			yAxisAlign[i] = Align.LEFT;
			yLabelsColor[i] = Color.LTGRAY;
		}
	}

	public int getScalesCount() {
		return scaleNumber;
	}

	public String getXTitle() {
		return xTitle;
	}

	public void setXTitle(String title) {
		xTitle = title;
	}

	public String getYTitle(int scale) {
		return yTitle[scale];
	}

	public void setYTitle(String title, int scale) {
		yTitle[scale] = title;
	}

	public float getAxisTitleTextSize() {
		return axisTitleTextSize;
	}

	public void setAxisTitleTextSize(float textSize) {
		axisTitleTextSize = textSize;
	}

	/** NaN when the range comes from the data. */
	public double getXAxisMin() {
		return xAxisMin;
	}

	public void setXAxisMin(double min) {
		xAxisMin = min;
	}

	public double getXAxisMax() {
		return xAxisMax;
	}

	public void setXAxisMax(double max) {
		xAxisMax = max;
	}

	/** The first scale's y range; NaN when it comes from the data. */
	public double getYAxisMin() {
		return yAxisMin;
	}

	public void setYAxisMin(double min) {
		yAxisMin = min;
	}

	public double getYAxisMax() {
		return yAxisMax;
	}

	public void setYAxisMax(double max) {
		yAxisMax = max;
	}

	/** The number of numeric x labels; 0 shows only the text labels. */
	public int getXLabels() {
		return xLabels;
	}

	public void setXLabels(int count) {
		xLabels = count;
	}

	public float getXLabelsAngle() {
		return xLabelsAngle;
	}

	public void setXLabelsAngle(float angle) {
		xLabelsAngle = angle;
	}

	public Align getXLabelsAlign() {
		return xLabelsAlign;
	}

	public void setXLabelsAlign(Align align) {
		xLabelsAlign = align;
	}

	public Align getYLabelsAlign(int scale) {
		return yLabelsAlign[scale];
	}

	public void setYLabelsAlign(Align align, int scale) {
		yLabelsAlign[scale] = align;
	}

	/** The side of the plot that the scale's y axis stands on. */
	public Align getYAxisAlign(int scale) {
		return yAxisAlign[scale];
	}

	public void setYAxisAlign(Align align, int scale) {
		yAxisAlign[scale] = align;
	}

	public int getXLabelsColor() {
		return xLabelsColor;
	}

	public void setXLabelsColor(int color) {
		xLabelsColor = color;
	}

	public int getYLabelsColor(int scale) {
		return yLabelsColor[scale];
	}

	public void setYLabelsColor(int scale, int color) {
		yLabelsColor[scale] = color;
	}

	public int getGridColor() {
		return gridColor;
	}

	public void setGridColor(int color) {
		gridColor = color;
	}

	public int getAxesColor() {
		return axesColor;
	}

	public void setAxesColor(int color) {
		axesColor = color;
	}

	public boolean isShowGridX() {
		return showGridX;
	}

	public void setShowGridX(boolean show) {
		showGridX = show;
	}

	public boolean isShowGridY() {
		return showGridY;
	}

	public void setShowGridY(boolean show) {
		showGridY = show;
	}

	public void setShowGrid(boolean show) {
		showGridX = show;
		showGridY = show;
	}

	/** The gap between bar groups, as a share of the room each group has. */
	public double getBarSpacing() {
		return barSpacing;
	}

	public void setBarSpacing(double spacing) {
		barSpacing = spacing;
	}

	public float getPointSize() {
		return pointSize;
	}

	public void setPointSize(float size) {
		pointSize = size;
	}

	public int getMarginsColor() {
		return marginsColor;
	}

	public void setMarginsColor(int color) {
		marginsColor = color;
	}

	public Map<Double, String> getXTextLabels() {
		return xTextLabels;
	}

	public void addXTextLabel(double x, String text) {
		xTextLabels.put(x, text);
	}

	public void clearXTextLabels() {
		xTextLabels.clear();
	}

	public void setZoomEnabled(boolean enabled) {
	}
}
