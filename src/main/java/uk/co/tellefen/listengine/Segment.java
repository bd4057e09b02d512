/*
 * A plain holder of a stretch's bounds. Nothing here keeps length equal to end minus start, so
 * whoever writes it sets all three.
 */
package uk.co.tellefen.listengine;

/**
 * A free horizontal stretch of a text line, from start to end (length = end - start), as
 * SegmentLayoutCalc works it out around the views that a FlowTextView's text flows past.
 */
public class Segment {
    public float start;
    public float end;
    public float length;
}
