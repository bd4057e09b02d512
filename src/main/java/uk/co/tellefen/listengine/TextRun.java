/*
 * A plain data holder with public mutable fields and no behaviour of its own. The constructor sets
 * every field except styled, which starts false, so a caller that hands the run a pooled paint
 * must set it.
 */
package uk.co.tellefen.listengine;

import android.text.TextPaint;

/**
 * A piece of a FlowTextView line drawn with one paint: its text, its character range in the
 * view's text, where it starts on the line (hOffset, in pixels) and the paint. styled marks a run
 * whose paint came from the view's TextPaintPool and goes back to it once drawn.
 */
public class TextRun {

    public String text;
    public int start;
    public int end;
    public float hOffset;
    public TextPaint paint;
    public boolean styled = false;

    public TextRun(String text, int start, int end, float hOffset, TextPaint paint) {
        this.text = text;
        this.start = start;
        this.end = end;
        this.hOffset = hOffset;
        this.paint = paint;
    }
}
