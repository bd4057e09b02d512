/*
 * Holds zoom and pan in one Matrix, which the view draws through with the MATRIX scale type. A
 * ScaleGestureDetector scales the matrix around the pinch focus and single-finger moves translate
 * it. After either step, keepInBounds shifts the matrix back so the image stays centred or covers
 * the view. Every new image and every size change calls resetZoom, which refits the matrix and
 * sets scale back to 1. Horizontal drag that the image could not follow is summed in overscroll
 * and reported to the listener when the finger lifts.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view that zooms with two fingers (up to MAX_SCALE) and pans the zoomed image with one.
 * The image always fits the view at scale 1. A drag that pushes past the left or right edge of
 * the image tells the page change listener, which pages of a document use to turn the page.
 */
public class TouchImageView extends ImageView {

	/** Told when a drag goes past an edge of the image. */
	public interface PageChangeScrollListener {
		void onLeftEdgeReached();

		void onRightEdgeReached();
	}

	private static final float MAX_SCALE = 4f;
	/** How far, in pixels, a drag must go past an edge to count. */
	private static final float EDGE_SLOP = 40f;

	private final Matrix matrix = new Matrix();
	private float scale = 1f;
	private float lastX;
	private float lastY;
	private float overscroll;
	private boolean moved;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;
	private PageChangeScrollListener pageChangeScrollListener;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = detector.getScaleFactor();
				// Clamps the new scale to 1..MAX_SCALE, then recomputes the factor from it so the
				// matrix grows only as far as allowed. At scale 3, a pinch factor of 2 gives
				// newScale 4 and an applied factor of 4/3.
				float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
				factor = newScale / scale;
				scale = newScale;
				moved = true;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				keepInBounds();
				return true;
			}
		});
		// Its listener does nothing itself; this detector only passes double taps on to a listener
		// given through setOnDoubleTapListener.
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener());
	}

	public void setPageChangeScrollListener(PageChangeScrollListener listener) {
		pageChangeScrollListener = listener;
	}

	public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
		gestureDetector.setOnDoubleTapListener(listener);
	}

	/** Back to scale 1, the whole image fitted to the view. */
	public void resetZoom() {
		scale = 1f;
		fitImage();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		resetZoom();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		resetZoom();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		resetZoom();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetZoom();
	}

	/** Fits the image into the view, centred, keeping its proportions. */
	private void fitImage() {
		Drawable d = getDrawable();
		// A super constructor that calls an overridden image setter does so before field
		// initialisers run, while matrix is still null.
		if (matrix == null) {
			return;
		}
		matrix.reset();
		// Until there is a drawable with a size and the view has been laid out, the matrix stays
		// the identity; onSizeChanged refits it later.
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0) {
			// The smaller ratio makes the whole image fit: a 2000 by 1000 image in a 1000 by 1000
			// view gets 0.5 and is moved down by (1000 - 500) / 2 = 250.
			float fit = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
			matrix.postScale(fit, fit);
			matrix.postTranslate((getWidth() - d.getIntrinsicWidth() * fit) / 2f, (getHeight() - d.getIntrinsicHeight() * fit) / 2f);
		}
		setImageMatrix(matrix);
	}

	private RectF getImageBounds() {
		Drawable d = getDrawable();
		RectF bounds = new RectF(0, 0, d == null ? 0 : d.getIntrinsicWidth(), d == null ? 0 : d.getIntrinsicHeight());
		matrix.mapRect(bounds);
		return bounds;
	}

	/** Keeps the image over the view: no gap at an edge unless the image is smaller than the view. */
	private void keepInBounds() {
		RectF b = getImageBounds();
		float dx = 0;
		float dy = 0;
		// An image no wider than the view is centred on that axis. A wider one only has a gap at
		// an edge closed: in a 1000-pixel view, an image spanning 50 to 2050 moves by -50.
		if (b.width() <= getWidth()) {
			dx = (getWidth() - b.width()) / 2f - b.left;
		} else if (b.left > 0) {
			dx = -b.left;
		} else if (b.right < getWidth()) {
			dx = getWidth() - b.right;
		}
		if (b.height() <= getHeight()) {
			dy = (getHeight() - b.height()) / 2f - b.top;
		} else if (b.top > 0) {
			dy = -b.top;
		} else if (b.bottom < getHeight()) {
			dy = getHeight() - b.bottom;
		}
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				overscroll = 0;
				moved = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
					float dx = event.getX() - lastX;
					float dy = event.getY() - lastY;
					moved = moved || Math.abs(dx) + Math.abs(dy) > 1f;
					RectF before = getImageBounds();
					matrix.postTranslate(dx, dy);
					// keepInBounds may take back part of the move. At scale 1 it recentres the
					// image at once, so a 30-pixel drag to the right adds all 30 to overscroll.
					// Vertical movement is never counted.
					keepInBounds();
					// What the image could not follow went past an edge.
					overscroll += dx - (getImageBounds().left - before.left);
					lastX = event.getX();
					lastY = event.getY();
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// The other of the first two pointers becomes the reference point. Without this,
				// the finger left down would jump the image by the distance between the fingers on
				// its next move.
				int keep = event.getActionIndex() == 0 ? 1 : 0;
				lastX = event.getX(keep);
				lastY = event.getY(keep);
				break;
			case MotionEvent.ACTION_UP:
				if (pageChangeScrollListener != null) {
					// Above EDGE_SLOP the finger went right, past the image's left edge; below
					// minus EDGE_SLOP it went left, past the right edge. Smaller amounts report
					// nothing.
					if (overscroll > EDGE_SLOP) {
						pageChangeScrollListener.onLeftEdgeReached();
					} else if (overscroll < -EDGE_SLOP) {
						pageChangeScrollListener.onRightEdgeReached();
					}
				}
				// A touch that did not move is a tap.
				if (!moved) {
					performClick();
				}
				break;
			default:
				break;
		}
		// Always consumes the event, so the view receives the whole gesture after ACTION_DOWN.
		return true;
	}
}
