/*
 * Supplies the chart-building steps that a subclass combines. buildMultipleDataset or addXYSeries
 * turn parallel lists of x and y arrays into an achartengine dataset, setRenderer adds one series
 * renderer per colour, and setChartSettings sets the titles and colours. Series, renderers,
 * colours and styles are matched by index, so titles, colors and styles must line up for each
 * series to get its intended look.
 */
package uk.co.tellefen.listengine;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.List;

/**
 * The base of the app's charts: it turns x and y value lists into chart series and sets up their
 * renderers. A subclass makes the renderer for its own chart.
 */
public abstract class DatabaseWriter {

    protected abstract XYMultipleSeriesRenderer createRenderer(int[] colors, PointStyle[] styles);

    /**
     * One series per title, on the first y scale; series i takes its points from xValues[i] and
     * yValues[i].
     */
    protected XYMultipleSeriesDataset buildMultipleDataset(String[] titles, List<double[]> xValues, List<double[]> yValues) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        addXYSeries(dataset, titles, xValues, yValues, 0);
        return dataset;
    }

    /**
     * Adds one series per title on the given y scale.
     */
    protected void addXYSeries(XYMultipleSeriesDataset dataset, String[] titles, List<double[]> xValues,
                               List<double[]> yValues, int scale) {
        // xValues and yValues need at least titles.length entries, or get throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < titles.length; i++) {
            XYSeries series = new XYSeries(titles[i], scale);
            double[] xs = xValues.get(i);
            double[] ys = yValues.get(i);
            // Points stop at the shorter array; for example, 5 x values and 3 y values give 3
            // points.
            for (int k = 0; k < xs.length && k < ys.length; k++) {
                series.add(xs[k], ys[k]);
            }
            dataset.addSeries(series);
        }
    }

    /**
     * Adds a series renderer for each colour, with the point style at the same index.
     */
    protected void setRenderer(XYMultipleSeriesRenderer renderer, int[] colors, PointStyle[] styles) {
        // styles must be at least as long as colors, since styles[i] is read for every colour.
        for (int i = 0; i < colors.length; i++) {
            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setColor(colors[i]);
            r.setPointStyle(styles[i]);
            renderer.addSeriesRenderer(r);
        }
    }

    protected void setChartSettings(XYMultipleSeriesRenderer renderer, String title, String xTitle, String yTitle,
                                    int axesColor, int labelsColor) {
        renderer.setChartTitle(title);
        renderer.setXTitle(xTitle);
        renderer.setYTitle(yTitle, 0);
        renderer.setAxesColor(axesColor);
        renderer.setLabelsColor(labelsColor);
    }
}
