/*
 * Stand-in for AChartEngine's TimeSeries: an XYSeries whose x values are dates (milliseconds).
 */
package org.achartengine.model;

import java.util.Date;

public class TimeSeries extends XYSeries {

	public TimeSeries(String title) {
		super(title);
	}

	public void add(Date x, double y) {
		add(x.getTime(), y);
	}
}
