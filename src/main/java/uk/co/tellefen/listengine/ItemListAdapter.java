/*
 * Feeds a spinner from a list of ConfigItem, showing each item's label in two layouts: getView
 * uses the main layout and text view, and getDropDownView uses the drop-down pair passed as the
 * last two constructor arguments. A passed-in view is reused and only its text is set; otherwise a
 * new one is inflated without a parent.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter that shows each item's label, both in the selected view and in the drop-down list.
 */
public class ItemListAdapter extends ArrayAdapter<ConfigItem>
{
	private List<ConfigItem> items;
	Context context;

	int dropDownLayout;
	int itemLayout;
	int dropDownTextViewId;
	int textViewId;

	/**
	 * The last two arguments are the drop-down layout and its text view id; resource and
	 * textViewResourceId serve the main view.
	 */
	public ItemListAdapter(Context context, int resource, int textViewResourceId, List<ConfigItem> objects, int mabSpFruitDropdown, int mabTvSpFruitDropdownItem)
	{
		super(context, resource, textViewResourceId, objects);

		items = objects;
		this.context = context;

		dropDownLayout = mabSpFruitDropdown;
		itemLayout = resource;
		dropDownTextViewId = mabTvSpFruitDropdownItem;
		textViewId = textViewResourceId;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent)
	{
		final ConfigItem item = items.get(position);

		if (view == null)
		{
			final LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(itemLayout, null);
		}

		final TextView spinnerText = (TextView)view.findViewById(textViewId);

		// A null item leaves a reused view showing its old text.
		if (item != null)
		{
			spinnerText.setText(item.label);
		}

		return view;
	}

	@Override
	public View getDropDownView(final int position, View view, ViewGroup parent)
	{
		final ConfigItem item = items.get(position);

		if (view == null)
		{
			final LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(dropDownLayout, null);
		}

		final TextView spinnerTV = (TextView)view.findViewById(dropDownTextViewId);

		if (item != null)
		{
			spinnerTV.setText(item.label);
		}

		return view;
	}

}
