package uk.co.tellefen.listengine;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Used by {@link FlowTextView} to help it with layout.
 */
public class FlowTextLayoutBuilder {

    private final FlowTextView view;
    private final TextPaintPool paintPool;
    private final List<LinkRun> links = new ArrayList<>();

    private Spannable text;
    private int textLength = 0;

    /**
     * Keyed by start index, so two runs starting at the same character leave only the last one
     * put.
     */
    private final HashMap<Integer, TextRun> runsByStart = new HashMap<>();

    public FlowTextLayoutBuilder(FlowTextView view, TextPaintPool paintPool) {
        this.view = view;
        this.paintPool = paintPool;
    }

    /**
     * Layout the runs needed to draw the specified span of text for this
     * line.
     * @param stack A list to add the runs onto.
     * @param spans All the spans that appear on this line.
     * @param start The first character on the line.
     * @param end The end (exclusive) of the text on the line.
     * @param hOffset The left offset of the line.
     *
     * @return The length of the line, in pixels.
     */
    public float layoutRuns(List<TextRun> stack,
                            Object[] spans, final int start, final int end,
                            float hOffset)
    {
        // Each run is entered into this map, keyed by its start.
        this.runsByStart.clear();

        // One flag per character on the line; index 0 is character start. An empty line (end ==
        // start) gives no plain runs.
        boolean[] charMap = new boolean[end - start];
        for (Object styleSpan : spans) {
            int spanStart = this.text.getSpanStart(styleSpan);
            int spanEnd = this.text.getSpanEnd(styleSpan);

            // Clamp the span to the line so the charMap
            // indexes stay in range.
            if (spanStart < start) {
                spanStart = start;
            }
            if (spanEnd > end) {
                spanEnd = end;
            }

            // Mark off every character the span covers.
            for (int i = spanStart; i < spanEnd; i++) {
                // Example: start 10, end 20, span 12..15 marks indexes 2..4. That leaves plain
                // runs 10..12 and 15..20.
                charMap[i - start] = true;
            }

			/* This spanned text can now be turned into a run
             * (a run is, of course, a piece of text to draw)
			 */
            final String spanText = this.textBetween(spanStart, spanEnd);
            // A zero-length span marks nothing, so a plain run beginning at the same index
            // replaces it in the map.
            this.runsByStart.put(spanStart,
                    this.createRun(styleSpan, spanText, spanStart, spanEnd));
        }

        // Every character that's left goes into plain runs,
        // built from the contiguous unmarked sequences.
        for (int i = 0; !allMarked(charMap); i++) {
            while (i < charMap.length) {

                // skip characters already covered
                if (charMap[i]) {
                    i++;
                } // A plain character! Mark it as... plain
                else {
                    int plainStart = i;

                    // Progress i until the end of the
                    // plain "run" is found
                    while (i <= charMap.length) {
                        // special handling for the
                        // end of the line
                        if (i >= charMap.length) {
                            // don't up the index;
                            // it's passed the end
                            break;
                        } // another plain char
                        else if (!charMap[i]) {
                            // fill this in so allMarked()
                            // can skip this quickly
                            charMap[i] = true;

                            i++;
                        } // The end of the plain run is found
                        else {
                            break;
                        }
                    }

                    // Make a contiguous "plain run".
                    int realStart = plainStart + start;
                    // i is the first index past the gap, so realEnd is exclusive.
                    int realEnd = i + start;
                    String plain = this.textBetween(realStart, realEnd);

                    this.runsByStart.put(realStart,
                            this.createRun(null, plain,
                                    realStart, realEnd));
                }
            }
        }

        // The runs now need to be laid out by sorting
        // on their start, since SpannedStrings can
        // have spans in the strangest of orders.
        // This sort is actually the easiest way to get an order,
        // from left-to-right, for the spans, since they're
        // otherwise blindly put in the map, based on where
        // they start.
        Object[] keys = this.runsByStart.keySet().toArray();

        // The keys are Integers, so sorting puts the runs in left-to-right character order.
        Arrays.sort(keys);

        int length = keys.length;
        float hOffsetStart = hOffset;
        for (int i = 0; i < length; i++) {
            // All keys have a run value mapped to them,
            // so it's safe to grab them without
            // null-checking.
            TextRun run = this.runsByStart.get(keys[i]);
            // Each run's offset is set here; the 0.0f given at creation is replaced.
            run.hOffset = hOffset;
            hOffset += run.paint.measureText(run.text);

            stack.add(run);
        }

        // The total width of the line, i.e. the sum of the measured run widths.
        return hOffset - hOffsetStart;
    }

