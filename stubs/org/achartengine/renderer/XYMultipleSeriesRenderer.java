/*
 * Stand-in for AChartEngine's XYMultipleSeriesRenderer: axes, labels, grid and ranges of an XY
 * chart, which the plain GraphicalView stand-in does not draw.
 */
package org.achartengine.renderer;

import android.graphics.Paint.Align;

public class XYMultipleSeriesRenderer extends DefaultRenderer {

	/**
	 * The scale count is ignored here, while AChartEngine uses it to size the per-scale y
	 * settings.
	 */
	public XYMultipleSeriesRenderer(int scaleNumber) {
	}

	public void setXTitle(String title) {
	}

	public void setYTitle(String title, int scale) {
	}

	public void setAxisTitleTextSize(float textSize) {
	}

	public void setXAxisMin(double min) {
	}

	public void setXAxisMax(double max) {
	}

	public void setYAxisMin(double min) {
	}

	public void setYAxisMax(double max) {
	}

	public void setXLabels(int count) {
	}

	public void setXLabelsAngle(float angle) {
	}

	public void setXLabelsAlign(Align align) {
	}

	public void setYLabelsAlign(Align align, int scale) {
	}

	public void setYAxisAlign(Align align, int scale) {
	}

	public void setXLabelsColor(int color) {
	}

	public void setYLabelsColor(int scale, int color) {
	}

	public void setGridColor(int color) {
	}

	public void setAxesColor(int color) {
	}

	public void setShowGridX(boolean show) {
	}

	public void setShowGridY(boolean show) {
	}

	public void setShowGrid(boolean show) {
	}

	public void setBarSpacing(double spacing) {
	}

	public void setPointSize(float size) {
	}

	public void setMarginsColor(int color) {
	}

	public void addXTextLabel(double x, String text) {
	}

	public void clearXTextLabels() {
	}

	public void setZoomEnabled(boolean enabled) {
	}
}
