/*
 * Reuses TextPaint objects: obtain takes the oldest recycled paint or creates one, and recycle
 * puts a paint back.
 */
package uk.co.tellefen.listengine;

import android.text.TextPaint;

import java.util.ArrayList;

public class TextPaintPool {
    private ArrayList<TextPaint> pool = new ArrayList<>();

    public TextPaintPool() {
    }

    public TextPaint obtain() {
        return this.pool.size() > 0?this.pool.remove(0):new TextPaint(1);
    }

    /**
     * Recolors only paints currently pooled, not ones handed out.
     */
    public void setColorAll(int color) {
        for (TextPaint tp : this.pool) {
            tp.setColor(color);
        }

    }

    public void recycle(TextPaint tp) {
        this.pool.add(tp);
    }
}
