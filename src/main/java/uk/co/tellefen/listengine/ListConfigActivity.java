package uk.co.tellefen.listengine;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.catalistapp.mab.R;

import java.util.ArrayList;

import com.mobeta.android.dslv.DragSortListView;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ListConfigActivity extends BaseDriveActivity
{
    protected int toPosition, fromPosition;
    protected ListView listView;
    protected DragSortListView dragListView;
    protected boolean isDragging, isEditing;
    protected Object pendingItem;
    protected LinearLayout container;
    protected AlertDialog dialog;
    protected boolean dragEnabled;
    public int dragState;
    /** State that the list adapter keeps on its host screen. */
    public boolean needsRefresh, inputPending, awaitingInput;
    public LinearLayout mainPanel;
    /** The inputs of the fields that a new item fills. */
    protected LinearLayout fieldsPanel;
    public int savedScrollPosition, selectedItemIndex, selectedRowId, selectedItemId;
    public AlertDialog pendingSublist;

    /**
     * Both are boxed Integer values of -1.
     */
    public final static Integer NO_ID=-1, NO_POSITION=-1;

    /** An entry that is not saved yet (-2, as the item editors mark a new item). */
    public final static Integer NEW_ITEM_ID = -2;
    /** The top of the list tree: the parent id that ListDatabase gives an item with no parent. */
    public final static Integer ROOT_ID = ListConstants.NO_PARENT_ID;
    /** The pseudo lists: the to-do lists and the shared list (the top level, "all items"). */
    public final static Integer TODO_LIST_ID = ListFilterIds.ALL_TODO_LISTS_ID;
    public final static Integer SHARED_LIST_ID = ListFilterIds.ALL_ITEMS_ID;

    /** The list shown (ROWID; NO_ID for the top level), its configuration and title. */
    protected int rowId, configId;
    protected String title;
    protected ArrayList<ListItem> items = new ArrayList<ListItem>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_config_screen);
        rowId = getIntent().getIntExtra("ROWID", NO_ID);
        configId = getIntent().getIntExtra("CONFIGID", NO_ID);
        title = getIntent().getStringExtra("TITLE");
        setTitle(title);
        listView = (ListView) findViewById(R.id.lv_list_config);
        dragListView = (DragSortListView) findViewById(R.id.dslv_list_config);
        mainPanel = (LinearLayout) findViewById(R.id.ll_list_config_new_item);
        fieldsPanel = (LinearLayout) findViewById(R.id.ll_list_config_new_item_fields);
        findViewById(R.id.btn_list_config_add_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addItem(((EditText) findViewById(R.id.et_list_config_new_item)).getText().toString().trim());
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openSublist(items.get(position));
            }
        });
        loadItems();
        // A chart shortcut opens the list's chart straight away.
        if (savedInstanceState == null && getIntent().getBooleanExtra("LAUNCHGRAPH", false)) {
            startActivity(chartIntent().putExtra("LAUNCHGRAPH", true));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needsRefresh) {
            loadItems();
        }
        needsRefresh = true;
    }

    /**
     * The inputs of the list type's text and number fields that a new item fills; the first field
     * takes the item's title, as ClstImageListSelector fills it.
     */
    protected void buildFieldInputs() {
        fieldsPanel.removeAllViews();
        ListDatabase db = new ListDatabase(this);
        AppUtils.openDatabase(db, null, null);
        int titleFieldId = db.getFirstFieldId(configId);
        db.closeDatabase();
        for (ConfigField field : DialogUtils.loadConfigFields(this, configId, false)) {
            int type = field.getFieldType().intValue();
            if ((type == 1 || type == 6 || type == 13) && field.getConfigFieldId() != titleFieldId) {
                EditText input = new EditText(this);
                input.setHint(field.getCaption());
                input.setInputType(type == 6 ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        | InputType.TYPE_NUMBER_FLAG_SIGNED : InputType.TYPE_CLASS_TEXT);
                input.setTag(field);
                fieldsPanel.addView(input);
            }
        }
    }

    /** Shows the items under the list, and hands them on as the items a chart is drawn from. */
    protected void loadItems() {
        ListDatabase db = new ListDatabase(this);
        AppUtils.openDatabase(db, null, null);
        int ordering = db.getOrdering(rowId);
        db.closeDatabase();
        items = new ArrayList<ListItem>(DialogUtils.loadListItems(this, rowId, false, -1, false, -1, false, false, false,
                null, ordering, null, null, false, null, -1, -1, 1, 1));
        ListSession.getInstance().setDisplayItems(items);
        listView.setAdapter(new MabListAdapter(this, R.layout.list_mmitem_row, R.id.tl_row_id, items, false, false, false, null));
        needsRefresh = false;
    }

    /**
     * Adds an item of the given title under the list; an empty title adds nothing, and a number
     * field holding no number is refused, as the field editors refuse a constant.
     */
    protected void addItem(String itemTitle) {
        if (itemTitle.length() == 0) {
            return;
        }
        for (int i = 0; i < fieldsPanel.getChildCount(); i++) {
            EditText input = (EditText) fieldsPanel.getChildAt(i);
            String value = input.getText().toString().trim();
            if (((ConfigField) input.getTag()).getFieldType().intValue() == 6 && value.length() > 0) {
                try {
                    Double.valueOf(value);
                } catch (NumberFormatException e) {
                    DialogUtils.showConfirmDialog(getResources().getString(R.string.config_field_noconstant_error), this, true, null, false);
                    return;
                }
            }
        }
        ListDatabase db = new ListDatabase(this);
        AppUtils.openDatabase(db, null, null);
        long itemId = db.insertItem(this, itemTitle, 0, "", null, null, null, null, Integer.valueOf(rowId), "", 1);
        int titleFieldId = db.getFirstFieldId(configId);
        if (titleFieldId > 0) {
            db.insertItemField(itemId, configId, titleFieldId, itemTitle);
        }
        for (int i = 0; i < fieldsPanel.getChildCount(); i++) {
            EditText input = (EditText) fieldsPanel.getChildAt(i);
            if (input.getText().toString().trim().length() > 0) {
                db.insertItemField(itemId, configId, ((ConfigField) input.getTag()).getConfigFieldId(), input.getText().toString().trim());
            }
            input.setText("");
        }
        db.closeDatabase();
        ((EditText) findViewById(R.id.et_list_config_new_item)).setText("");
        mainPanel.setVisibility(View.GONE);
        loadItems();
    }

    /** Opens the item's sublist; an item without one first gets a configuration for it. */
    protected void openSublist(ListItem item) {
        ListDatabase db = new ListDatabase(this);
        AppUtils.openDatabase(db, null, null);
        int sublistConfig = db.getItemConfigId(item.getId());
        db.closeDatabase();
        selectedRowId = item.getId();
        if (sublistConfig > 0) {
            startActivity(new Intent(this, ListConfigActivity.class).putExtra("CONFIGID", sublistConfig)
                    .putExtra("TITLE", item.getTitle()).putExtra("ROWID", item.getId()));
        } else {
            startActivity(new Intent(this, SelectConfigForList.class).putExtra("ITEMROWID", item.getId())
                    .putExtra("NEWSUBLIST", true).putExtra("LISTTITLE", item.getTitle()));
        }
    }

    /**
     * The chart specs of the list. Its Shortcut box is not offered: SelectGraphSpecs.useNewSpecs is
     * fixed (the database version and the merge's table count follow it), and in that mode the
     * specs save their ids only, no shortcut.
     */
    private Intent chartIntent() {
        return new Intent(this, SelectGraphSpecs.class).putExtra("ITEMROWID", rowId).putExtra("LISTTITLE", title)
                .putExtra("CANEDIT", true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.list_config_screen_menu, menu);
        menu.findItem(R.id.menu_move_list).setVisible(rowId != NO_ID);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_add_item) {
            buildFieldInputs();
            mainPanel.setVisibility(View.VISIBLE);
        } else if (id == R.id.menu_new_list) {
            startActivity(new Intent(this, SelectList.class).putExtra("SELECTLISTMODE", SelectList.MODE_NEW_LOCATION));
        } else if (id == R.id.menu_move_list) {
            startActivity(new Intent(this, SelectList.class).putExtra("SELECTLISTMODE", SelectList.MODE_MOVE)
                    .putExtra("MOVEID", rowId).putExtra("MOVETITLE", title));
        } else if (id == R.id.menu_chart) {
            startActivity(chartIntent());
        } else if (id == R.id.menu_photo_list) {
            startActivity(new Intent(this, ClstImageListSelector.class));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Always returns false here, so dragging stays off unless a subclass overrides this.
     */
    public boolean isDragAllowed()
    {
        return false;
    }

    /** True while the list is already marked to be reloaded when the screen returns. */
    public boolean isRefreshPending()
    {
        return needsRefresh;
    }

}
