/*
 * Stand-in for AChartEngine's DefaultRenderer: keeps the chart's title and its series renderers;
 * the other settings draw nothing in the plain GraphicalView stand-in, so they are not kept.
 */
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

public class DefaultRenderer {

	private String chartTitle = "";
	private final List<SimpleSeriesRenderer> seriesRenderers = new ArrayList<SimpleSeriesRenderer>();

	public String getChartTitle() {
		return chartTitle;
	}

	public void setChartTitle(String title) {
		chartTitle = title;
	}

	public void setChartTitleTextSize(float textSize) {
	}

	public void setLabelsTextSize(float textSize) {
	}

	public void setLabelsColor(int color) {
	}

	public void setLegendTextSize(float textSize) {
	}

	public void setApplyBackgroundColor(boolean apply) {
	}

	public void setBackgroundColor(int color) {
	}

	public void setClickEnabled(boolean enabled) {
	}

	public void setSelectableBuffer(int buffer) {
	}

	public void setMargins(int[] margins) {
	}

	public void setZoomButtonsVisible(boolean visible) {
	}

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		seriesRenderers.add(renderer);
	}

	public int getSeriesRendererCount() {
		return seriesRenderers.size();
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return seriesRenderers.get(index);
	}
}
