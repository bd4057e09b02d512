package uk.co.tellefen.listengine;

import java.util.ArrayList;

public class SegmentLayoutCalc {
    /**
     * Shared static scratch list, so concurrent calls would corrupt each other's results.
     */
    private static final ArrayList<Segment> segments = new ArrayList<>();

    /**
     * Returns the longest free segment across the width beside the ranges that overlap the touch
     * band; with none it spans 0 to width.
     */
    public static Span computeSpan(float touchX, int touchSize, float width, ArrayList<Range> ranges) {
        Span span = new Span();
        span.start = 0f;
        span.end = width;

        // Example: touchX 100 and touchSize 20 give a band from 80 to 100; a range ending past 100
        // or with bottom below 80 is skipped.
        float touchTop = touchX - touchSize;
        segments.clear();
        for (Range mR : ranges) {
            if (mR.end > touchX || mR.bottom < touchTop) {
                continue;
            }

            Segment before = new Segment();
            before.start = 0;
            for (Range aR : ranges) {
                if (aR.end > touchX || aR.bottom < touchTop) {
                    continue;
                }
                // The last matching range in list order wins, not the nearest one, so results
                // depend on range order.
                if (aR.start < mR.start) {
                    before.start = aR.top;
                }
            }
            before.end = mR.start;
            before.length = before.end - before.start;

            Segment after = new Segment();
            after.start = mR.top;
            after.end = width;
            for (Range aR : ranges) {
                if (aR.end > touchX || aR.bottom < touchTop) {
                    continue;
                }
                if (aR.top > mR.top) {
                    after.end = aR.start;
                }
            }
            after.length = after.end - after.start;

            segments.add(before);
            segments.add(after);
        }

        Segment largest = null;
        if (segments.size() > 0) {
            for (Segment s : segments) {
                // Strictly greater keeps the earliest segment on ties.
                if (largest == null || s.length > largest.length) {
                    largest = s;
                }
            }
            span.start = largest.start;
            span.end = largest.end;
        }

        return span;
    }
}
