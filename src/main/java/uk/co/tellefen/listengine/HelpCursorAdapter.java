/*
 * Fills help list rows from a cursor with id, title, notes and a category/subcategory label whose
 * names are looked up through a HelpItemStore. getView does the binding itself, moving the shared
 * cursor to the row's position. Each inflated row keeps a holder of its four text views in its
 * tag, so recycled rows skip the view lookups. The context must be an Activity, because rows are
 * inflated through its layout inflater.
 */
package uk.co.tellefen.listengine;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.catalistapp.mab.R;

public class HelpCursorAdapter extends SimpleCursorAdapter {
    Context context;
    int layoutResId;
    HelpItemStore helper;

    public HelpCursorAdapter(Context context, int layoutResId, Cursor c, String[] from, int[] to) {
        super(context, layoutResId, c, from, to);
        this.context = context;
        this.layoutResId = layoutResId;
    }

    private class HelpViewHolder {
        TextView titleView;
        TextView idView;
        TextView notesView;
        TextView categoryView;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        HelpViewHolder holder = null;
        // A store is opened for every row drawn and closed before getView returns, so none is held
        // between calls.
        helper = new HelpItemStore(context);
        helper.open();
        holder = new HelpViewHolder();
        if (view == null) {
            view = ((Activity)context).getLayoutInflater().inflate(layoutResId, null);
            holder.titleView = (TextView)view.findViewById(R.id.tl_row_title);
            holder.idView = (TextView)view.findViewById(R.id.tl_row_id);
            holder.notesView = (TextView)view.findViewById(R.id.tl_row_notes);
            holder.categoryView = (TextView)view.findViewById(R.id.tl_row_category);
            view.setTag(holder);

        }
        else
            holder = (HelpViewHolder)view.getTag();

        Cursor currentItem = getCursor();
        // The adapter's cursor is shared, so its position must be set before each row is read.
        currentItem.moveToPosition(position);

        int id = (currentItem.getInt(currentItem.getColumnIndex("_id")));
        holder.idView.setText(String.valueOf(id));

        holder.titleView.setText(currentItem.getString(currentItem.getColumnIndex("help_title")));
        // Shown as the category name, a slash, then the subcategory name, both looked up from the
        // ids in the row.
        holder.categoryView
                .setText(helper.getCategoryName(currentItem.getInt(currentItem
                        .getColumnIndex("help_category")))
                        + "/"
                        + helper.getSubcategoryName(currentItem.getInt(currentItem
                                .getColumnIndex("help_subcategory"))));
        holder.notesView.setText(currentItem.getString(currentItem
                .getColumnIndex("help_notes")));
        helper.close();
        return view;
    }
}
