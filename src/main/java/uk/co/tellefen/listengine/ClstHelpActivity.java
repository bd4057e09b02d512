/*
 * Android screen for browsing and searching help entries held in HelpItemStore, filtered by a
 * category radio group, an optional subcategory checkbox and a free-text query. Changes to these
 * controls lead to restartSearch or startSearch, which run a fresh SearchTask. Its onPreExecute
 * opens a store and shows the progress bar, doInBackground fetches a cursor off the main thread,
 * and onPostExecute binds that cursor to the result list through HelpCursorAdapter. Tapping a row
 * loads that entry's notes into the detail pane. The task and the activity share queryFilter,
 * subcategory, resultCursor and whichever radio button is checked.
 */
package uk.co.tellefen.listengine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.catalistapp.mab.R;

import java.util.Locale;

public class ClstHelpActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {
    /**
     * Each AsyncTask callback only forwards to a named method. The db store is opened on the main
     * thread in onPreExecute and closed either in showResults or in onCancelled.
     */
    public class SearchTask extends AsyncTask<Void, Integer, Void> {
        HelpItemStore db;

        protected Void doInBackground(Void... params) {
            return runSearch(params);
        }

        protected void onPostExecute(Void result) {
            showResults(result);
        }

        protected void onProgressUpdate(Integer... pr) {
            reportProgress(pr);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            db = new HelpItemStore(ClstHelpActivity.this);
            db.open();
            ClstHelpActivity.this.dividerLayout.setVisibility(View.GONE);
            ClstHelpActivity.this.searchProgressLayout.setVisibility(View.VISIBLE);
            ClstHelpActivity.this.showProgress();
            publishProgress(0);
        }

        /**
         * Runs on the background thread. Progress values are out of the maximum of 1000 set by
         * showProgress: 200 before the query and 600 after it. The query is uppercased with
         * Locale.ENGLISH so the case mapping does not depend on the device locale.
         */
        protected Void runSearch(Void... params) {
            if (!isCancelled()) {
                publishProgress(200);
                resultCursor = db.search(selectedFilterIndex(), subcategory, queryFilter.toUpperCase(Locale.ENGLISH));
                publishProgress(600);
            }
            return null;
        }

        /**
         * AsyncTask calls this instead of onCancelled only for a task that was not cancelled, so a
         * search replaced by restartSearch never overwrites the list.
         */
        protected void showResults(Void result) {
            if (!isCancelled()) {
                super.onPostExecute(result);
                // The column names must match the cursor returned by search(), and their
                // order must match the view ids in the next array.
                String[] from = new String[]{"_id", "help_title", "help_notes"};
                int[] to = new int[]{R.id.tl_row_id, R.id.tl_row_title, R.id.tl_row_notes};
                resultAdapter = new HelpCursorAdapter(ClstHelpActivity.this, R.layout.list_helpitem_search_result_row, resultCursor, from, to);
                // Progress reaches 800 once the adapter exists, then drops back to 0 after the
                // list is bound.
                publishProgress(800);
                resultList.setAdapter(resultAdapter);
                if (this.db != null)
                    this.db.close();
                resultAdapter.notifyDataSetChanged();
                ClstHelpActivity.this.searchProgressLayout.setVisibility(View.GONE);
                ClstHelpActivity.this.dividerLayout.setVisibility(View.VISIBLE);
                publishProgress(0);
                ClstHelpActivity.this.hideProgress();
                // The empty-list message is attached only once a search has finished.
                TextView emptyView = (TextView) ClstHelpActivity.this.findViewById(R.id.tv_search_empty_itemlist);
                resultList.setEmptyView(emptyView);
                // The detail pane is cleared so it does not show an entry from the previous result
                // set.
                titleView.setText("");
                infoView.setText("");
            }
        }

        /**
         * Only the first published value is used; it goes straight to the progress bar.
         */
        protected void reportProgress(Integer... pr) {
            super.onProgressUpdate(pr);
            setProgress(pr[0]);
        }

        /**
         * Runs on the main thread after cancellation and takes the place of showResults. It resets
         * the bar and closes the store that onPreExecute opened.
         */
        protected void onCancelled() {
            super.onCancelled();
            publishProgress(0);
            if (this.db != null)
                this.db.close();
        }
    }

    ;

    private boolean lightTheme;

    private ClstHelpActivity.SearchTask searchTask;
    private ProgressBar searchProgressBar;
    private LinearLayout searchProgressLayout;
    private LinearLayout dividerLayout;
    private HelpCursorAdapter resultAdapter;
    private Cursor resultCursor;
    RadioGroup filterGroup;
    RadioButton allRadio;
    RadioButton homeRadio;
    RadioButton myListsRadio;
    RadioButton configsRadio;
    RadioButton configFieldsRadio;
    RadioButton systemRadio;
    RadioButton queryRadio;

