package uk.co.tellefen.listengine;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.catalistapp.mab.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Create a new virtual screen, either as a new, empty screen or based on an existing screen.
 */
public class NewAggregatedScreenDialog extends ConfirmDialogBase {
    /** A list of screens that can be selected */
    private List<MabScreen> screens;
    /** Adapter for displaying screen list */
    private MabScreenAdapter adapter;
    /** Progress bar shown while the screens are loaded */
    private ProgressBar progressBar;
    /** Title of the selected screen */
    private TextView selectedNameView;
    /** ID of the selected screen */
    private TextView selectedIdView;
    /** UI List of screens to display */
    private ListView screenListView;
    /** Container for the elements with the list of existing screens in it */
    private LinearLayout existingPanel;
    /** Input for the new screen title */
    private EditText titleEdit;
    /** Radio Group for screen creation mode (new or using existing) */
    private RadioGroup aggRadioGroup;

    /** Position selected in the screen list once the screens are loaded **/
    private int selectedPosition = 0;

    /** Screen creation mode - new (1) or existing (2) */
    private int aggMode = 1;

    /**
     * Holds -1 until a row is tapped, and notifyActivityStarting forces it back to -1 whenever the
     * mode is 1 (new screen).
     */
    private long selectedScreenId = -1;

    /**
     * A value above zero locks the dialog into "use existing" mode: the radio group is hidden and
     * only screens from getScreenList for this ID are loaded.
     */
    private long baseScreenId = 0;

    public NewAggregatedScreenDialog(){}

    public NewAggregatedScreenDialog(String dialogTitle, String positiveText, ConfirmListener listener, int dialogId, long itemId, boolean dismsOnTouchOutside) {
        super(dialogTitle, positiveText, listener, dialogId, itemId, dismsOnTouchOutside);
    }

