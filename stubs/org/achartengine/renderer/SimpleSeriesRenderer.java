/*
 * Stand-in for AChartEngine's SimpleSeriesRenderer: how one series (or pie slice) is drawn, which
 * the plain GraphicalView stand-in does not use.
 */
package org.achartengine.renderer;

public class SimpleSeriesRenderer {

	public void setColor(int color) {
	}

	public void setDisplayChartValues(boolean display) {
	}
}