    private ScrollView helpScroll;
    private TextView titleView;
    private TextView infoView;
    private ListView resultList;
    private EditText queryEdit;
    private ImageButton runQueryButton;
    /**
     * Stays "%" unless the query radio button is checked, in which case it holds the text from
     * queryEdit.
     */
    private String queryFilter = "%";
    /**
     * Read from the CATEGORY extra; values 0 to 5 pick a radio button in selectFilter.
     */
    private int category = 0;
    /**
     * A value of -1 means no subcategory filter.
     */
    private int subcategory = -1;
    private CheckBox subcatCheck;
    private AlertDialog contextHelpDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView so the inflated views pick up its styles.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        lightTheme = sharedPref.getBoolean("LightTheme", false);
        if (lightTheme)
            setTheme(R.style.clst_light_theme);
        else
            setTheme(R.style.clst_dark_theme);

        setContentView(R.layout.activity_help);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        if (lightTheme)
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.clst_actionbar_bg_light_theme));
        else
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.clst_actionbar_bg));
        actionBar.setTitle(getResources().getString(R.string.title_activity_help));
        category = getIntent().getIntExtra("CATEGORY", 0);
        subcategory = getIntent().getIntExtra("SUBCATEGORY", -1);
        subcatCheck = (CheckBox)findViewById(R.id.cb_subcat_filter);
        subcatCheck.setOnCheckedChangeListener(this);
        resultList = (ListView)findViewById(R.id.lv_search_results);
        searchProgressLayout = (LinearLayout)findViewById(R.id.ll_search_progbar);
        dividerLayout = (LinearLayout)findViewById(R.id.ll_divider);
        filterGroup = (RadioGroup)findViewById(R.id.rg_help_filters);
        filterGroup.setOnCheckedChangeListener(this);
        homeRadio = (RadioButton)findViewById(R.id.rb_help_filter_home);
        allRadio = (RadioButton)findViewById(R.id.rb_help_filter_all);
        myListsRadio = (RadioButton)findViewById(R.id.rb_help_filter_mylists);
        configsRadio = (RadioButton)findViewById(R.id.rb_help_filter_configs);
        queryRadio = (RadioButton)findViewById(R.id.rb_help_filter_query);
        configFieldsRadio = (RadioButton)findViewById(R.id.rb_help_filter_config_flds);
        systemRadio = (RadioButton)findViewById(R.id.rb_help_filter_system);
        titleView = (TextView)findViewById(R.id.tv_display_help_title);
        infoView = (TextView)findViewById(R.id.tv_display_help_info);
        queryEdit = (EditText)findViewById(R.id.et_help_query);
        runQueryButton = (ImageButton)findViewById(R.id.btn_help_run_query);
        runQueryButton.setOnClickListener(this);
        searchProgressBar = (ProgressBar)findViewById(R.id.search_progressBar);
        helpScroll = (ScrollView)findViewById(R.id.sv_help_item);

        resultList.setOnItemClickListener(this);
        // The group listener is already registered, so if this check changes the selection it
        // starts a search itself. The calls below restart the search again, and restartSearch
        // cancels the earlier task. When a subcategory was passed, checking the box fires
        // onCheckedChanged, which reads SUBCATEGORY and restarts the search.
        selectFilter(category);
        updateSubcategoryLabel();
        if (subcategory != -1)
            subcatCheck.setChecked(true);
        else
            restartSearch();
    }

    /**
     * cancel(false) lets a running background query finish, but AsyncTask then calls onCancelled
     * instead of onPostExecute, so its results are dropped.
     */
    private void restartSearch() {
        if (searchTask != null) {
            searchTask.cancel(false);
            searchTask = null;
        }
        startSearch();
    }

    /**
     * A new task is built each time because an AsyncTask can be executed only once. Unlike
     * restartSearch, this does not cancel a task that is already running.
     */
    private void startSearch() {
        searchTask = new ClstHelpActivity.SearchTask();
        searchTask.execute();
    }

    /**
     * The maximum of 1000 is the scale behind the 200, 600 and 800 steps that SearchTask
     * publishes.
     */
    private void showProgress() {
        searchProgressBar.setVisibility(View.VISIBLE);
        searchProgressBar.setMax(1000);
    }

    private void hideProgress() {
        searchProgressBar.setVisibility(View.GONE);
    }

    private void setProgress(Integer progress) {
        searchProgressBar.setProgress(progress);
    }

    protected void onPause() {
        super.onPause();
    }

    /**
     * If another screen has marked the shared ListSession dirty, this screen closes on return.
     * Navigating up from this screen sets the flag as well.
     */
    protected void onResume() {
        super.onResume();
        ListSession session = ListSession.getInstance();
        if(session.isDirty()) {
            finish();
        }
    }

    /**
     * The row id comes from the hidden tl_row_id view and is parsed as an int, so non-numeric text
     * would throw NumberFormatException. When the notes are null or empty the detail pane is left
     * as it was.
     */
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        TextView rowIdTextView = (TextView)view.findViewById(R.id.tl_row_id);
        TextView titleTextView = (TextView)view.findViewById(R.id.tl_row_title);
        Integer helpId = Integer.parseInt(rowIdTextView.getText().toString());
        HelpItemStore wds = new HelpItemStore(ClstHelpActivity.this);
        wds.open();
        String helpNotes = wds.getNotes(helpId);
        if(helpNotes != null && !helpNotes.equals("")) {
            // Scrolls back to the top so a newly chosen entry is shown from its beginning.
            helpScroll.fullScroll(View.FOCUS_UP);
            titleView.setText(titleTextView.getText().toString());
            infoView.setText(wds.getNotes(helpId));
            // Linkify marks up the text, and LinkMovementMethod is needed for those links to
            // respond to taps.
            Linkify.addLinks(infoView,Linkify.ALL);
            infoView.setMovementMethod(LinkMovementMethod.getInstance());

        }
        wds.close();

    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Entering query mode takes the current text from the edit box; any other filter resets the
     * query to "%".
     */
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if(checkedId == R.id.rb_help_filter_query) {
            queryFilter = queryEdit.getText().toString();
        }
        else {
            queryFilter = "%";
        }
        restartSearch();
    }

    /**
     * The indices match selectFilter's cases, so CATEGORY 4 checks configFieldsRadio and this
     * returns 4. The query button and the case with no button checked both return 0, the same as
     * "all", and the text in queryFilter does the narrowing.
     */
    private int selectedFilterIndex() {
        if(allRadio.isChecked())
            return 0;
        if(homeRadio.isChecked())
            return 1;
        if(myListsRadio.isChecked())
            return 2;
        if(configsRadio.isChecked())
            return 3;
        if(configFieldsRadio.isChecked())
            return 4;
        if(systemRadio.isChecked())
            return 5;
        if(queryRadio.isChecked())
                return 0;
        return 0;
    }

    /**
     * Unchecking the subcategory box starts its own restart if it was checked. If query mode is
     * off, checking queryRadio fires onCheckedChanged, which reads the text and restarts. If it is
     * already on, setChecked would fire nothing, so the text is read and the search started here.
     */
    public void onClick(View v) {
        if(v.getId() == R.id.btn_help_run_query) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(queryEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            subcatCheck.setChecked(false);
            if(!queryRadio.isChecked())
                queryRadio.setChecked(true);
            else {
                queryFilter = queryEdit.getText().toString();
                startSearch();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The session is marked dirty before navigating up.
            ListSession.getInstance().setDirty(true);
            NavUtils.navigateUpFromSameTask(this);
            return true;
        } else if(id == R.id.menu_close) {
            finish();
        } else if(id==R.id.menu_context_help) {
            // The dialog is kept so onDestroy can dismiss it.
            contextHelpDialog = DialogUtils.showHelpDialog(5, 17, this, null, null, null, null, false, null, null, false, false);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The store's search strings are rebuilt before the subcategory name is read. The name is
     * looked up even when subcategory is -1.
     */
    private void updateSubcategoryLabel() {
        HelpItemStore wds = new HelpItemStore(this);
        wds.open();
        wds.rebuildSearchStrings();
        subcatCheck.setText(wds.getSubcategoryName(subcategory));
        wds.close();
    }

    /**
     * A filterId outside 0 to 5 leaves every radio button as it was.
     */
    private void selectFilter(int filterId) {
        switch(filterId) {
            case 0: {
                allRadio.setChecked(true);
                break;
            }
            case 4: {
                configFieldsRadio.setChecked(true);
                break;
            }
            case 3: {
                configsRadio.setChecked(true);
                break;
            }
            case 1: {
                homeRadio.setChecked(true);
                break;
            }
            case 2: {
                myListsRadio.setChecked(true);
                break;
            }
            case 5: {
                systemRadio.setChecked(true);
                break;
            }
        }
    }
    @Override
    public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
        if(checkBox.getId() == R.id.cb_subcat_filter) {
            if(isChecked) {
                // Checking the box restores the subcategory from the intent. If the intent had
                // none, this gives -1, the same as unchecked.
                subcategory = getIntent().getIntExtra("SUBCATEGORY", -1);
            }
            else {
                subcategory = -1;
            }
            restartSearch();
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.help_screen_menu, menu);
        return true;
    }

    /**
     * Dismissing the help dialog keeps its window from outliving the destroyed activity.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (contextHelpDialog!=null) {
            contextHelpDialog.dismiss();
        }
    }
}
