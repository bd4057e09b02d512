/*
 * Shows the current time as text in a TextView, refreshed about once per second while the view is
 * attached to a window. Construction creates the calendar, registers a settings observer and picks
 * a 12- or 24-hour pattern. Attaching starts a tick on a Handler that reposts itself, and
 * detaching stops it. The observer re-picks the pattern whenever a system setting changes, and
 * setTimeZone swaps the calendar that the next tick reads. The observer is unregistered only in
 * release(), not on detach.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class MabDigitalClock extends TextView {

    /**
     * Each tick checks this flag. It is set on detach so that a tick already taken from the queue
     * returns instead of reposting.
     */
    private boolean detached = false;

    Calendar calendar;
    String format;
    private Runnable tickRunnable;
    private Handler handler;
    private SettingsObserver observer;

    public MabDigitalClock(
            final Context context) {

        super(context);
        initialize(context);
    }

    public MabDigitalClock(
            final Context context,
            final AttributeSet attrs) {

        super(context, attrs);
        initialize(context);
    }

    /** Unregisters the settings observer and stops the ticking. */
    protected void release(){

        // Each reference is nulled after cleanup, so a second call to release does nothing. After
        // release the view no longer reacts to setting changes.
        if (observer != null){

            getContext().getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }

        if (handler != null){

            handler.removeCallbacks(tickRunnable);
            handler = null;
        }

        if (tickRunnable != null){

            tickRunnable = null;
        }
    }

    private void initialize(
            final Context context){

        // Created only when absent. Both constructors reach here with it null, so the calendar
        // starts with the default zone and locale.
        if (calendar == null){

            calendar = Calendar.getInstance();
        }

        observer = new SettingsObserver();
        // notifyForDescendants is true, so a change to any system setting, not only the time
        // format, triggers updateFormat.
        getContext().getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true, observer);

        updateFormat();
    }

    @Override
    protected void onAttachedToWindow(){

        detached = false;

        super.onAttachedToWindow();

        // A fresh Handler is made on each attach, bound to the looper of the thread running
        // onAttachedToWindow, so ticks run on that thread.
        handler = new Handler();

        tickRunnable = new Runnable() {

            @Override
            public void run() {

                // Once detached, the tick returns without reposting, which ends the loop;
                // onDetachedFromWindow also removes the pending callback.
                if (MabDigitalClock.this.detached){

                    return;
                }

                calendar.setTimeInMillis(System.currentTimeMillis());

                setText(DateFormat.format(format, calendar));
                invalidate();

                // schedule the next tick at the start of the next second
                long now = SystemClock.uptimeMillis();
                // Example: uptimeMillis 12345 gives 12345 + (1000 - 345) = 13000. At an exact
                // boundary such as 13000 it gives 14000, a full second later.
                long next = now + (1000L - now % 1000);
                handler.postAtTime(tickRunnable, next);
            }
        };

        // The first tick runs synchronously, so the text is filled at once rather than after up to
        // a second.
        tickRunnable.run();
    }

    @Override
    protected void onDetachedFromWindow(){

        super.onDetachedFromWindow();
        // handler stays non-null here, so a later attach replaces it and release() can still clear
        // it.
        detached = true;

        if (handler != null){

            handler.removeCallbacks(tickRunnable);
        }
    }

    private class SettingsObserver extends ContentObserver {

        public SettingsObserver(){

            // The Handler binds to the looper of the thread that constructs the observer, so
            // onChange is delivered on that thread.
            super(new Handler());
        }

        @Override
        public void onChange(
                final boolean selfChange){

            updateFormat();
        }
    }

    private boolean get24HourMode(){

        return DateFormat.is24HourFormat(getContext());
    }

    private void updateFormat(){

        // The setting is read again on every call, so switching the system 24-hour setting changes
        // the text from the next tick.
        if (get24HourMode()){

            format = "k:mm";
        }

        else{

            format = "h:mm aa";
        }
    }

    public void setTimeZone(final String id){

        // TimeZone.getTimeZone falls back to GMT for an unrecognised id. The running tick reads
        // the calendar field each time, so it uses the new zone on its next run.
        calendar = Calendar.getInstance(TimeZone.getTimeZone(id), Locale.getDefault());
    }
}
