/*
 * Wraps a platform Toast whose custom view is built in code: a dark, padded horizontal row with
 * white message text. getView exposes that row so callers can add views before show. show reports
 * a RuntimeException from the platform to the listener instead of throwing it.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A toast whose view is a LinearLayout holding the message, so that callers can add to it (an
 * image, for example). A listener hears when the toast could not be shown.
 */
public class CustomToast {

    public interface ToastListener {
        void onFailed(Toast toast);
    }

    private final Toast toast;
    private final LinearLayout view;
    private ToastListener listener;

    private CustomToast(Context context, CharSequence message, int duration) {
        // Padding of 12 dp converted to pixels; for example, a density of 2.0 gives 24 px.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setBackgroundColor(0xE0303030);
        view.setPadding(padding, padding, padding, padding);
        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        view.addView(text);
        // The toast gets its content only through setView, so the message lives in the row, not in
        // the toast's own text.
        toast = new Toast(context);
        toast.setDuration(duration);
        toast.setView(view);
    }

    /**
     * duration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    public static CustomToast makeToast(Context context, CharSequence message, int duration) {
        return new CustomToast(context, message, duration);
    }

    /**
     * Replaces any earlier listener; null turns failure reporting off.
     */
    public void setListener(ToastListener listener) {
        this.listener = listener;
    }

    public View getView() {
        return view;
    }

    public void setGravity(int gravity, int xOffset, int yOffset) {
        toast.setGravity(gravity, xOffset, yOffset);
    }

    public void show() {
        try {
            toast.show();
        } catch (RuntimeException e) {
            // Without a listener the failure is swallowed silently.
            if (listener != null) {
                listener.onFailed(toast);
            }
        }
    }

    public void cancel() {
        toast.cancel();
    }
}
