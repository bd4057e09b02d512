/*
 * Renders FieldOption rows for a spinner using two pairs of layout and text view id. getView uses
 * the closed-spinner pair and getDropDownView the drop-down pair. Both go through bindRow, which
 * inflates or reuses a row and writes the option's caption into it.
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
 * Spinner adapter of field options: each row shows the option's caption, in one layout for the
 * spinner itself and another for its drop-down list.
 */
public class FieldSpinnerAdapter extends ArrayAdapter<FieldOption> {

	/**
	 * The same list handed to ArrayAdapter; bindRow reads it directly by position.
	 */
	private final List<FieldOption> items;
	private final int viewResource;
	private final int textViewId;
	private final int dropDownResource;
	private final int dropDownTextViewId;

	public FieldSpinnerAdapter(Context context, int resource, int textViewId, List<FieldOption> items, int dropDownResource, int dropDownTextViewId) {
		super(context, resource, textViewId, items);
		this.items = items;
		this.viewResource = resource;
		this.textViewId = textViewId;
		this.dropDownResource = dropDownResource;
		this.dropDownTextViewId = dropDownTextViewId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bindRow(position, convertView, parent, viewResource, textViewId);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return bindRow(position, convertView, parent, dropDownResource, dropDownTextViewId);
	}

	private View bindRow(int position, View convertView, ViewGroup parent, int layout, int textId) {
		View v = convertView;
		// A recycled row is reused as it is. Only a missing row is inflated, unattached, with the
		// parent supplying its layout params.
		if (v == null) {
			v = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		}
		FieldOption option = items.get(position);
		// A null entry leaves the row's text untouched. textId must name a TextView in the chosen
		// layout, or the cast fails.
		if (option != null) {
			((TextView) v.findViewById(textId)).setText(option.getCaption());
		}
		return v;
	}
}
