/*
 * Shows an analog and a digital clock and, for module type 23, a spinner of time zones whose
 * choice is saved back to the database. bindViews must run before bindListeners, because the
 * listener is attached to the spinner found there. restoreDisplayState then starts
 * TimeZoneSpinnerLoader, which builds the adapter off the main thread, looks up the item's stored
 * zone and sets selectedTimeZone before the adapter is posted and the matching entry selected. The
 * first selection callback after a load counts as setup, later ones set clockChangedByUser, and
 * onReset writes selectedTimeZone as the item title only when that flag is set.
 */
package uk.co.tellefen.listengine;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.catalistapp.mab.R;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The contents of this class are the display of the time zone clock.
 * 
 */
public class TimeZoneClockModule extends BaseModuleFragment {

    @Override
    int getLayoutId() {
        return R.layout.mab_module_time_zone_clock;
    }

    
    // Views
    private MabDigitalClock digitalClock = null;
    private MabAnalogClock analogClock = null;
    private Spinner timeZoneSpinner = null;
    // Class level variables
    private TimeZoneSpinnerLoader loaderTask = null;
    // General variables
    private Locale locale;
    // State
    private boolean clockChangedByUser = false;
    /**
     * Written by the spinner listener on the main thread and by the loader's background step.
     */
    private String selectedTimeZone = null;
    /**
     * Cleared each time a loader starts and after onReset, so the loader's own selection never
     * counts as a user change.
     */
    private boolean spinnerInitialized = false; // First selection has been seen
    
    @Override
    public void bindViews() {
        digitalClock = (MabDigitalClock)findView(
                R.id.clk_ma_ui_clock_digital);
        analogClock = (MabAnalogClock)findView(
                R.id.mabclk_ma_ui_clock_analog);
        timeZoneSpinner = (Spinner)findView(
                R.id.sp_ma_ui_timezones);
        // For module types other than 23 the spinner stays hidden, and neither a listener nor a
        // loader is set up for it.
        timeZoneSpinner.setVisibility(moduleType == 23
                ? View.VISIBLE : View.GONE);
        // Read-only modules still show the zone but can't change it.
        if (readOnly) {
        	timeZoneSpinner.setEnabled(false);
        }
    }
    
