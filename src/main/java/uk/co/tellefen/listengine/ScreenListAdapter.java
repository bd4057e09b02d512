/*
 * Shows a list of MabScreen entries using the view-holder pattern. Each row shows the screen id,
 * its type, its 1-based position, its title, a layout name found from the subtitle, and a
 * visibility checkbox. Item ids come from the screen id and are reported as stable.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.catalistapp.mab.R;

import java.util.List;

public class ScreenListAdapter extends ArrayAdapter<MabScreen> {
    private Context context;
    private int rowLayoutId;
    private int dropDownResourceId;

    /**
     * textViewResourceId goes only to the superclass; rows are filled by getView through the
     * holder.
     */
    public ScreenListAdapter(Context context, int rowLayoutId, int textViewResourceId, int dropDownResourceId, List<MabScreen> items) {
        super(context, rowLayoutId, textViewResourceId, items);
        this.context = context;
        this.rowLayoutId = rowLayoutId;
        this.dropDownResourceId = dropDownResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // UI for the view holder pattern.
        ViewHolder viewHolder = new ViewHolder();

        // Make sure we have a row
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with the parent but not attaching it gives the row correct layout params
            // without adding it twice.
            convertView = inflater.inflate(rowLayoutId, parent, false);

            // Set up the holder
            viewHolder.idView = (TextView) convertView.findViewById(R.id.tv_ma_screen_row_id);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_ma_screen_name);
            viewHolder.layoutView = (TextView) convertView.findViewById(R.id.tv_ma_layout_name);
            viewHolder.seqNumView = (TextView) convertView.findViewById(R.id.tv_screen_seq_num);
            viewHolder.displaySeqNumView = (TextView) convertView.findViewById(R.id.tv_screen_display_seq_num);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_menu_item);
            // Storing the holder in the tag lets reused rows skip the findViewById lookups.
            convertView.setTag(viewHolder);

        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();

        }

        // Retrieve the data
        MabScreen item = getItem(position);
        int layoutId;

        // Set the row
        if (item != null) {
            viewHolder.idView.setText(String.valueOf(item.getScreenId()));
            // The sequence-number view shows the screen's type value.
            viewHolder.seqNumView.setText(String.valueOf(item.getType()));
            // Positions are zero-based, so the first row shows "1:".
            viewHolder.displaySeqNumView.setText(String.valueOf(position + 1) + ":");
            viewHolder.nameView.setText(item.getTitle());
            // The subtitle is used as a layout resource name, turned into an id, then into a
            // display name.
            layoutId = DialogUtils.getResourceId(this.context, item.getSubtitle(), "layout");
            String layoutName = AppUtils.getLayoutName(context, layoutId);
            viewHolder.layoutView.setText(layoutName);
            // The checkbox mirrors isVisible each time the row is bound, so reused rows do not
            // keep an earlier state.
            viewHolder.checkBox.setChecked(item.isVisible());
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Stable ids tell the list that each screen id belongs to the same screen across data
        // changes, so the ids must be unique.
        return true;
    }

    @Override
    public long getItemId(int position) {
        // Uses the screen id rather than the list position, in line with hasStableIds.
        return getItem(position).getScreenId();
    }

    private class ViewHolder {
        TextView idView;
        TextView nameView;
        TextView layoutView;
        TextView seqNumView;
        TextView displaySeqNumView;
        CheckBox checkBox;
    }
}
