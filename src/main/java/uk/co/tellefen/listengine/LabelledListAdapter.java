package uk.co.tellefen.listengine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.catalistapp.mab.R;

import java.util.ArrayList;

public class LabelledListAdapter extends MabListAdapter {

    /**
     * Empty until setLabels is called, so before that formatField returns the unknown text for
     * every value.
     */
    private String[] labels = new String[0]; // This will be set externally

    public LabelledListAdapter(Context context, int resource, int textViewResourceId, ArrayList<ListItem> objects,
        boolean isLocked, boolean useServiceProject, boolean editable,
        ListItemActionListener listItemActionListener) {

        super(context, resource, textViewResourceId, objects, isLocked, useServiceProject, true, editable,
            listItemActionListener);

    }

    @Override
    boolean isClickable() {
        return false;
    }

    @Override
    boolean isTodoChecked() {
        return true;
    }

    @Override
    public CharSequence getDescription(ListItem listItem) {
        // Prefers the formatted description and falls back to the plain comment when it is null.
        return listItem.getFormattedDescription() == null ? listItem.getComment() : listItem.getFormattedDescription();
    }

    @Override
    public CharSequence getRowTitle(ListItem listItem, int row) {
        CharSequence title = AppUtils.trimText(listItem.getFormattedName() == null ? listItem.getTitle() : listItem.getFormattedName());
        // Rows are numbered from one when locked; for example, row 0 titled "Milk" shows as "1:
        // Milk".
        return isLocked() ? String.valueOf((row + 1)) + ": " + title : title;
    }

    @Override
    public View inflateRow(int layoutResourceId, LayoutInflater layoutInflater, ViewGroup parent) {
        return layoutInflater.inflate(layoutResourceId, parent, false);
    }

    @Override
    boolean isDueDateShown() {
        return true;
    }

    @Override
    public int getLayoutId() {
        return super.getLayoutId();
    }

    /**
     * Supplying labels also switches on checkboxes for the rows.
     */
    public void setLabels(String[] labels) {
        this.labels = labels;
        setHasCheckboxes(true);
    }

    /**
     * With labels {"Low", "High"}: "1" gives "High", while "2" gives the unknown text. "x" fails
     * to parse and "-1" indexes out of bounds; both exceptions are caught and also give the
     * unknown text.
     */
    @Override
    CharSequence formatField(String selectionField) {
        String formattedField = selectionField;

        try {
            int position = Integer.valueOf(formattedField);

            if (position < labels.length) {
                formattedField = labels[position];
            }
            else {
                formattedField = getContext().getResources().getString(R.string.
                    mab_general_unknown);
            }
        } catch (Exception e) {
            formattedField = getContext().getResources().getString(R.string.
                mab_general_unknown);
        }

        return formattedField;
    }
}