    @Override
    public void bindListeners() {
        // Attach a spinner listener to spinner
        if (moduleType == 23) {
            timeZoneSpinner
            .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0,
                        View selectedView, int position, long id) {
                    // Nothing is applied once releaseViews has cleared the clocks.
                    if (analogClock != null && digitalClock != null) {
                        // The first callback after a load comes from the loader's initial
                        // selection, so only the second and later ones mark a user change.
                        if (!spinnerInitialized) {
                            spinnerInitialized = true;
                        } else {
                            clockChangedByUser = true;
                        }
                        AppPrefs appState = AppPrefs.getInstance();
                        // The position indexes the ID list, which must line up with the name list
                        // the adapter was built from.
                        String timeZoneID = appState.getTimeZoneIds().get(position);
                        selectedTimeZone = timeZoneID;
                        analogClock.setTimeZone(timeZoneID);
                        digitalClock.setTimeZone(timeZoneID);
                    }
                }

                @Override
                public void onNothingSelected(
                        AdapterView<?> arg0) {
                }
            });
        }
    }
    
    @Override
    public void restoreDisplayState(Bundle savedInstanceState) {
        super.restoreDisplayState(savedInstanceState);
        // Only the user-changed flag is restored; the zone itself is reloaded from the database by
        // the loader.
        if (savedInstanceState != null) {
            clockChangedByUser = savedInstanceState.getBoolean("clockChangedByUser");
        }
        // Only ZONE analog clock shows the spinner.
        if (moduleType == 23) {
            // Reset before each load so the new adapter's initial selection isn't taken for a user
            // choice.
            spinnerInitialized  = false;
            loaderTask = new TimeZoneSpinnerLoader();
            // Load spinner adapter in background. Set adapter to spinner in
            // the main thread.
            loaderTask.execute();
        }
    }
    
    @Override
    public boolean initFragment() {
        if (super.initFragment()) {
            // The locale is captured once here and used later for the zone names and the default
            // zone.
            locale = Locale.getDefault();
            return true;
        }
        return false;
    }
    
    @Override
    public void onReset() {
        super.onReset();
        /*
         * Here we store changed TIMEZONE in area of database where time zone is
         * defined.
         */
        if (moduleType == 23
                && clockChangedByUser) {
            // The chosen zone ID becomes the item's title, and buildAdapter later reads the zone
            // from the item's mmi_title column. A null selection stores a fixed placeholder title.
            ListDatabase db = new ListDatabase(
                    getActivity());
            AppUtils.openDatabase(db, null, null);
            db.setListItemTitle(
                    (int) itemId,
                    selectedTimeZone == null ? "Time zone item" : selectedTimeZone);
            db.closeDatabase();
            // Both flags are cleared, so later resets write nothing until the user picks another
            // zone.
            clockChangedByUser = false;
            spinnerInitialized = false;
        }
    }
    
    @Override
    public void onResult(int elemCode, String value) {
        super.onResult(elemCode, value);
    	switch (elemCode) {
		case 52 :
			// Empty values and values starting with #00 are skipped; a non-empty value shorter
			// than three characters makes substring throw StringIndexOutOfBoundsException.
			if (!value.equals("") && !value.substring(0, 3).equals("#00")) {
                // The colour string is resolved against the mini app and the current theme
                // variant, then applied to both clocks.
                int color = AppUtils.resolveColor(
                        getActivity(),
                        miniAppId, value,
                        AppUtils.themeVariant(themeIndex));
                analogClock.setClockColor(color);
                digitalClock.setTextColor(color);
			}
			break;
		case 78 :
			// A non-empty value sets both clocks' zone directly, without changing the spinner or
			// selectedTimeZone.
			if (!value.equals("")) {
				analogClock.setTimeZone(value);
				digitalClock.setTimeZone(value);
			}
			break;
		}
    }
    
    @Override
    public void onFlagResult(int elemCode, boolean value) {
        super.onFlagResult(elemCode, value);
        switch (elemCode) {
            case 79:
                // Flag 79 sets whether the analog clock may scale up; every flag, this one
                // included, first goes to the base class.
                analogClock.setClockSizeScalesUp(value);
                break;
        }
    }
    
    @Override
    public void onDestroyCleanup() {
    	super.onDestroyCleanup();
        // And reset the states
        AppPrefs appState = AppPrefs.getInstance();
        // Resets the shared AppPrefs singleton, which also supplies the zone ID and name lists
        // used in this class.
        appState.reset();
    }
    
    @Override
    public void releaseViews() {
        super.releaseViews();
        // Dereference spinner
        if (timeZoneSpinner != null) {
            timeZoneSpinner = null;
        }
        if (loaderTask != null) {
            // Cancelling with interruption stops a load in flight, and showAdapter checks
            // isCancelled, so a cancelled task never touches the released spinner.
            loaderTask.cancel(true);
            loaderTask = null;
        }
        // Release the digital clock
        if (digitalClock != null) {
            // The digital clock is released before its reference is dropped.
            digitalClock.release();
        }
        // Dereference views
        if (timeZoneSpinner != null) {
            timeZoneSpinner = null;
        }
        if (analogClock != null) {
            analogClock = null;
        }
        if (digitalClock != null) {
            digitalClock = null;
        }
        if (locale != null) {
            locale = null;
        }
    }
    
    @Override
    public void saveState(Bundle out) {
        super.saveState(out);
        // restoreDisplayState reads this key back.
        out.putBoolean("clockChangedByUser", clockChangedByUser);
    }
    
    @Override
    public boolean isScrollable() {
        // A pending user change also makes the module report itself as scrollable.
        return super.isScrollable() || clockChangedByUser;
    }
    
    // Implement spinner loader internal class
    public class TimeZoneSpinnerLoader
    extends AsyncTask<Void, Void, ArrayAdapter<String>> {

        /**
         * This is the index passed to the original adapter when building the
         * spinner. It will be set to the module's zone.ID if found
         */
        int idxModuleZonePos = -1;

        @Override
        protected ArrayAdapter<String> doInBackground(Void... params) {
            // Runs on a worker thread and, from there, reads module fields and writes
            // selectedTimeZone and idxModuleZonePos.
            return buildAdapter(params);
        }

        @Override
        protected void onPostExecute(ArrayAdapter<String> result) {
            // Send result to be set to spinner
            showAdapter(result);
        }
        
        /**
         * Builds the adapter from the AppPrefs zone names for the captured locale and then, unless
         * cancelled, works out the position to select.
         */
        protected ArrayAdapter<String> buildAdapter(Void... params) {
            // Initialise adapter
            ArrayAdapter<String> spinAdapter = new ArrayAdapter<String>(
                    appContext,
                    android.R.layout.simple_spinner_item,
                    AppPrefs.getInstance().getTimeZoneNames(locale));
            // Load up with IDs
            // If no module data, show default. If needed.
            if (!isCancelled() && moduleType == 23) {
                // Compile module zone ID
                ListDatabase listDb = new ListDatabase(appContext);
                // The stored zone comes from the first row of the item query; with no row it stays
                // empty and the default zone is used.
                AppUtils.openDatabase(listDb, null, null);
                String aModuleZone = "";
                Cursor itemCur = listDb.queryItemWithChildCount2((int) itemId);
                if (itemCur.moveToFirst()) {
                    aModuleZone = itemCur.getString(itemCur
                            .getColumnIndex("mmi_title"));
                }
                listDb.closeDatabase();
                // Make it default time zone if needed.
                TimeZone defaultZone = Calendar.getInstance(locale)
                                        .getTimeZone();
                // The stored ID is used only if it is in the known ID list; otherwise the zone of
                // a calendar in the captured locale is used instead.
                TimeZone zoneModule = AppPrefs.getInstance().getTimeZoneIds().contains(
                        aModuleZone) ? TimeZone.getTimeZone(aModuleZone) : defaultZone;
                // The scan keeps the first index whose ID equals the chosen zone's ID: if that ID
                // sat at indexes 5 and 9, idxModuleZonePos would become 5.
                for (int idx = 0; idx < AppPrefs.getInstance().getTimeZoneIds().size(); idx++) {
                    TimeZone item = TimeZone.getTimeZone(AppPrefs.getInstance()
                            .getTimeZoneIds().get(idx));
                    if (idxModuleZonePos == -1
                            && AppPrefs.getInstance().getTimeZoneIds().get(idx).equals(
                                    zoneModule.getID())) {
                        idxModuleZonePos = idx;
                    }
                }
                selectedTimeZone = AppPrefs.getInstance().getTimeZoneIds()
                        .get(idxModuleZonePos);
            }
            return spinAdapter;
        }
        
        protected void showAdapter(ArrayAdapter<String> result) {
            // Skipped after cancellation, since releaseViews may already have cleared the spinner.
            if (!isCancelled()) {
                super.onPostExecute(result);
                // Post the adapter to the view
                result.setDropDownViewResource(R.layout.mab_simple_spinner_dropdown_item);
                timeZoneSpinner.setAdapter(result);
                // Selecting the found index triggers the listener's first callback, which
                // spinnerInitialized absorbs.
                timeZoneSpinner.setSelection(idxModuleZonePos);
            }
        }
        
    }
    
    @Override
    public boolean isCloseable() {
        // Clock is not closeable
        return false;
    }

}
