/*
 * Builds a text crash report from the package name, the screen last attached, the install state
 * shared by all instances and the stack trace, then sends it for the stored account on a helper
 * thread. The constructor takes whatever default handler exists at that moment as the one to chain
 * to. attach only relabels later reports, and setState changes the value every report reads.
 */
package uk.co.tellefen.listengine;

import android.app.Activity;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The app's handler of uncaught exceptions. It sends an error report (the screen in front, the
 * install state and the stack trace) to the app's server for the signed-in account, then hands the
 * exception to the handler it replaced, so the app still stops as it would have.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {

    /**
     * Upper bound on how long the crashing thread waits for the send before it passes the
     * exception on; a send still running then is left to finish on its own.
     */
    private static final long SEND_WAIT_MILLIS = 3000;

    /** 0 installed, other values while installing or registering (for example 2 after a reset). */
    private static volatile int state = 0;

    private final Thread.UncaughtExceptionHandler previous;
    private volatile String screenName;
    private volatile String packageName;

    public CrashReporter(Activity activity, String screenName) {
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
        attach(activity, screenName);
    }

    public static void setState(int newState) {
        state = newState;
    }

    /**
     * Reports later crashes as happening on this screen.
     */
    public void attach(Activity activity, String screenName) {
        this.screenName = screenName;
        this.packageName = activity.getPackageName();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        final String report = packageName + " " + screenName + " state " + state + "\n" + trace;
        // The report goes out on its own thread, since the crash may be on the main thread.
        Thread sender = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    CatalistApi.sendErrorReport(DriveUtils.AccountStore.loadAccountName(), report);
                } catch (RuntimeException e) {
                    Log.e("CrashReporter", "report not sent", e);
                }
            }
        });
        sender.start();
        try {
            sender.join(SEND_WAIT_MILLIS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, then still goes on to the previous handler.
            Thread.currentThread().interrupt();
        }
        // With no earlier handler, nothing more happens after the report.
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
