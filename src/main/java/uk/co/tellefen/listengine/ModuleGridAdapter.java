/*
 * A BaseAdapter over parallel arrays indexed by grid position: ids gives the count and each cell's
 * id, while headings and descriptions give its two lines of text. The selection is kept by id.
 * After a tap the grid is redrawn, only cells with that id are highlighted, and the activity is
 * told the id.
 */
package uk.co.tellefen.listengine;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The grid of modules, or module types, to choose from: a heading and a description in each
 * cell, the chosen cell highlighted. A tap chooses the cell's id (selectedId, selectedPosition)
 * and tells the activity.
 */
public class ModuleGridAdapter extends BaseAdapter {

	private final MabActivityModuleTypeSelect activity;
	/** The module ids (modules of an app) or module types of the cells. */
	int[] ids;
	String[] headings;
	String[] descriptions;
	int[] modTypes;
	/** The app whose modules are listed, when the cells are modules (moduleMode). */
	Integer selectedMod;
	int selectedId = -1;
	int selectedPosition = -1;

	public ModuleGridAdapter(MabActivityModuleTypeSelect activity, String[] headings, String[] descriptions, int[] ids,
			boolean moduleMode, int[] modTypes, Integer selectedMod) {
		this.activity = activity;
		this.headings = headings;
		this.descriptions = descriptions;
		this.ids = ids;
		this.modTypes = modTypes;
		this.selectedMod = selectedMod;
	}

	@Override
	public int getCount() {
		// headings and descriptions must be at least as long as ids, because every position below
		// this count reads all three arrays.
		return ids == null ? 0 : ids.length;
	}

	@Override
	public Object getItem(int position) {
		return headings[position];
	}

	@Override
	public long getItemId(int position) {
		return ids[position];
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Cells are recycled, so the text, background and click listener are all set again on
		// every call.
		View cell = convertView;
		if (cell == null) {
			cell = LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		((TextView) cell.findViewById(android.R.id.text1)).setText(headings[position]);
		((TextView) cell.findViewById(android.R.id.text2)).setText(descriptions[position]);
		cell.setBackgroundColor(ids[position] == selectedId ? Color.LTGRAY : Color.TRANSPARENT);
		cell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedId = ids[position];
				selectedPosition = position;
				// Redraws so that the old cell loses its highlight and the new one gains it before
				// the activity reacts.
				notifyDataSetChanged();
				activity.onDetached(selectedId);
			}
		});
		return cell;
	}
}
