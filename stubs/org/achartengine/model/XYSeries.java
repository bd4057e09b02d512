/*
 * Stand-in for AChartEngine's XYSeries: a titled list of (x, y) points, in the order they were
 * added.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {

	private String title;
	private final List<double[]> points = new ArrayList<double[]>();

	public XYSeries(String title) {
		this(title, 0);
	}

	public XYSeries(String title, int scaleNumber) {
		// The scale number is ignored here, while AChartEngine keeps it for the series' y scale.
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void add(double x, double y) {
		points.add(new double[] {x, y});
	}

	public int getItemCount() {
		return points.size();
	}

	public double getX(int index) {
		return points.get(index)[0];
	}

	public double getY(int index) {
		return points.get(index)[1];
	}

	public double getMinX() {
		return extreme(0, -1);
	}

	public double getMaxX() {
		return extreme(0, 1);
	}

	public double getMinY() {
		return extreme(1, -1);
	}

	public double getMaxY() {
		return extreme(1, 1);
	}

	/** The least (sign -1) or greatest (sign 1) coordinate; with no points, MAX_VALUE against the sign. */
	private double extreme(int axis, int sign) {
		double result = -sign * Double.MAX_VALUE;
		for (double[] point : points) {
			if (sign * point[axis] > sign * result) {
				result = point[axis];
			}
		}
		return result;
	}
}
