/*
 * Drives a stopwatch screen built on an Android Chronometer, with start/resume, pause, stop and a
 * confirmed reset. When the subclass enables checkpoints, it adds lap and checkpoint buttons that
 * append timestamped lines to an editable notes field. Elapsed time is kept as the chronometer's
 * base, an elapsedRealtime value, plus signed offsets taken at pause and stop, and resuming
 * rebuilds the base from the pause offset. The counting, paused and stopped flags record the mode
 * and decide which buttons are enabled. Mode, offsets and lap data go into a Bundle, both as
 * instance state and, on host pause, as a per-user, per-module sync record. restoreDisplayState
 * reads from whichever source is present before rebuilding the chronometer.
 */
package uk.co.tellefen.listengine;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;

import com.catalistapp.mab.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Subclasses choose between the plain and checkpoint behaviour only through hasCheckpoints.
 */
public abstract class StopwatchFragmentBase extends BaseModuleFragment {

    @Override
    int getLayoutId() {
        return R.layout.mab_module_stopwatch;
    }

    private ScrollView scrollResults;
    private Button checkButton;
    private Button lapButton;
    private Chronometer chronometer;
    private ImageButton stopButton;
    private ImageButton pauseButton;
    private ImageButton resetButton;
    private Button startButton;
    private EditText notesField;

    /**
     * Laps recorded in the current session; the number is shown in each lap line, and stop and
     * reset set it back to zero.
     */
    private int lapCount = 0;
    /**
     * Base minus now, taken at pause, so it holds the elapsed time as zero or negative
     * milliseconds; the start button reads zero as "start fresh".
     */
    private long tickOnPause = 0;
    /**
     * Same offset as tickOnPause but taken at stop; it is used to redraw the stopped time after a
     * restore.
     */
    private long tickOnStop = 0;
    /**
     * Elapsed milliseconds since the base, refreshed on each chronometer tick and read by the
     * checkpoint and lap lines.
     */
    private long tickRunning = 0;
    /**
     * Value of tickRunning at the previous lap, so a lap's length is tickRunning minus this.
     */
    private long tickLap = 0;

    /**
     * The four state methods leave at most one of these flags true, and restoreTick checks them in
     * the order paused, counting, stopped.
     */
    private boolean counting = false;
    private boolean paused = false;
    private boolean stopped = false;
    /**
     * Makes the date/time session header appear only once per session; stop and reset clear it.
     */
    private boolean sessionTextAdded = false;

    private AutoFitText stopwatchText;
    /**
     * Notes as loaded from the database; isScrollable compares the field against them to detect
     * edits.
     */
    private String savedNotes = "";
    /**
     * Gates both saving and loading of the per-user sync record.
     */
    private boolean persistEnabled = true;

    @Override
    public void bindViews() {
        scrollResults                   = (ScrollView) findView(R.id.sv_stopwatch_results);
        notesField                      = (EditText) findView(R.id.et_notes);
        checkButton                     = (Button) findView(R.id.btn_stopwatch_check);
        lapButton                       = (Button) findView(R.id.btn_stopwatch_lap);
        // Without checkpoints, the results area, notes and extra buttons are hidden but still
        // bound.
        if(!hasCheckpoints()) {
            scrollResults.setVisibility(View.GONE);
            notesField.setVisibility(View.GONE);
            checkButton.setVisibility(View.GONE);
            lapButton.setVisibility(View.GONE);
        }
        startButton                     = (Button) findView(R.id.btn_stopwatch_start);
        stopButton                      = (ImageButton)findView(R.id.ib_stopwatch_stop);
        pauseButton                     = (ImageButton)findView(R.id.ib_stopwatch_pause);
        resetButton                     = (ImageButton)findView(R.id.ib_stopwatch_reset);
        stopwatchText                   = (AutoFitText) findView(R.id.aft_mab_stopwatch);
        stopwatchText.setSingleLine(true);
        chronometer                     = (Chronometer) findView(R.id.chr_mab_stopwatch);
    }


    /**
     * Enters counting mode; the caller must set the base and start the chronometer, as the start
     * button and restoreTick do.
     */
    private void startCounting(){
        counting = true;
        paused = false;
        stopped = false;
        setControlsEnabled(true);
        setTimerActive(true);
    }

    /**
     * Stopping the chronometer freezes its text; the caller measures tickOnPause afterwards.
     */
    private void pauseCounting(){
        counting = false;
        paused = true;
        stopped = false;
        setControlsEnabled(false);
        startButton.setText(getString(R.string.mab_general_resume));
        chronometer.stop();
    }

