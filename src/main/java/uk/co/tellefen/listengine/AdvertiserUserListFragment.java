/*
 * Lists the users of the current mini app (miniAppId), filtered by ad category, under a table of
 * category buttons, with a free-text user search as a second way to fill the list.
 * restoreDisplayState builds the buttons and then loads the list. A button click stores the chosen
 * value, rebuilds every button so the highlight moves, and reloads the list. The category load and
 * the background search both replace the shared cursor field and install a new adapter over it,
 * closing the previous cursor; onDestroy closes whichever is left. Tapping a row opens an actions
 * dialog or a read-only details dialog, depending on the current user's role.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.catalistapp.mab.R;

public class AdvertiserUserListFragment extends BaseFragment implements RefreshNotifier {

    @Override
    int getLayoutId() {
        return R.layout.mab_module_advertisers;
    }

    private Cursor cursor;
    private UserAdCursorAdapter adapter;

    private TextView emptyView;
    private ListView listView;
    private Button editProfileButton;
    private ImageButton searchButton;
    private ImageButton searchAdvertisersButton;
    private EditText searchTerm;
    private TextView searchHeading;
    private LinearLayout searchLayout;
    private TableLayout categoryTable;
    private TextView landscapeIndicator; // do we have a landscape slot on page?
    /**
     * Set to true the first time loadUserList shows the post-publish hint and never cleared here.
     * It is passed to UserActionsDialog as "UMAO".
     */
    private boolean hintShown = false;

    /**
     * OptionTable.GROUP_EMPTY means no category filter: loadUserList passes null to the query for
     * it. A button click replaces it with that button's tag value.
     */
    private int selectedCategory = OptionTable.GROUP_EMPTY;
    /**
     * Option group that supplies the button labels and values. It is also sent to both dialogs as
     * "BTYP". onNumberResult changes it for request 219, and the buttons pick up the change the
     * next time they are built.
     */
    private int categoryType = OptionTable.GROUP_EMPTY;

    @Override
    public void bindViews() {
        listView = (ListView) findView(R.id.lv_ma_mod_advertisers);
        emptyView = (TextView) findView(R.id.tv_ma_mod_advertisers_empty);
        // The list shows emptyView by itself whenever the adapter has no rows.
        listView.setEmptyView(emptyView);
        editProfileButton = (Button) findView(R.id.btn_edit_profile);
        searchAdvertisersButton = (ImageButton) findView(R.id.ib_search_advertisers);
        searchButton = (ImageButton) findView(R.id.ib_mab_search);
        searchTerm = (EditText) findView(R.id.et_mab_search_term);
        searchHeading = (TextView) findView(R.id.tv_ma_mod_srch_res_heading);
        categoryTable = (TableLayout) findView(R.id.tbl_ma_mod_ad_categories);
        landscapeIndicator = (TextView) findView(R.id.tv_dummy_landscape_ind);
        searchLayout = (LinearLayout) findView(R.id.ll_search_advertisers);
    }

    @Override
    public void restoreDisplayState(Bundle savedInstanceState) {
        // Buttons are built before the list loads, and both use the current selectedCategory.
        // savedInstanceState is not read.
        buildCategoryButtons();
        loadUserList(selectedCategory);
    }

    private void buildCategoryButtons() {
        // The indicator view exists only in the landscape layout, so a non-null lookup means
        // landscape.
        boolean landscape = landscapeIndicator != null;
        // Every click calls this method again, so the old rows are removed first to avoid stacking
        // duplicate buttons.
        categoryTable.removeAllViews();
        // In portrait every button shares this one row. In landscape a new row follows each
        // button, so the buttons stack vertically and one empty row is left at the end: 3 labels
        // give 4 rows.
        TableRow tableRow = new TableRow(getActivity());
        categoryTable.addView(tableRow);
        String[] groups = OptionTable.getLabels(getActivity(), categoryType);
        int index = 0;
        LayoutInflater layoutInflater;
        Button button;
        boolean selected = false;
        for (String catLabel : groups) {
            // The selected button is drawn blue and all the others gray.
            selected = index == selectedCategory;
            // create button from XML
            layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            button = (Button) getActivity().getLayoutInflater().inflate(R.layout.mab_ad_category, null);
            button.setText(catLabel);
            if (selected) { button.setTextColor(getResources().getColor(R.color.blue)); }
            else { button.setTextColor(getResources().getColor(R.color.gray)); }

            // The tag holds the option value at this index for the current categoryType. The click
            // handler reads it back as the category to filter by.
            button.setTag(Integer.valueOf(OptionTable.getValueAt(index, categoryType)));
            button.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View view) {
                    int catType = (Integer) view.getTag();
                    // The whole table is rebuilt so that the colours follow the new selection, and
                    // then the list is reloaded with the tag value.
                    selectedCategory = catType;
                    // we need to re-draw list and change tab selection indicator
                    buildCategoryButtons();
                    loadUserList(catType);
                }
            });
            tableRow.addView(button);
            if (landscape) {
                tableRow = new TableRow(getActivity());
                categoryTable.addView(tableRow);
            }
            index++;
        }
    }

    @Override
    public void onResult(int requestCode, String result) {
        super.onResult(requestCode, result);
    }

    @Override
    public void onSearchStarted() {
    }

    @Override
    public void onSearchCleared() {

    }

    @Override
    public void bindListeners() {
        // The keyboard's search action runs the same search as the button. Returning true consumes
        // only that action; other actions go on to default handling.
        searchTerm.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
                    runSearch(searchTerm.getText().toString());
                    return true;
                }
                return false;
            }
        });

        searchAdvertisersButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // This only reveals the search panel; startSearchTask hides it again once a search
                // starts.
                searchLayout.setVisibility(View.VISIBLE);

            }
        });

        searchButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View view) {
                String term = searchTerm.getText().toString();
                runSearch(term);
            }
        });

        editProfileButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View view) {
                final MabUser user = AppContextProvider.getInstance().getCurrentUser();
                // Non-advertisers whose role allows transition 1 get a confirm dialog with request
                // id 15 and their user id. Confirming arrives in onDialogResult, which makes them
                // an advertiser and opens the profile. Other non-advertisers get a toast, and
                // advertisers go straight to their profile.
                if (!user.isAdvertiser()) {
                    if (MabUser.isAllowedTransition(user.getRole(), 1)) {
                        ConfirmDialogBase dialog = new ConfirmDialogBase(getString(R.string.mab_general_my_listing), getString(R.string.mab_make_advertiser_dlg_txt), AdvertiserUserListFragment.this, 15, user.getId(), false);
                        dialog.show(getActivity().getSupportFragmentManager(), "CONF_ADV");
                    } else {
                        DialogUtils.showLongToast(getActivity(), getResources().getString(R.string.mab_general_member_access_only_message));
                    }
                } else {
                    // set new user from current user as they are going to edit their own profile
                    openUserProfile();
                }
            }
        });

        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MabUser user = AppContextProvider.getInstance().getCurrentUser();
                boolean admin = false,
                        allAdvsReadOnly = false;
                // This works because the cursor field always backs the adapter on screen: the load
                // and search paths both set the two together.
                cursor.moveToPosition(position);
                long userId = cursor.getLong(cursor.getColumnIndex("_id"));
                // A role that allows transition 0 gets the actions dialog for any row. Other users
                // get the actions dialog only for their own row, and a read-only details dialog
                // for anyone else. In both of those cases allAdvsReadOnly is true.
                if (MabUser.isAllowedTransition(user.getRole(), 0)) {
                    admin = true;
                } else {
                    // current user is selected
                    if (userId == user.getId()) {
                        admin = true;
                    } else {
                        // ok - open advertiser dlg in read only mode
                        AdvertiserDetailsDialog details = new AdvertiserDetailsDialog();
                        Bundle args = new Bundle();
                        args.putBoolean("OK", false);
                        args.putLong("USID", userId);
                        args.putString("USNM", cursor.getString(cursor.getColumnIndex("mapp_user_name")));
                        args.putLong("MAID", miniAppId);
                        args.putBoolean("FW", true);
                        args.putBoolean("UMRO", true);
                        details.setArguments(args);
                        details.setListener(AdvertiserUserListFragment.this);
                        details.show(getActivity().getSupportFragmentManager(), "UPROF_CHG");
                    }
                    allAdvsReadOnly = true;
                }
                if (admin) {
                    // The dialog receives the all-users group, the row's id, name, role,
                    // advertiser flag, email, the hint flag, the read-only flag and the current
                    // category type.
                    UserActionsDialog dialog = new UserActionsDialog();
                    Bundle args = new Bundle();
                    args.putLong("UGID", MabActivityUserManagement.ALL_USERS_GROUP_ID);
                    args.putString("UGNM", getString(R.string.mab_all_users_group_heading));
                    args.putLong("MAID", miniAppId);
                    args.putBoolean("CNCL", false);
                    args.putLong("USID", userId);
                    args.putString("USNM", cursor.getString(cursor.getColumnIndex("mapp_user_name")));
                    args.putInt("USRL", cursor.getInt(cursor.getColumnIndex("mapp_user_role")));
                    int isAdv = cursor.getInt(cursor.getColumnIndex("mapp_user_advertiser"));
                    // Only a column value of 1 counts as an advertiser; any other value gives
                    // false.
                    args.putBoolean("USRISA", isAdv == 1);
                    args.putString("USEM", cursor.getString(cursor.getColumnIndex("mapp_user_email")));
                    args.putBoolean("UMAO", hintShown);
                    args.putBoolean("UMRO", allAdvsReadOnly);
                    args.putInt("BTYP", categoryType);
                    dialog.setArguments(args);
                    dialog.setListener(AdvertiserUserListFragment.this);
                    dialog.show(getActivity().getSupportFragmentManager(), "USER_ACT");
                }
            }
        });
    }

    /**
     * Opens the database, shows the hint when it applies, queries the users for the category, and
     * swaps in a new cursor and adapter before closing the database.
     */
    private void loadUserList(int adCategory) {
        final long adId = miniAppId;
        // The search-results heading is hidden because this is the category listing, not a search
        // result.
        searchHeading.setVisibility(View.GONE);
        // columnNames and controlIds are parallel, so the i-th column fills the i-th view. The ad
        // title column is bound twice, to both the plain and the enhanced organisation-name views.
        String[] columnNames = {"_id",
                "mapp_user_name",
                "mapp_user_email",
                "mapp_user_role",
                "mapp_user_ad_title",
                "mapp_user_ad_title"};
        int[] controlIds = {
                R.id.tv_mab_user_id,
                R.id.tv_mab_user_contact_name,
                R.id.tv_mab_user_email,
                R.id.tv_mab_user_role,
                R.id.tv_mab_adv_org_name,
                R.id.tv_mab_adv_org_name_enhanced};
        ListDatabase database = new ListDatabase(getActivity());
        AppUtils.openDatabase(database, null, null);
        String message = "";
        // The hint shows only online and when a shared database resource exists for it; once
        // shown, the flag stays set.
        if (AppUtils.isOnline() && database.getSharedDbResId(adId) != null) {
            message = getString(R.string.mab_user_mgmnt_hint_post_publish);
            hintShown = true;
        }
        // The message stays empty unless the hint condition held, so the toast appears only then.
        if (!message.equals("")) {
            DialogUtils.showLongToast(getActivity(), message);
        }
        // The old cursor is kept until the new adapter is installed, so the list never binds to a
        // closed cursor. It is closed only when the query returned a different object.
        Cursor oldCursor = cursor;
        // GROUP_EMPTY becomes null, so the first load, before any button click, asks for users
        // without a category filter.
        cursor = database.getUsersByAdCategory(adId, adCategory != OptionTable.GROUP_EMPTY ? Integer.valueOf(adCategory) : null);
        adapter = new UserAdCursorAdapter(getActivity(), R.layout.mab_advertiser_user_list_row, cursor,
                columnNames,
                controlIds, true);
        listView.setAdapter(adapter);
        if (oldCursor != null && oldCursor != cursor) { oldCursor.close(); }
        database.closeDatabase();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes whichever cursor is current, from either the load or the search path, and then
        // cancels the adapter's outstanding tasks.
        if (cursor != null) { cursor.close(); }
        if (adapter != null) { adapter.cancelTasks(); }
    }


    @Override
    public void onRefresh() {
        // While a search is running, the list adapter is null (startSearchTask clears it), so the
        // refresh is skipped. After a search has finished, a refresh reloads the category list and
        // drops the search results.
        UserAdCursorAdapter cursorAdapter = (UserAdCursorAdapter) listView.getAdapter();
        if (cursorAdapter != null) {
            cursorAdapter.notifyDataSetInvalidated();

            loadUserList(selectedCategory);
        }
    }

    @Override public void onDialogResult(String tag, int requestId, long targetId) {
        super.onDialogResult(tag, requestId, targetId);

        // Request 15 comes from the confirm dialog opened by the edit-profile button. The current
        // user is marked as an advertiser, read back by email for this mini app, and stored as the
        // current user, so openUserProfile works on the updated record.
        if (requestId == 15) {
            final MabUser user = AppContextProvider.getInstance().getCurrentUser();
            ListDatabase database = new ListDatabase(getActivity());
            AppUtils.openDatabase(database, null, null);
            database.setUserAdvertiser(user.getId(), true, user.getName());
            MabUser altEntityUser = database.findUserByEmail(user.getEmail(), miniAppId, false);
            AppContextProvider.getInstance().setCurrentUser(altEntityUser);
            database.closeDatabase();
            openUserProfile();
        }
    }

    /**
     * Opens the details dialog for the current user without the "OK" and "UMRO" flags that the
     * read-only path sets.
     */
    private void openUserProfile() {
        MabUser user = AppContextProvider.getInstance().getCurrentUser();
        AdvertiserDetailsDialog dialog = new AdvertiserDetailsDialog();
        Bundle args = new Bundle();
        args.putLong("USID", user.getId());
        args.putString("USNM", user.getName());
        args.putLong("MAID", miniAppId);
        args.putBoolean("FW", true);
        args.putInt("BTYP", categoryType);
        dialog.setArguments(args);
        dialog.setListener(AdvertiserUserListFragment.this);
        dialog.show(getActivity().getSupportFragmentManager(), "UPROF_CHG");
    }

    @Override
    public boolean shouldShowTitle() {
        return false;
    }

    private void runSearch(String searchString) {
        // An empty term is ignored. Otherwise the keyboard is hidden before the background search
        // starts.
        if (!searchString.equals("")) {
            InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(searchTerm.getWindowToken(), 0);
            startSearchTask(searchString);
        }
    }

    /**
     * Runs a user search on a background thread using a string
     * @param searchString - text to search users for
     */
    protected void startSearchTask(final String searchString) {
        // The adapter is removed first, so the list does not read from the cursor that the
        // background query is about to replace. This also makes onRefresh skip while the search
        // runs.
        listView.setAdapter(null);
        searchLayout.setVisibility(View.GONE);
        final AsyncTask runner = new AsyncTask() {

            private ListDatabase db;

            /**
             * Executes the query inside the background thread
             * @param voids - null
             * @return - indicates success of search
             */
            protected Boolean doQuery(Void... voids) {
                // Runs off the UI thread. The database is kept in a field so that applyResult can
                // close it after the new adapter is in place. The method always returns true.
                db = new ListDatabase(getActivity());
                AppUtils.openDatabase(db, null, null);
                Cursor oldCursor = cursor;
                cursor = db.searchMiniAppUsers(searchString, true);
                if (oldCursor != null && oldCursor != cursor) { oldCursor.close(); }
                return true;
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                // doInBackground and onPostExecute only forward to doQuery and applyResult,
                // converting the untyped AsyncTask arguments.
                return doQuery((Void[])objects);
            }

            @Override
            protected void onPostExecute(Object result) {
                applyResult((Boolean)result);
            }

            /**
             * Handles the results of the background search and updates the UI
             * @param resultOk - result of the search
             */
            protected void applyResult(Boolean resultOk) {
                super.onPostExecute(resultOk);
                searchLayout.setVisibility(View.GONE);
                String[] columnNames = {"_id",
                        "mapp_user_name",
                        "mapp_user_email",
                        "mapp_user_role",
                        "mapp_user_ad_title",
                        "mapp_user_ad_title"};
                int[] controlIds = {R.id.tv_mab_user_id
                        , R.id.tv_mab_user_contact_name
                        , R.id.tv_mab_user_email
                        , R.id.tv_mab_user_role
                        , R.id.tv_mab_adv_org_name
                        , R.id.tv_mab_adv_org_name_enhanced};
                // Uses the same column-to-view mapping as loadUserList, but over the search
                // cursor.
                adapter = new UserAdCursorAdapter(getActivity(), R.layout.mab_advertiser_user_list_row, cursor,
                        columnNames,
                        controlIds, true);
                listView.setAdapter(adapter);
                db.closeDatabase();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The results heading is shown before the query starts, and it stays visible until
                // loadUserList hides it.
                searchHeading.setVisibility(View.VISIBLE);
            }
        };

        // The empty argument array is passed through and never read by doQuery.
        runner.execute(new Void[0]);
    }

    @Override
    public boolean isSearchEnabled() {
        return true;
    }

    @Override
    public boolean supportsBackNavigation() {
        return false;
    }

    @Override
    public void onNumberResult(int requestCode, int index) {
        super.onNumberResult(requestCode, index);
        // Request 219 maps the picked index to a category type through ListEngineConfig. The
        // buttons are not rebuilt here.
        if (requestCode == 219) {
            categoryType = ListEngineConfig.getOptionValue(requestCode, index);
        }
    }
}
