/*
 * Binds each PropertySelectionItem to a row whose root is a CheckBox. The label comes from the
 * captions array at the item's caption index, and the tick from isSelected. Whoever handles the
 * list's item clicks changes the item and refreshes the list.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.catalistapp.mab.R;

import java.util.ArrayList;

/**
 * The properties to pick from, each a check box with the property's caption, ticked when the
 * property is selected. The list's item click toggles the selection, so the boxes take no touch.
 */
public class PropertySelectionAdapter extends ArrayAdapter<PropertySelectionItem> {

	private final int resource;

	public PropertySelectionAdapter(Context context, int resource, ArrayList<PropertySelectionItem> items) {
		super(context, resource, items);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, so the layout passed as resource must have a CheckBox
		// as its root.
		CheckBox box = (CheckBox) (convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(resource, parent, false));
		PropertySelectionItem item = getItem(position);
		// The caption index must lie within mab_property_captions_fluid, or the lookup throws.
		box.setText(getContext().getResources().getStringArray(R.array.mab_property_captions_fluid)[item.getCaptionIndex()]);
		box.setChecked(item.isSelected());
		box.setFocusable(false);
		box.setClickable(false);
		return box;
	}
}
