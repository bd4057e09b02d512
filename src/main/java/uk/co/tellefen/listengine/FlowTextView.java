/*
 * Wraps text around child views in a single layoutText pass that serves both measuring, with no
 * canvas, and drawing. Children that are not GONE become obstacle rectangles. Each text line then
 * asks for the free horizontal stretch at its height, breaks its characters to fit and hands the
 * line to layoutBuilder to be cut into runs. Text, link regions and pooled paints live in
 * layoutBuilder and paintPool and are shared by both passes. For that reason setText and the paint
 * setters request both layout and redraw, keeping measurement and drawing in step.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A RelativeLayout whose text flows around its child views. Each line of text is placed in the
 * widest free stretch beside the children that reach into it (SegmentLayoutCalc), split into runs
 * of plain, styled and link text (FlowTextLayoutBuilder) and drawn run by run. Links are
 * remembered where they are drawn, so the touch listener from getTouchListener() can report a tap
 * on one to the link click listener.
 */
public class FlowTextView extends RelativeLayout {

    /**
     * Scaled by the display's scaledDensity in init, so the user's font scale applies. For
     * example, 16 sp at a scale of 2.0 gives 32 px.
     */
    private static final float DEFAULT_TEXT_SIZE_SP = 16f;

    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint linkPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaintPool paintPool = new TextPaintPool();
    /**
     * Shares paintPool with this view, which recycles the paints of styled runs after drawing
     * them.
     */
    private final FlowTextLayoutBuilder layoutBuilder = new FlowTextLayoutBuilder(this, paintPool);
    private Spannable text = new SpannableString("");
    private LinkClickListener linkClickListener;

    public FlowTextView(Context context) {
        super(context);
        init();
    }

