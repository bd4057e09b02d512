/*
 * Stand-in for AChartEngine's XYSeriesRenderer: line width and point shape of one XY series, which
 * the plain GraphicalView stand-in does not use.
 */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer extends SimpleSeriesRenderer {

	public void setLineWidth(float lineWidth) {
	}

	public void setFillPoints(boolean fill) {
	}

	public void setPointStyle(PointStyle style) {
	}
}
