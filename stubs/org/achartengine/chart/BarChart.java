/*
 * Stand-in for AChartEngine's BarChart: only its bar layout type.
 */
package org.achartengine.chart;

public final class BarChart {

	/** DEFAULT puts the series' bars side by side, STACKED draws them over one another. */
	public enum Type {
		DEFAULT, STACKED
	}

	private BarChart() {
	}
}