    public FlowTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlowTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // A ViewGroup skips onDraw by default; clearing this flag lets the text be drawn.
        setWillNotDraw(false);
        float size = DEFAULT_TEXT_SIZE_SP * getResources().getDisplayMetrics().scaledDensity;
        textPaint.setTextSize(size);
        textPaint.setColor(Color.BLACK);
        linkPaint.setTextSize(size);
        linkPaint.setColor(Color.BLUE);
        linkPaint.setUnderlineText(true);
        layoutBuilder.setText(text);
    }

    public void setText(CharSequence value) {
        if (value instanceof Spannable) {
            text = (Spannable) value;
        } else {
            // Plain text is wrapped in a SpannableString so that the span queries in drawLine
            // work; null becomes empty text.
            text = new SpannableString(value == null ? "" : value);
        }
        layoutBuilder.setText(text);
        requestLayout();
        invalidate();
    }

    /**
     * The size of the text, in pixels.
     */
    public float getTextSize() {
        return textPaint.getTextSize();
    }

    public void setTextSize(float size) {
        textPaint.setTextSize(size);
        linkPaint.setTextSize(size);
        requestLayout();
        invalidate();
    }

    public int getTextColor() {
        return textPaint.getColor();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        // Pooled paints for styled runs take the colour too, while linkPaint keeps its own colour.
        paintPool.setColorAll(color);
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
        linkPaint.setTypeface(typeface);
        requestLayout();
        invalidate();
    }

    public TextPaint getTextPaint() {
        return textPaint;
    }

    public TextPaint getLinkPaint() {
        return linkPaint;
    }

    public void setOnLinkClickListener(LinkClickListener listener) {
        this.linkClickListener = listener;
    }

    /**
     * A touch listener that turns a tap on a link into a call to the link click listener set
     * before.
     */
    public ItemTouchListener getTouchListener() {
        // Builds a new listener on each call, bound to layoutBuilder's link regions. A later
        // setOnLinkClickListener does not reach a listener already returned.
        ItemTouchListener listener = new ItemTouchListener(layoutBuilder);
        listener.setListener(linkClickListener);
        return listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // An exact height is kept as the RelativeLayout measure gave it.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            return;
        }
        // Lays the text out over the measured width without drawing, only to learn its height,
        // rounded up.
        int textHeight = (int) Math.ceil(layoutText(null, getMeasuredWidth()));
        int height = Math.max(getMeasuredHeight(), textHeight);
        // For example, if the children need 100 px, the text needs 240 px and the limit is 200 px
        // at most, the view takes 200.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(getMeasuredWidth(), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        layoutText(canvas, getWidth());
    }

    /**
     * Lays the text out over the given width, drawing it when canvas is not null, and returns the
     * height it takes, padding included.
     */
    private float layoutText(Canvas canvas, int width) {
        if (canvas != null) {
            // Link regions are rebuilt only when drawing, so a measuring pass leaves the regions
            // of the last draw in place for taps.
            layoutBuilder.clearLinks();
        }
        ArrayList<Range> obstacles = new ArrayList<Range>();
        float obstaclesBottom = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                // obstaclesBottom tracks the lowest child edge; below it, a narrow line can no
                // longer be caused by a child.
                Range r = obstacleFor(child, width);
                obstacles.add(r);
                obstaclesBottom = Math.max(obstaclesBottom, r.bottom);
            }
        }

        float lineHeight = textPaint.getFontSpacing();
        float ascent = -textPaint.ascent();
        float rightEdge = width - getPaddingRight();
        float y = getPaddingTop();
        int length = text.length();
        int pos = 0;
        List<TextRun> runs = new ArrayList<TextRun>();
        // Stops once the text is used up, or when the padding leaves no width at all, since then
        // no line could ever fit.
        while (pos < length && rightEdge > getPaddingLeft()) {
            float lineBottom = y + lineHeight;
            // Asks for the free stretch at this line's bottom edge. offsetX and offsetY are used
            // as its left and right ends and are then clipped to the padding.
            Span free = SegmentLayoutCalc.computeSpan(lineBottom, (int) lineHeight, rightEdge, obstacles);
            float left = Math.max(free.offsetX, getPaddingLeft());
            float right = Math.min(free.offsetY, rightEdge);
            // A stretch narrower than one line height is skipped only while children still reach
            // this far down. Below them the line is used however narrow it is, so the loop always
            // moves on.
            if (right - left < lineHeight && y < obstaclesBottom) {
                // too narrow beside the views: go on below
                y = lineBottom;
                continue;
            }
            // A hard line break ends the line early: breaking is limited to the text before the
            // next '\n'.
            int newline = TextUtils.indexOf(text, '\n', pos);
            int limit = newline == -1 ? length : newline;
            int end = lineEnd(pos, limit, right - left);
            // Measuring runs the same breaking as drawing, so both passes agree on the height.
            if (canvas != null && end > pos) {
                drawLine(canvas, runs, pos, end, left, y, lineBottom, y + ascent);
            }
            // The '\n' is stepped over only when the whole segment before it fit; otherwise the
            // next line continues the same segment. An empty segment gives end == pos == limit, so
            // a blank line still advances by one character.
            pos = (end == limit && newline != -1) ? limit + 1 : end;
            y = lineBottom;
        }
        // Returns the bottom of the last line plus the bottom padding. For example, top padding 8,
        // three lines of 20 and bottom padding 8 give 76.
        return y + getPaddingBottom();
    }

    /**
     * The end of the line that starts at pos: as many characters as fit, broken after a space
     * where one falls inside, and at least one character.
     */
    private int lineEnd(int pos, int limit, float available) {
        // An empty segment, as between two '\n' characters, yields an empty line.
        if (limit <= pos) {
            return pos;
        }
        // breakText counts how many characters fit in the width, measuring forward. Forcing at
        // least one keeps the loop moving even when a single character is wider than the line.
        int count = Math.max(1, textPaint.breakText(text, pos, limit, true, Math.max(available, 0), null));
        int end = pos + count;
        if (end < limit) {
            // For example, take "hello world" with room for 8 characters. end falls after "hello
            // wo", and the last space, at index 5, moves end to 6. So "hello " is drawn and
            // "world" starts the next line. With no space in the line, the word is cut where the
            // width ran out.
            int space = TextUtils.lastIndexOf(text, ' ', end - 1);
            if (space >= pos) {
                end = space + 1;
            }
        }
        return end;
    }

    private void drawLine(Canvas canvas, List<TextRun> runs, int start, int end, float left, float top,
                          float bottom, float baseline) {
        List<Object> spans = new ArrayList<Object>();
        // Only link and style spans shape runs; spans of any other type are ignored here.
        for (Object span : text.getSpans(start, end, Object.class)) {
            if (span instanceof URLSpan || span instanceof StyleSpan) {
                spans.add(span);
            }
        }
        // runs is reused from line to line, so it is emptied before each layout.
        runs.clear();
        layoutBuilder.layoutRuns(runs, spans.toArray(), start, end, left);
        for (TextRun run : runs) {
            canvas.drawText(run.text, run.hOffset, baseline, run.paint);
            if (run instanceof LinkRun) {
                // A link's region spans the full line from top to bottom, so a tap anywhere in
                // that band hits it.
                layoutBuilder.addLinkRegion((LinkRun) run, run.hOffset, top, bottom);
            }
            if (run.styled) {
                // Styled runs take their paints from paintPool. They hand them back once drawn so
                // the pool can give them out again.
                paintPool.recycle(run.paint);
            }
        }
    }

    /**
     * The area a child keeps free of text, margins included: where it is, once laid out, and
     * before that where its left or right alignment puts it.
     */
    private Range obstacleFor(View child, int width) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        Range r = new Range();
        // A child with a size has been laid out, so its real bounds are used.
        if (child.getWidth() > 0 || child.getHeight() > 0) {
            r.left = child.getLeft() - lp.leftMargin;
            r.right = child.getRight() + lp.rightMargin;
            r.top = child.getTop() - lp.topMargin;
            r.bottom = child.getBottom() + lp.bottomMargin;
        } else {
            // Before the first layout only ALIGN_PARENT_RIGHT is read; every other child is placed
            // at the left padding, and all children at the top padding.
            boolean alignRight = lp.getRules()[ALIGN_PARENT_RIGHT] != 0;
            int childLeft = alignRight
                    ? width - getPaddingRight() - lp.rightMargin - child.getMeasuredWidth()
                    : getPaddingLeft() + lp.leftMargin;
            r.left = childLeft - lp.leftMargin;
            r.right = childLeft + child.getMeasuredWidth() + lp.rightMargin;
            r.top = getPaddingTop();
            r.bottom = getPaddingTop() + lp.topMargin + child.getMeasuredHeight() + lp.bottomMargin;
        }
        return r;
    }
}
