/*
 * Binds a list of ListEntry2 values to Android views, showing each entry's text field in a
 * TextView. The constructor keeps separate layout and TextView resource ids for the closed row and
 * for drop-down rows. getView and getDropDownView each reuse the recycled view they are given,
 * inflate their own layout when it is null, and then find the TextView by id.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class ListEntryAdapter extends ArrayAdapter<ListEntry2> {

    /**
     * The same list is passed to the superclass, and both view methods read entries by position
     * from it directly.
     */
    private List<ListEntry2> entries;
    Context context;
    int itemLayoutResId;
    int dropDownLayoutResId;
    int textViewResId;
    int dropDownTextViewResId;

    public ListEntryAdapter(Context context, int resource,
            int textViewResourceId, List<ListEntry2> items, int dropDownResourceId,
            int dropDownTextViewResourceId) {
        super(context, resource, textViewResourceId, items);
        entries = items;
        this.context = context;
        this.dropDownLayoutResId = dropDownResourceId;
        this.itemLayoutResId = resource;
        this.dropDownTextViewResId = dropDownTextViewResourceId;
        this.textViewResId = textViewResourceId;
    }

    /*
     * Populates a view in the list with the list entry name.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ListEntry2 entry  = entries.get(position);
        View row = convertView;

        if (row == null) {
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so layout params set on the layout's root are not applied
            // from a parent.
            row = vi.inflate(itemLayoutResId, null);
        }

        TextView listName = (TextView) row.findViewById(textViewResId);

        // A null entry leaves the TextView as it was, so a reused row keeps its earlier text.
        if (entry != null) {
        	listName.setText(entry.text);
        }

        return row;
    }
    
    /**
     * Works like getView but uses the drop-down layout and its TextView id.
     */
    public View getDropDownView(final int position, View convertView, ViewGroup parent) {

        final ListEntry2 entry  = entries.get(position);
        View row = convertView;

        if (row == null) {
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = vi.inflate(dropDownLayoutResId, null);
        }

        TextView listName = (TextView) row.findViewById(dropDownTextViewResId);

        if (entry != null) {
        	listName.setText(entry.text);
        }

        return row;
    }
}
