/*
 * Stand-in for AChartEngine's GraphicalView. A chart renderer is not rebuilt: this plain view
 * shows the chart's title and the series it was handed, as text. There is no hit-testing, so no
 * click picks a point.
 */
package org.achartengine;

import android.content.Context;
import android.widget.TextView;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;

public class GraphicalView extends TextView {

	GraphicalView(Context context, XYMultipleSeriesDataset dataset, DefaultRenderer renderer) {
		super(context);
		StringBuilder text = new StringBuilder(renderer.getChartTitle());
		for (int i = 0; i < dataset.getSeriesCount(); i++) {
			XYSeries series = dataset.getSeriesAt(i);
			text.append('\n').append(series.getTitle()).append(':');
			for (int j = 0; j < series.getItemCount(); j++) {
				text.append(" (").append(series.getX(j)).append(", ").append(series.getY(j)).append(')');
			}
		}
		setText(text);
	}

	GraphicalView(Context context, CategorySeries categories, DefaultRenderer renderer) {
		super(context);
		StringBuilder text = new StringBuilder(renderer.getChartTitle());
		for (int i = 0; i < categories.getItemCount(); i++) {
			text.append('\n').append(categories.getCategory(i)).append(": ").append(categories.getValue(i));
		}
		setText(text);
	}

	/** No point is ever picked. */
	public SeriesSelection getCurrentSeriesAndPoint() {
		return null;
	}

	public double[] toRealPoint(int scale) {
		// Always {0, 0} here, while AChartEngine maps the last touched screen point to chart
		// values on the given scale.
		return new double[2];
	}
}
