package uk.co.tellefen.listengine;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.Layout;

/**
 * Supplies the drawable, layout and position for each item.
 */
public interface Renderer {

    /**
     * Each item is fetched by its position for drawable, point and layout.
     */
    int getCount();
    Drawable getDrawable(int position);
    Point getPoint(int position);
    Layout getLayout(int posn);
}
