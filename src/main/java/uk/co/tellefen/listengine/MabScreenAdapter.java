/*
 * Fills list rows with a screen's id, stored order, 1-based position, title and layout name.
 * Inflated rows are reused through a view holder kept in the row tag. getItemId returns the screen
 * id, and hasStableIds declares those ids stable.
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

public class MabScreenAdapter extends ArrayAdapter<MabScreen> {
	Context context; 
	int layoutId;  

	
	public MabScreenAdapter(Context context, int layoutResourceId, int textViewResourceId, List<MabScreen> screens) {
		super(context, layoutResourceId, textViewResourceId, screens);
		this.context = context;
		this.layoutId = layoutResourceId;
	}

	@Override
	public long getItemId(int position) {
		// The screen id doubles as the adapter item id, so stable ids rely on each screen id being
		// distinct.
		return getItem(position).getScreenId();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A holder is built on every call but kept only when a row is inflated; recycled rows use
		// the holder from their tag.
		MabScreenRowHolder holder = new MabScreenRowHolder();
        
		if(row == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(layoutId, parent, false);

			holder.screenRowId = (TextView)row.findViewById(R.id.tv_ma_screen_row_id);
			holder.screenName = (TextView)row.findViewById(R.id.tv_ma_screen_name);
			holder.layoutName = (TextView)row.findViewById(R.id.tv_ma_layout_name);
			holder.seqNum = (TextView)row.findViewById(R.id.tv_screen_seq_num);
			holder.displaySeqNum = (TextView)row.findViewById(R.id.tv_screen_display_seq_num);

			row.setTag(holder);
		}
		else
		{
			holder = (MabScreenRowHolder)row.getTag();
		}
		
		MabScreen item = getItem(position);
        if (item != null) {
        	holder.screenRowId.setText(String.valueOf(item.getScreenId()));
        	holder.seqNum.setText(String.valueOf(item.getOrder()));
        	// The displayed number is 1-based: position 0 shows "1:". seqNum shows the screen's
        	// stored order instead.
        	holder.displaySeqNum.setText(String.valueOf(position+1)+":");
        	holder.screenName.setText(item.getTitle());
        	// The subtitle is looked up as a layout resource name, and the resulting id is turned
        	// into a display name.
        	int layoutResId = DialogUtils.getResourceId(context, item.getSubtitle(), "layout");
			String layoutName = AppUtils.getLayoutName(context, layoutResId);
        	holder.layoutName.setText(layoutName);
        }
			
		return row;  
	}

	private class MabScreenRowHolder
	{
		TextView screenRowId;
		TextView screenName;
		TextView layoutName;
		TextView seqNum;
		TextView displaySeqNum;
	}
}
