/*
 * Dims the screen, draws a marker and a text label for each point the starting intent carried, and
 * finishes on the first tap. The subclass's Renderer must give drawable, label layout and label
 * position i for point i. OverlayView draws them, and onTapped matches the tap to a drawable's
 * bounds and turns point i's kind into the result extras. The static starter reference lets
 * getLabelPadding drop points whose views that screen is not showing.
 */
package uk.co.tellefen.listengine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Full-screen overlay that draws labelled points over the screen that started it. The points come
 * in the intent under EXTRA_POINTS; a subclass supplies the Renderer that places their markers and
 * labels. Tapping a marker returns RESULT_OK with the point's position ("EXTRA_POS"), its kind as
 * "EXTRA_RES_ID" and the action for the starter ("EXTRA_ACT_TYP"): a positive kind is a view to
 * click (1), -1 the options menu (2), and any other negative kind the menu item -kind (3).
 * Tapping elsewhere closes the overlay.
 */
public abstract class RenderingActivity extends Activity {

    public static final String EXTRA_POINTS = "EX_RD_POINTS";

    private ArrayList<Rd_LabeledPoint> points;
    private Renderer renderer;

    /** The screen that starts the overlay, whose views the points of a positive kind (a view id) mark. */
    static WeakReference<Activity> starter;

    public abstract Renderer createRenderer();

    /**
     * The points to label, as the intent carried them.
     */
    protected List<Rd_LabeledPoint> getLabelPadding() {
        // The list is read and filtered only once; later calls return the same list. A missing
        // extra gives an empty list.
        if (points == null) {
            points = getIntent().getParcelableArrayListExtra(EXTRA_POINTS);
            if (points == null) {
                points = new ArrayList<>();
            }
            // A target whose view the screen does not show keeps stale bounds: it is left out.
            Activity screen = starter != null ? starter.get() : null;
            // With no starter, or one already collected, nothing is filtered. A point is dropped
            // only when its kind finds a view of the starter that is not shown. Removing through
            // the iterator avoids a ConcurrentModificationException.
            for (Iterator<Rd_LabeledPoint> it = points.iterator(); screen != null && it.hasNext(); ) {
                View view = screen.findViewById(it.next().getKind());
                if (view != null && !view.isShown()) {
                    it.remove();
                }
            }
        }
        return points;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLabelPadding();
        renderer = createRenderer();
        setContentView(new OverlayView(this));
    }

    private void onTapped(int x, int y) {
        // The first drawable whose bounds contain the tap wins. Index i is also used into points,
        // so the renderer's count must not exceed the number of points.
        for (int i = 0; i < renderer.getCount(); i++) {
            Rect bounds = renderer.getDrawable(i).getBounds();
            if (bounds.contains(x, y)) {
                int kind = points.get(i).getKind();
                Intent result = new Intent();
                result.putExtra("EXTRA_POS", i);
                // Kind 42 gives type 1 with id 42, kind -1 gives type 2, and kind -7 gives type 3
                // with id 7. A kind of 0 also reaches the last branch.
                if (kind > 0) {
                    result.putExtra("EXTRA_ACT_TYP", 1);
                    result.putExtra("EXTRA_RES_ID", kind);
                } else if (kind == -1) {
                    result.putExtra("EXTRA_ACT_TYP", 2);
                } else {
                    result.putExtra("EXTRA_ACT_TYP", 3);
                    result.putExtra("EXTRA_RES_ID", -kind);
                }
                setResult(RESULT_OK, result);
                finish();
                return;
            }
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    private class OverlayView extends View {

        OverlayView(Context context) {
            super(context);
            setBackgroundColor(Color.argb(160, 0, 0, 0));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            for (int i = 0; i < renderer.getCount(); i++) {
                renderer.getDrawable(i).draw(canvas);
                Layout label = renderer.getLayout(i);
                Point at = renderer.getPoint(i);
                // save and restore undo each label's translation, so the next label is placed from
                // the canvas origin.
                canvas.save();
                canvas.translate(at.x, at.y);
                label.draw(canvas);
                canvas.restore();
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                onTapped((int) event.getX(), (int) event.getY());
            }
            // Every event is consumed, including ACTION_DOWN, which must be accepted for the later
            // ACTION_UP to arrive.
            return true;
        }
    }
}
