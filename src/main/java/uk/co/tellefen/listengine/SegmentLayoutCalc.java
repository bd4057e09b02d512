/*
 * Finds the widest free horizontal gap next to any range that overlaps a vertical band ending at
 * touchX. The result is returned as a Span from offsetX to offsetY. A static segment list is
 * cleared and refilled on each call, so calls must not overlap.
 */
package uk.co.tellefen.listengine;

import java.util.ArrayList;

public class SegmentLayoutCalc {
    private static final ArrayList<Segment> segments = new ArrayList<>();

    public static Span computeSpan(float touchX, int touchSize, float width, ArrayList<Range> ranges) {
        Span span = new Span();
        span.offsetX = 0f;
        // With no overlapping range, the span covers the whole width, from 0 to width.
        span.offsetY = width;

        // Example: touchX 100 and touchSize 20 give a band from 80 to 100; a range with top past 100
        // or with bottom below 80 is skipped.
        float touchTop = touchX - touchSize;
        segments.clear();
        for (Range mR : ranges) {
            if (mR.top > touchX || mR.bottom < touchTop) {
                continue;
            }

            // The gap before a range runs from the nearest right edge of an overlapping range to
            // its left, or from 0, up to its own left edge.
            Segment before = new Segment();
            before.start = 0;
            for (Range aR : ranges) {
                if (aR.top > touchX || aR.bottom < touchTop) {
                    continue;
                }
                if (aR.left < mR.left && aR.right > before.start) {
                    before.start = aR.right;
                }
            }
            before.end = mR.left;
            before.length = before.end - before.start;

            Segment after = new Segment();
            after.start = mR.right;
            after.end = width;
            for (Range aR : ranges) {
                if (aR.top > touchX || aR.bottom < touchTop) {
                    continue;
                }
                if (aR.right > mR.right && aR.left < after.end) {
                    after.end = aR.left;
                }
            }
            after.length = after.end - after.start;

            segments.add(before);
            segments.add(after);
        }

        Segment largest = null;
        if (segments.size() > 0) {
            for (Segment s : segments) {
                // The strict comparison keeps the first of equal lengths. For example, ranges
                // 10–30 and 50–80 in width 100 give gaps of 10, 20, 20 and 20, so the span is
                // 30–50.
                if (largest == null || s.length > largest.length) {
                    largest = s;
                }
            }
            span.offsetX = largest.start;
            span.offsetY = largest.end;
        }

        return span;
    }
}
