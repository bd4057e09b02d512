/*
 * Abstract fragment that shows database rows as a grid. loadGrid opens a ListDatabase, gets a
 * cursor and a list of GridItem objects from the subclass, closes both, and hands the list to a
 * GridAdapter. The adapter inflates the subclass's item layout and uses the subclass hooks
 * createViewHolder, initViewHolder and bindItem, and taps are routed to onItemSelected.
 * hasUnsavedChanges always returns false and clearFields does nothing.
 */
package uk.co.tellefen.listengine;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.catalistapp.mab.R;

import java.util.List;

public abstract class GridFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    GridView gridView;
    LinearLayout gridContainer;
    /**
     * Rebuilt by every loadGrid call.
     */
    GridAdapter<?> adapter = null;
    /**
     * The same list the adapter holds; each loadGrid replaces it.
     */
    public List<GridItem> items;

    /**
     * Empty marker type; subclasses add fields, which initViewHolder fills once per inflated view.
     */
    public abstract class GridViewHolder {}

    /**
     * Inner class holding three ids and a selection flag; the grid code itself never reads the
     * ids.
     */
    public abstract class GridItem {
        long firstId;
        long secondId;
        long thirdId;
        boolean selected = false;

        public GridItem(long pId1, long pId2, long pId3) {
            setFirstId(pId1);
            setSecondId(pId2);
            setThirdId(pId3);
        }

        public void setFirstId(long pId) {
            firstId = pId;
        }

        public void setSecondId(long pId) {
            secondId = pId;
        }

        public void setThirdId(long pId) {
            thirdId = pId;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean pVal) {
            selected = pVal;
        }
    }

    /**
     * T is generic, but getView casts each element to GridItem, so the list must hold GridItem
     * instances or getView throws ClassCastException.
     */
    public class GridAdapter<T> extends BaseAdapter {
        List<T> items = null;
        int layoutResId;
        Context context;
        LayoutInflater inflater;

        public GridAdapter(Context c, int itemLayoutResId, List<T> items) {
            layoutResId = itemLayoutResId;
            this.context = c;
            this.items = items;
            // The context must be an Activity because of this cast; loadGrid passes getActivity().
            inflater = ((Activity) c).getLayoutInflater();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public T getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so the id passed to onItemClick equals the position.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            GridViewHolder holder;

            // A new row gets a holder stored in its tag; a recycled row reuses that tag, so
            // initViewHolder runs once per view while bindItem runs on every call.
            if (view == null) {
                view = inflater.inflate(layoutResId, parent, false);
                holder = createViewHolder();
                initViewHolder(holder, view);
                view.setTag(holder);
            } else
                holder = (GridViewHolder)view.getTag();

            GridItem item = (GridItem)items.get(position);
            bindItem(item, holder);

            return view;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onItemSelected(parent, view, position, id);
    }

    @Override
    public void bindViews() {
        gridView = (GridView)findView(getGridViewId());
        gridContainer = (LinearLayout)findView(R.id.ll_gridview_container);
    }

    @Override
    public void bindListeners() {
        gridView.setOnItemClickListener(this);
    }

    abstract Cursor queryCursor(ListDatabase db);
    abstract List<GridItem> buildItems(Cursor cursor, ListDatabase db);

    @Override
    public void restoreDisplayState(Bundle savedInstanceState) {
        // The grid is reloaded from the database instead of from the bundle.
        loadGrid();
    }

    public void loadGrid() {
        ListDatabase db = new ListDatabase(getActivity());
        AppUtils.openDatabase(db, null, null);

        Cursor c = queryCursor(db);

        // buildItems must copy everything it needs out of the cursor, because the cursor and the
        // database are closed right after, before the grid draws.
        items = buildItems(c, db);

        adapter = new GridAdapter<>(getActivity(), getItemLayout(), items);
        c.close();
        db.closeDatabase();

        gridView.setAdapter(adapter);

        TextView emptyView = (TextView)findView(R.id.tv_ma_mod_grid_empty_itemlist);
        // GridView shows this text view instead of the grid whenever the adapter count is 0.
        gridView.setEmptyView(emptyView);
    }

    @Override
    public void onHostStart() {

    }

    @Override
    public void clearFields() {

    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public boolean hasUnsavedChanges() {
        return false;
    }

    abstract int getGridViewId();
    abstract int getItemLayout();
    abstract GridViewHolder createViewHolder();
    abstract void initViewHolder(GridViewHolder view, View v);
    abstract void bindItem(GridItem item, GridViewHolder vh);
    abstract void onItemSelected(AdapterView<?> parent, View view, int position, long id);
    @Override
    public boolean canClose() {
        return true;
    }
}
