/*
 * Adapts a list of ListItem objects to an Android list or spinner, showing only each item's title
 * in one TextView. The closed view and the drop-down rows each have their own layout and TextView
 * id. indexOfId maps an item id back to a position.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class ListItemAdapter extends ArrayAdapter<ListItem> {
	private List<ListItem> items;
	
	Context context;
	int viewResource;
	int dropDownResource;
	int textViewId;
	int dropDownTextViewId;

	public ListItemAdapter(Context ctx, int resource, int textViewId, List<ListItem> items, int dropDownResource, int dropDownTextViewId) {
		super(ctx, resource, textViewId, items);

		this.items = items;
		this.context = ctx;
		this.viewResource = resource;
		this.dropDownResource = dropDownResource;
		this.dropDownTextViewId = dropDownTextViewId;
		this.textViewId = textViewId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ListItem i = items.get(position);

		// A recycled convertView is reused as it is; otherwise the layout is inflated without a
		// parent, so its root layout parameters are not applied.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(viewResource, null);
		}

		TextView textView = (TextView) v.findViewById(textViewId);

		// A null item leaves whatever text a recycled view already showed.
		if (i != null) {
			textView.setText(i.getTitle());
		}

		return v;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		ListItem i = items.get(position);
		View v = convertView;
		
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(dropDownResource, null);
		}

		TextView textView = (TextView) v.findViewById(dropDownTextViewId);
		if (i != null) {
			textView.setText(i.getTitle());
		}
		
		return v;
	}

	/**
	 * The position of the item with the given id; 0, the first item, when no item has it.
	 */
	public int indexOfId(int id) {
		// Returns the first match; null entries are skipped.
		for (int position = 0; position < items.size(); position++) {
			if (items.get(position) != null && items.get(position).getId() == id)
				return position;
		}
		return 0;
	}
}
