/*
 * Adapts a list of ListItem objects for a spinner-style view, with separate layouts for the closed
 * row and the drop-down rows. Both views show the item's title; when the title is empty they fall
 * back to the comment, then to a generic unset-title string. Drop-down rows also show the item's
 * numeric id.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.catalistapp.mab.R;

import java.util.List;

public class ItemListAdapter2 extends ArrayAdapter {
    /**
     * Same list that is passed to the superclass; getCount and getItem read it directly.
     */
    private List<ListItem> items;
    Context context;
    int itemLayoutId;
    int titleViewId;
    int dropDownTitleViewId;
    int dropDownLayoutId;
    /**
     * Any positive value turns truncation on, and titles are then cut with a fixed length of 30.
     */
    int titleMaxLength = 0;

    @Override
    public Object getItem(int location) {
        // Returns the ListItem from this adapter's own list at that index.
        return getItemAt(location);
    }

    public ItemListAdapter2(Context context, int itemLayoutId, int titleViewId, List<ListItem> items, int dropDownLayoutId, int dropDownTitleViewId, int maxLength) {
        super(context, itemLayoutId, titleViewId, items);
        this.items = items;
        this.context = context;
        this.itemLayoutId = itemLayoutId;
        this.titleViewId = titleViewId;
        this.dropDownTitleViewId = dropDownTitleViewId;
        this.dropDownLayoutId = dropDownLayoutId;
        this.titleMaxLength = maxLength;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView title;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent; an existing convertView is reused as it is.
            convertView = inflater.inflate(itemLayoutId, null);
        }
        ListItem item = items.get(position);
        // A null item leaves the row unchanged, so a reused row keeps the text it had before.
        if (item != null) {
            title = (TextView) convertView.findViewById(titleViewId);
            String titleText = item.getTitle();
            if (titleMaxLength > 0) titleText = AppUtils.truncate(titleText, 30);
            // For example, title "" with comment "Notes" shows "Notes"; when both are empty and a
            // context exists, the generic unset-title string is shown.
            if (titleText.equals("")) {
                // Fall back to subtitle
                titleText = item.getComment();
                // Fallback to generic message
                if (titleText.equals("") && context != null)
                    titleText = context.getString(R.string.mab_general_unset_title);
            }
            title.setText(titleText);
        }
        return convertView;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public ListItem getItemAt(int location) {
        return items.get(location);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Make sure we have a row
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(dropDownLayoutId, null);

        }

        TextView title;
        TextView id;

        // Retrieve the data objects
        ListItem item;
        item = items.get(position);

        // Set the row
        if (item != null) {
            title = (TextView) convertView.findViewById(dropDownTitleViewId);
            String titleText = items.get(position).getTitle();
            if (titleMaxLength > 0) titleText = AppUtils.truncate(titleText, 30);
            if (titleText.equals("")) {
                // Fall back to subtitle
                titleText = items.get(position).getComment();
                // Fallback to generic message
                if (titleText.equals("") && context != null)
                    titleText = context.getString(R.string.mab_general_unset_title);
            }
            title.setText(titleText);
            // The drop-down layout must contain tv_list_row_id, which shows the item's numeric id.
            id = (TextView) convertView.findViewById(R.id.tv_list_row_id);
            id.setText(String.valueOf(items.get(position).getId()));

        }

        return convertView;
    }

}