    @Override
    void bindViews() {
        super.bindViews();

        selectedNameView = (TextView) getContentView().findViewById(R.id.tv_ma_selected_screen_name);
        selectedIdView = (TextView) getContentView().findViewById(R.id.tv_ma_selected_screen_id);
        existingPanel = (LinearLayout) getContentView().findViewById(R.id.ll_existing_screens_panel);
        progressBar = (ProgressBar) getContentView().findViewById(R.id.pb_populating_screen_list);
        screenListView = (ListView) getContentView().findViewById(R.id.lv_existing_screens);
        // Clicks index straight into screens, so the adapter must be built over this same list;
        // LoadScreensTask replaces the list before populateScreenList runs.
        screenListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectedNameView.setText(screens.get(i).getTitle());
                // The text of selectedIdView is what validateInput checks, so an empty view counts
                // as "no screen selected".
                selectedIdView.setText(new Long(screens.get(i).getScreenId()).toString());
                selectedScreenId = screens.get(i).getScreenId();
            }
        });

        titleEdit = (EditText) getContentView().findViewById(R.id.et_virtual_screen_title);
        aggRadioGroup = (RadioGroup) getContentView().findViewById(R.id.rg_mab_new_agg_screen);

        aggRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int radioId) {
                if (radioId == R.id.rb_mab_new_agg_screen_new) {
                    aggMode = 1;
                    existingPanel.setVisibility(View.GONE);
                } else if (radioId == R.id.rb_mab_new_agg_screen_use_exist) {
                    aggMode = 2;
                    existingPanel.setVisibility(View.VISIBLE);
                }
            }
        });

        // A base screen has been passed in, so the creation mode cannot be changed
        if (baseScreenId > 0) {
            aggRadioGroup.setVisibility(View.GONE);
        }
    }

    /**
     * @return The selected screen ID, or -1 if creating a new screen.
     */
    @Override
    public long notifyActivityStarting() {
        // The stored selection is dropped in mode 1, so a row tapped earlier and then abandoned by
        // switching back to "new" is never returned.
        if (aggMode == 1) {
            selectedScreenId = -1;
        }
        return selectedScreenId;
    }

    /**
     * @return The title of the new screen.
     */
    @Override
    public String onRefresh2() {
        return titleEdit.getText().toString();
    }

    /**
     * Extends the default validation so that the user is only allowed to continue with a title
     * and, when using an existing screen, a selected screen.
     * @param db - The database reference.
     * @return - True if the title is not empty and, if required, a screen has been selected.
     */
    @Override
    boolean validateInput(ListDatabase db) {
        String errorMsg = "";
        // The title and selection checks only run when the base validation passes, so at most one
        // error dialog is shown.
        boolean validated = super.validateInput(db);
        if (validated) {
            validated = false;
            String title = titleEdit.getText().toString();
            if (title.equals("")) {
                errorMsg = getResources().getString(R.string.mab_new_name_noname_errmsg);
            } else if ( (aggRadioGroup.getCheckedRadioButtonId() == R.id.rb_mab_new_agg_screen_use_exist)
                        && (selectedIdView.getText().toString().equals("")) ) {
                errorMsg = getResources().getString(R.string.mab_new_mag_screen_no_exist_scr_err);
            } else {
                validated = true;
            }

            if (!validated) {
                ConfirmDialogBase dlg = new ConfirmDialogBase();
                dlg.setMessage(errorMsg);
                getFragmentManager().beginTransaction().add(dlg, "ERRDLG").commit();
            }
        }
        return validated;
    }

    @Override
    void bindFields(ListDatabase db, Bundle peristentState) {
        super.bindFields(db, peristentState);

        // Checking a button fires the change listener, which sets aggMode and shows or hides the
        // existing-screens panel to match.
        if (baseScreenId <= 0) {
            aggRadioGroup.check(R.id.rb_mab_new_agg_screen_new);
        } else {
            aggRadioGroup.check(R.id.rb_mab_new_agg_screen_use_exist);
        }

        // Load the screens which can be selected.
        new LoadScreensTask().execute();

    }

    /**
     * Fill the list view with screens
     */
    private void populateScreenList() {
        FragmentActivity ctx = getActivity();
        if (ctx != null) {
            adapter = new MabScreenAdapter(ctx, R.layout.mab_screen_row, R.id.tv_ma_screen_row_id, screens);
            screenListView.setAdapter(adapter);
        } else {
            AppUtils.handleNoActivity();
        }
    }

    /**
     * Setter for the base screen ID.
     *
     * @param baseScreenId The screen ID from which to base the new list.
     */
    public void setBaseScreenId(long baseScreenId) {
        this.baseScreenId = baseScreenId;
    }

    @Override
    int getLayoutId() {
        return R.layout.mab_dialog_new_aggregated_screen;
    }

    private class LoadScreensTask extends AsyncTask<Void, Integer, Void> {
        ListDatabase db;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The list is replaced on the UI thread before the background work starts, so a click
            // arriving in between sees an empty list.
            screens = new ArrayList<MabScreen>();

            // With no activity, db stays null and loadScreens adds nothing, so the list comes up
            // empty.
            if (getActivity() != null) {
                db = new ListDatabase(getActivity());
                AppUtils.openDatabase(db, null, null);
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        protected Void loadScreens(Void... nothing) {
            // Long running task
            Cursor layoutCursor;
            String screenLayout;

            if (!isCancelled() && (db != null)) {
                // Without a base screen, list the screens which have a layout
                if (baseScreenId <= 0) {
                    // The ID is narrowed to int; IDs above Integer.MAX_VALUE would wrap.
                    layoutCursor = db.getVisibleScreens(new Integer((int) masterAccountId));

                    layoutCursor.moveToFirst();
                    while (!layoutCursor.isAfterLast()) {
                        screenLayout = layoutCursor.getString(layoutCursor.getColumnIndex("mapp_screen_layout_screen"));
                        // Rows with an empty layout are skipped, so only screens that have a
                        // layout can be chosen.
                        if (!AppUtils.isEmpty(screenLayout)) {
                            MabScreen itmScr = new MabScreen();
                            itmScr.setParentId(masterAccountId);
                            itmScr.setSubtitle(layoutCursor.getString(layoutCursor.getColumnIndex("mapp_screen_layout_screen")));
                            itmScr.setScreenId((long) layoutCursor.getInt(layoutCursor.getColumnIndex("_id")));
                            itmScr.setOrder(layoutCursor.getInt(layoutCursor.getColumnIndex("mapp_screen_seqnum")));
                            itmScr.setTitle(layoutCursor.getString(layoutCursor.getColumnIndex("mapp_screen_title")));
                            screens.add(itmScr);
                        }
                        layoutCursor.moveToNext();
                    }
                    layoutCursor.close();
                } else {
                    // This replaces the list object on the background thread; the adapter is only
                    // built afterwards in populateScreenList, so it still gets the new list.
                    screens = (List<MabScreen>) db.getScreenList(new Integer((int) baseScreenId), 0);
                }
                // The database opened in onPreExecute is closed here in both branches, but only
                // when the task was not cancelled.
                db.closeDatabase();
            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... nothing) {
            return loadScreens(nothing);
        }

        protected void applyScreens(Void result) {
            if (!isCancelled()) {
                super.onPostExecute(result);
                populateScreenList();
                screenListView.setSelection(selectedPosition);
                screenListView.setSelected(true);
                publishProgress(new Integer[] {1000});
                progressBar.setVisibility(View.GONE);

                // When exactly one screen is found, such as the base screen, it is selected by
                // invoking the click listener directly and the list is then hidden.
                if ((screens != null) && (screens.size() == 1)) {
                    ListAdapter adapter = screenListView.getAdapter();
                    if ((adapter != null) && (adapter.getView(0, null, null) != null) && (screens.get(0) != null)) {
                        // getView is called twice with a null parent; the view is only passed to
                        // the listener, which ignores it.
                        screenListView.getOnItemClickListener().onItemClick(screenListView, screenListView.getAdapter().getView(0, null, null), 0, screens.get(0).getScreenId());

                    } else {
                        DialogUtils.showShortToast(AppContextProvider.getAppContext(), "Sorry - there was a problem selecting the base screen.");
                    }
                    screenListView.setVisibility(View.GONE);
                }

            }
        }

        @Override
        protected void onPostExecute(Void result) {
            applyScreens(result);
        }

    }

}