    /**
     * Creates a link, style or plain run depending on the span type.
     */
    private TextRun createRun(Object inc, String part, int start, int end) {

        if (inc instanceof URLSpan) {

            return this.createLinkRun((URLSpan) inc, part, start, end, 0.0f );

        } else if (inc instanceof StyleSpan) {

            return this.createStyleRun( (StyleSpan)inc, part, start, end, 0.0f );

        } else {
            return this.createPlainRun(part, start, end, 0.0f );
        }
    }

    /**
     * Creates a runtime run for handling Styles
     */
    private TextRun createStyleRun( StyleSpan style, String part, int start, int end, float hOffset)
    {
        // Pooled paints may carry an earlier style, so typeface, size and color are all reset
        // before the span adjusts them.
        TextPaint p = this.paintPool.obtain();
        p.setTypeface(Typeface.defaultFromStyle(style.getStyle()));
        p.setTextSize(this.view.getTextSize());
        p.setColor(this.view.getTextColor());

        style.updateDrawState(p);
        style.updateMeasureState(p);

        TextRun run = new TextRun(part, start, end, hOffset, p);
        run.styled = true;
        return run;
    }

    /**
     * Creates a normal run for a chunk of text.
     */
    private TextRun createPlainRun(String part, int start, int end, float hOffset )
    {
        // Plain runs share the view's paint instead of using one from the pool.
        TextRun run = new TextRun(part, start, end, hOffset, this.view.getTextPaint());

        return run;
    }

    /**
     * Clears all the cached links.
     */
    public void clearLinks()
    {
        links.clear();
    }

    /**
     * Creates a clickable LinkRun.
     */
    private LinkRun createLinkRun( URLSpan link, String part, int start, int end, float hOffset)
    {
        // Added to links here; clearLinks() is the only thing that empties the list.
        LinkRun run = new LinkRun(part, start, end, hOffset, this.view.getLinkPaint(), link.getURL());
        links.add(run);
        return run;
    }

    /**
     * Used to store a rough Rect for this link
     * @param left in pixels
     * @param top in pixels
     * @param bottom in pixels
     */
    public void addLinkRegion(LinkRun run, float left, float top, float bottom) {

        // Widens the tap area by 20 pixels to the left and downward. The run is appended again, so
        // links can hold it more than once.
        run.left=left-20;
        run.top=top;
        run.bottom=bottom+20;
        run.width=run.paint.measureText(run.text)+20;
        run.height=run.bottom-run.top;

        links.add(run);
    }

    /**
     * Clamps to 0..textLength. setText must have been called first.
     */
    private String textBetween(int start, int end) {
        // check array index bounds
        if ( start < 0 ) {
            start = 0;
        }

        if ( end > this.textLength ) {
            end = this.textLength;
        }
        return this.text.subSequence(start, end).toString();
    }

    /**
     * Fully checks a boolean array to find if
     * every single element is true.
     *
     * @param bits Boolean array to check.
     * @return If every element in the array is true.
     */
    private static boolean allMarked(boolean[] bits) {
        for (int i = 0; i < bits.length; i++) {
            if (!bits[i])
                return false;
        }
        return true;
    }

    public List<LinkRun> getLinks() {
        return links;
    }

    public void setText(Spannable value) {
        text = value;
        // The length is cached here, so text must not change length without another setText call.
        textLength = text.length();
    }
}
