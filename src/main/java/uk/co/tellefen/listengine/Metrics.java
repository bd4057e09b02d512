/*
 * Holds the values of one field and works out each statistic on demand, unless a value has been
 * set through that statistic's setter. Setting a statistic back to null restores the computed one.
 * The values list is kept by reference, so later changes made through getValues, or to a list
 * passed to setValues, show up in later results.
 */
package uk.co.tellefen.listengine;

import java.util.ArrayList;
import java.util.List;

/**
 * Statistics of one numeric field over the items of a list: total, mean, median, minimum,
 * maximum, range and standard deviation, each rounded to the field's precision. A statistic that
 * has been set is returned as set; any other is worked out from the values. With no values every
 * statistic is null. Which statistics are shown for the field is given by its aggregate flags.
 */
public class Metrics {

    private final long fieldId;
    private List<Double> values = new ArrayList<Double>();
    private int precision;
    private String caption = "";
    private Integer aggregates = 0;
    private Double total;
    private Double mean;
    private Double median;
    private Double min;
    private Double max;
    private Double range;
    private Double stdDev;

    public Metrics(long fieldId) {
        this.fieldId = fieldId;
    }

    public List<Double> getValues() {
        return values;
    }

    public void setValues(List<Double> values) {
        // A null list becomes an empty one, so every getter can call isEmpty without a null check.
        this.values = values == null ? new ArrayList<Double>() : values;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public Integer getAggregates() {
        return aggregates;
    }

    public void setAggregates(Integer aggregates) {
        this.aggregates = aggregates;
    }

    public Double getTotal() {
        if (total != null || values.isEmpty()) {
            return total;
        }
        return Double.valueOf(DialogUtils.roundTo(Double.valueOf(rawTotal()), precision));
    }

    public void setTotal(Double total) {
        this.total = total;
    }

    /**
     * The total of the values counted so far, which is what a running total shows for the item
     * being counted.
     */
    public Double getRollingValue() {
        return getTotal();
    }

    public Double getMean() {
        if (mean != null || values.isEmpty()) {
            return mean;
        }
        // Divides the raw sum, not the rounded total, by the count; values 1, 2 and 4 give 7 / 3 =
        // 2.333…, which is then rounded to the precision.
        return Double.valueOf(DialogUtils.roundTo(Double.valueOf(rawTotal() / values.size()), precision));
    }

    public void setMean(Double mean) {
        this.mean = mean;
    }

    public Double getMedian() {
        if (median != null || values.isEmpty()) {
            return median;
        }
        // medianRounded sorts the list it is given, so it gets a copy.
        return Double.valueOf(DialogUtils.medianRounded(new ArrayList<Double>(values), precision));
    }

    public void setMedian(Double median) {
        this.median = median;
    }

    public Double getMin() {
        if (min != null || values.isEmpty()) {
            return min;
        }
        // Starts from the first value, which is why the empty case has to return earlier. Unlike
        // the total, mean, median and deviation, this result is not rounded.
        double m = values.get(0).doubleValue();
        for (Double v : values) {
            m = Math.min(m, v.doubleValue());
        }
        return Double.valueOf(m);
    }

    public void setMin(Double min) {
        this.min = min;
    }

    public Double getMax() {
        if (max != null || values.isEmpty()) {
            return max;
        }
        double m = values.get(0).doubleValue();
        for (Double v : values) {
            m = Math.max(m, v.doubleValue());
        }
        return Double.valueOf(m);
    }

    public void setMax(Double max) {
        this.max = max;
    }

    public Double getRange() {
        if (range != null || values.isEmpty()) {
            return range;
        }
        // Built from getMax and getMin, so a min or max that has been set is used here too; values
        // 1 and 9 with max set to 5 give a range of 4.
        return Double.valueOf(getMax().doubleValue() - getMin().doubleValue());
    }

    public void setRange(Double range) {
        this.range = range;
    }

    /**
     * The population standard deviation, as DialogUtils works it out.
     */
    public Double getStdDev() {
        if (stdDev != null || values.isEmpty()) {
            return stdDev;
        }
        // The mean is recomputed from the raw values, so a mean that has been set has no effect on
        // the deviation.
        double mean = rawTotal() / values.size();
        double variance = DialogUtils.varianceAround(values, mean, precision);
        return Double.valueOf(DialogUtils.roundTo(Double.valueOf(Math.sqrt(variance)), precision));
    }

    public void setStdDev(Double stdDev) {
        this.stdDev = stdDev;
    }

    private double rawTotal() {
        double sum = 0d;
        for (Double v : values) {
            sum += v.doubleValue();
        }
        return sum;
    }
}