    /**
     * Ends a session: laps are zeroed so the next session numbers from one, and the start button
     * is relabelled restart.
     */
    private void finishCounting(){
        tickLap = 0;
        lapCount = 0;
        counting = false;
        paused = false;
        stopped = true;
        setControlsEnabled(false);
        startButton.setText(getString(R.string.mab_general_restart));
        setTimerActive(false);
    }

    /**
     * Returns to idle with every flag false. It runs after clearTick, so the chronometer text
     * copied into the display comes from the fresh base.
     */
    private void resetStopwatch(){
        tickLap = 0;
        lapCount = 0;
        counting = false;
        paused = false;
        stopped = false;
        setControlsEnabled(false);
        stopwatchText.setText(chronometer.getText());
        startButton.setText(getString(R.string.mab_general_start));
        if(hasCheckpoints()) {
            setNotesText("");
            sessionTextAdded = false;
        }
        setTimerActive(false);

        // Saves a record holding a null bundle for this user and module.
        if(persistEnabled)
            AppPrefs.getInstance().getSyncState().saveRecord(new StateRecord(AppContextProvider.getInstance().getCurrentUserId(), (int) moduleId, null), true);
    }

    private void setNotesText(String text){
        notesField.setText(text);
    }

    @Override
    public void bindListeners(){
        notesField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer ch) {
                // Wall-clock elapsed time since the base, e.g. a base 12000 ms before now gives
                // 12000.
                tickRunning = SystemClock.elapsedRealtime() - chronometer.getBase();
                stopwatchText.setText(chronometer.getText());
            }
        });

        // Extra Buttons
        if(hasCheckpoints()) {
            checkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Event code 2 is a checkpoint.
                    recordEvent(2);
                }
            });

            lapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The count is raised before recording so the line shows the new lap number.
                    // tickLap moves only after, so the line measures from the previous lap, e.g.
                    // tickRunning 95000 and tickLap 60000 give 35 s.
                    lapCount++;
                    recordEvent(3);
                    tickLap = tickRunning;
                }
            });
        }

        // Stopwatch Control Buttons
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCounting();
                // A zero tickOnPause means a fresh start from now. Otherwise the base is moved
                // back by the paused time: pausing at 5000 ms stored -5000, so the base becomes
                // now - 5000 and counting resumes at five seconds.
                if(tickOnPause == 0)
                    chronometer.setBase(SystemClock.elapsedRealtime());
                else
                    chronometer.setBase(SystemClock.elapsedRealtime() + tickOnPause);
                chronometer.start();
            }
        });

        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pauseCounting stops the chronometer first, so the offset and the pause line both
                // use the frozen time.
                pauseCounting();
                // For example, with the base at 1000 and now at 6000, this stores -5000.
                tickOnPause = chronometer.getBase() - SystemClock.elapsedRealtime();
                recordEvent(1);
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset only happens after the user confirms; cancelling leaves everything
                // untouched.
                DialogUtils.showConfirmDialog(
                        getString(R.string.mab_general_are_you_sure),
                        getActivity(), false, new ConfirmDialogBase.ConfirmListener() {
                    @Override
                    public void onPositive(String inputText, int resultCode, long resultId) {
                        try {
                            // clearTick runs first, so resetStopwatch shows the zeroed chronometer
                            // text; any exception is printed and the reset stops there.
                            clearTick();
                            resetStopwatch();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onNegative(String inputText, int resultCode, long resultId) {
                    }
                }, true);

            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order matters here: the stop offset and the stop line are read from the
                // chronometer before clearTick rebases it. clearTick also zeroes tickOnPause, so
                // the next start counts from zero.
                finishCounting();
                tickOnStop = chronometer.getBase() - SystemClock.elapsedRealtime();
                recordEvent(0);
                clearTick();
                // The next event in the new session writes a fresh date/time header.
                if(hasCheckpoints())
                    sessionTextAdded = false;
            }
        });
    }

    @Override
    public void restoreDisplayState(Bundle savedInstanceState) {
        super.restoreDisplayState(savedInstanceState);

        // Instance state takes precedence over the persisted record, and both use the keys written
        // by writeState.
        if(savedInstanceState!=null) {
            paused = savedInstanceState.getBoolean("mPaused");
            counting = savedInstanceState.getBoolean("mCounting");
            stopped = savedInstanceState.getBoolean("mStopped");
            sessionTextAdded = savedInstanceState.getBoolean("mSessionTextAdded");
            tickOnPause = savedInstanceState.getLong("mTickOnPause");
            tickOnStop = savedInstanceState.getLong("mTickOnStop");
            tickRunning = savedInstanceState.getLong("mTickRunning");
            tickLap = savedInstanceState.getLong("mTickLap");
            lapCount = savedInstanceState.getInt("mLapCount");
            // restoreTick runs last because it reads the flags and offsets loaded above.
            restoreTick(savedInstanceState.getLong("base"));
        } else if(persistEnabled) {
            StateRecord record = AppPrefs.getInstance().getSyncState().loadRecord(AppContextProvider.getInstance().getCurrentUserId(), (int)moduleId);
            if(record != null) {
                paused = record.getBundle().getBoolean("mPaused");
                counting = record.getBundle().getBoolean("mCounting");
                stopped = record.getBundle().getBoolean("mStopped");
                sessionTextAdded = record.getBundle().getBoolean("mSessionTextAdded");
                tickOnPause = record.getBundle().getLong("mTickOnPause");
                tickOnStop = record.getBundle().getLong("mTickOnStop");
                tickRunning = record.getBundle().getLong("mTickRunning");
                tickLap = record.getBundle().getLong("mTickLap");
                lapCount = record.getBundle().getInt("mLapCount");
                restoreTick(record.getBundle().getLong("base"));
                if (!counting) {
                    setControlsEnabled(false);
                }
            } else {
                if(!counting) {
                    setControlsEnabled(false);
                }
            }
        } else {
            if(!counting) {
                setControlsEnabled(false);
            }
        }

        // Syncs the display with the chronometer text, which restoreTick may have changed.
        stopwatchText.setText(chronometer.getText());

        // Notes come from the database for this item, and savedNotes keeps the loaded copy for
        // isScrollable.
        if(hasCheckpoints()) {
            ListDatabase db = new ListDatabase(getActivity());
            AppUtils.openDatabase(db, null, null);
            savedNotes = db.getItemNotes((int)itemId);
            notesField.setText(savedNotes);
            db.closeDatabase();
        }
    }

    /**
     * Paused and stopped times are rebuilt from their offsets relative to now, so they show the
     * frozen value. A running session reuses the saved absolute base, so time that passed while
     * the fragment was away still counts; a base saved 10 s before restore shows ten seconds and
     * keeps ticking.
     */
    private void restoreTick(long base) {
        if (paused) {
            chronometer.setBase(SystemClock.elapsedRealtime() + tickOnPause);
            pauseCounting();
        } else if(counting) {
            try {
                chronometer.setBase(base);
                startCounting();
                chronometer.start();
            } catch(Exception ex) {
            }
        } else if(stopped) {
            chronometer.setBase(SystemClock.elapsedRealtime() + tickOnStop);
            finishCounting();
        } else {
            // No mode flag is set, so the screen is idle with only start enabled.
            setControlsEnabled(false);
        }

    }

    /**
     * Appends the current medium date and time plus a colon, once per session. A blank line goes
     * before it when the notes already hold text.
     */
    private void appendTimestamp(){
        if(!sessionTextAdded) {
            Date now = Calendar.getInstance().getTime();
            String sessionText = DateFormat.getMediumDateFormat(getActivity()).format(now) + " " +
                    DateFormat.getTimeFormat(getActivity()).format(now);
            setNotesText(notesField.getText() + (notesField.getText().toString().equals("") ? "" : (AppUtils.LINE_BREAK + AppUtils.LINE_BREAK)) + sessionText + ":");
            sessionTextAdded = true;
        }
    }

    /**
     * Event codes are 0 stop, 1 pause, 2 checkpoint and 3 lap; any other code gets an empty
     * marker. Without checkpoints nothing is written.
     */
    private void recordEvent(int eventType){
        if(hasCheckpoints()) {
            String marker = "";
            switch (eventType) {
                case 0:
                    marker = getString(R.string.mab_stopwatch_stopped_at);
                    break;
                case 1:
                    marker = getString(R.string.mab_stopwatch_paused_at);
                    break;
                case 2:
                    marker = getString(R.string.mab_stopwatch_checkpoint_at);
                    break;
                case 3:
                    marker = getString(R.string.mab_stopwatch_lap_at);
                    break;
            }

            // The header goes in first so the event line sits under it.
            appendTimestamp();

            // A line break is added only after existing text; once the header is written, the
            // field is never empty here.
            String notes = notesField.getText() + (notesField.getText().toString().equals("") ? "" : AppUtils.LINE_BREAK);
            switch (eventType) {
                case 0:
                case 1:
                    // Stop and pause use the chronometer's own text. A checkpoint uses whole
                    // seconds of tickRunning by integer division, e.g. 65400 ms becomes 65; a lap
                    // uses whole seconds since the previous lap.
                    setNotesText(notes + marker + " " + chronometer.getText() + " " + getString(R.string.mab_general_seconds));
                    break;
                case 2:
                    setNotesText(notes + marker + " " + AppUtils.formatElapsed(tickRunning / 1000) + " " + getString(R.string.mab_general_seconds));
                    break;
                case 3:
                    setNotesText(notes + marker + " " + lapCount + ": " + AppUtils.formatElapsed((tickRunning - tickLap) / 1000) + " " + getString(R.string.mab_general_seconds));
                    break;
            }

            // Scrolls the results down so the newest line is visible.
            scrollResults.smoothScrollTo(0, notesField.getBottom());
        }
    }

    /**
     * Zeroes the pause offset and rebases to now so the chronometer reads zero, then stops it.
     */
    private void clearTick() {
        tickOnPause = 0;
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.stop();
    }

    @Override
    public void onResult(int resultCode, String data) {
        super.onResult(resultCode, data);

        // Result code 2 passes the returned text to applyTextValue for the display view, with this
        // screen and tab.
        if(resultCode == 2) {
            AppUtils.applyTextValue(stopwatchText, screenId, data, tabPosition);
        }
    }

    @Override
    public void onHostPause() {
        super.onHostPause();
        // The same state written for instance saving is stored as the sync record, so a later
        // restore without a bundle can resume it.
        if(persistEnabled) {
            Bundle persistedBundle = new Bundle();
            writeState(persistedBundle);
            AppPrefs.getInstance().getSyncState().saveRecord(new StateRecord(AppContextProvider.getInstance().getCurrentUserId(), (int)moduleId, persistedBundle), false);
        }
    }

    @Override
    public void saveState(Bundle savedInstanceState) {
        super.saveState(savedInstanceState);
        writeState(savedInstanceState);
    }

    /**
     * Shared by instance-state saving and the persisted record; its keys must match those read in
     * restoreDisplayState. The base is the absolute value restoreTick uses for a running session.
     */
    private void writeState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean("mCounting", counting);
        savedInstanceState.putBoolean("mPaused", paused);
        savedInstanceState.putBoolean("mStopped", stopped);
        savedInstanceState.putBoolean("mSessionTextAdded", sessionTextAdded);
        savedInstanceState.putLong("mTickRunning", tickRunning);
        savedInstanceState.putLong("mTickOnPause", tickOnPause);
        savedInstanceState.putLong("mTickOnStop", tickOnStop);
        savedInstanceState.putLong("mTickLap", tickLap);
        savedInstanceState.putInt("mLapCount", lapCount);
        try {
            savedInstanceState.putLong("base", chronometer.getBase());
        } catch(Exception ignored) {
        }
    }

    /**
     * Start is always the inverse of the other controls: enabled while idle, paused or stopped,
     * and disabled while counting.
     */
    private void setControlsEnabled(boolean enabled){
        pauseButton.setEnabled(enabled);
        stopButton.setEnabled(enabled);
        startButton.setEnabled(!enabled);
        if(hasCheckpoints()) {
            lapButton.setEnabled(enabled);
            checkButton.setEnabled(enabled);
        }
    }

    @Override
    public void onReset() {
        super.onReset();
        if(hasCheckpoints()) {
            ListDatabase db = new ListDatabase(getActivity());
            AppUtils.openDatabase(db, null, null);
            // Writes the current notes text back to the item in the database.
            db.updateListItemNotes((int) itemId, notesField.getText().toString());
            db.closeDatabase();
        }
    }

    @Override
    public boolean isScrollable() {
        // True only for the checkpoint variant, and only when the notes differ from the copy
        // loaded from the database.
        return hasCheckpoints() && !savedNotes.equals(notesField.getText().toString());
    }

    @Override
    public boolean canShare() {
        return false;
    }

    /**
     * Decides whether the checkpoint views are shown and whether events write to the notes.
     */
    abstract boolean hasCheckpoints();
}
