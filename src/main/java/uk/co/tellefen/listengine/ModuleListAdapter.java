/*
 * Binds module entries to list rows that use two layouts. Entries whose module type is -1 use the
 * group layout, and all others use the item layout. Each inflated row keeps its TextViews in a
 * ViewHolder stored as the view's tag, so a recycled row is bound again without another lookup.
 * The showLocation and showType flags decide which captions appear. Set them before rows are
 * inflated, because showType is read only at inflation time.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.catalistapp.mab.R;

import java.util.List;

public class ModuleListAdapter extends ArrayAdapter<ListItem4> {
	private Context context;
	private int itemLayout;
	private int groupLayout;
	/**
	 * This is the same list handed to the superclass, and getItemViewType reads from it directly
	 * by position.
	 */
	private List<ListItem4> items;
	private String unsetTitle = "";
	private boolean showLocation = true;
	private boolean showType = true;
	
	private class ViewHolder {
		TextView rowId;
		TextView screenId;
		TextView title; 
		TextView type;
		TextView typeCaption;
		TextView location; 
		TextView locationCaption;
	}

	public ModuleListAdapter
		(Context context, int itemLayout, int groupLayout, int messageLayout, List<ListItem4> items) {
		super(context, itemLayout, messageLayout, items);
		this.context = context;
		this.itemLayout = itemLayout;
		this.groupLayout = groupLayout;
		this.items = items;
		Resources res = context.getResources();
		unsetTitle = res.getString(R.string.mab_general_unset_title);
	}

	/**
	 * The ListView passes back only rows that have the same view type, because getViewTypeCount
	 * returns 2. A recycled holder therefore has the type fields filled in exactly when the
	 * position uses the item layout.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();

		if(convertView == null) {
			LayoutInflater inflater = (LayoutInflater) 
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(getItemViewType(position) == 0 ? itemLayout : groupLayout, parent, false);
			holder.rowId = (TextView)convertView.findViewById(R.id.tv_ma_module_row_id);
			holder.screenId = (TextView)convertView.findViewById(R.id.tv_ma_module_screen_id);
			holder.title = (TextView)convertView.findViewById(R.id.tv_ma_module_title);
			// Only the item layout gets type views. Group rows leave holder.type and
			// holder.typeCaption null.
			if(getItemViewType(position) == 0) {
				holder.type = (TextView)convertView.findViewById(R.id.tv_ma_module_type);
				holder.typeCaption = (TextView)convertView.findViewById(R.id.tv_ma_module_type_caption);
				holder.type.setVisibility(showType ? View.VISIBLE : View.GONE);
				holder.typeCaption.setVisibility(showType ? View.VISIBLE : View.GONE);
			}
			holder.location = (TextView)convertView.findViewById(R.id.tv_ma_module_location);
			holder.locationCaption = (TextView)convertView.findViewById(R.id.tv_ma_module_location_caption);
			// A layout may leave out the location views, so each one is null-checked before use.
			if(holder.location != null) {
				holder.location.setVisibility(showLocation ? View.VISIBLE : View.GONE);
			}
			if(holder.locationCaption != null) {
				holder.locationCaption.setVisibility(showLocation ? View.VISIBLE : View.GONE);
			}
			convertView.setTag(holder);			
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		final ListItem4 item = getItem(position);
		if(item != null) {
			holder.rowId.setText(String.valueOf(item.getModuleId()));
			// A group here means a module id of 0. This test is separate from the view type, which
			// depends on module type. Location is hidden for these rows even when showLocation is
			// true.
			boolean isGroup = (item.getModuleId() == 0);
			if(showLocation) {
				if(holder.screenId != null) {
					holder.screenId.setText(String.valueOf(item.getScreenId()));
				}
				if(holder.location != null) {
					holder.location.setText((AppUtils.getLocationText(context, item.getScreenTitle(), item.getLayoutPosition())));
					if(isGroup) {
						holder.location.setVisibility(View.GONE);
						holder.locationCaption.setVisibility(View.GONE);
					} else {
						holder.location.setVisibility(View.VISIBLE);
						holder.locationCaption.setVisibility(View.VISIBLE);
					}
				}
			} else {
				if(holder.location != null) { 
					holder.location.setVisibility(View.GONE);
					holder.locationCaption.setVisibility(View.GONE);
				}
			}
			// When the caption is empty, the row shows the unset-title string loaded in the
			// constructor.
			if(!item.getCaption().equals(""))
				holder.title.setText(item.getCaption());
			else
				holder.title.setText(unsetTitle);
			// A module type of 2 shows the third entry of mab_module_names. Any negative type that
			// reaches the item layout (that is, not -1) shows "Group".
			if(getItemViewType(position) == 0) {
				holder.type.setText(item.getModuleType() >= 0 
					? context.getResources().getStringArray(R.array.mab_module_names)[item.getModuleType()] : "Group");
			}
		}
		return convertView;
	}

	/**
	 * Row ids come from module ids, which lets hasStableIds return true.
	 */
	public long getItemId(final int position) {
		return getItem(position).getModuleId();
	}

	public boolean hasStableIds() {
		return true;
	}
	
	public void setShowLocation(boolean show) {
		showLocation = show;
	}

	public void setShowType(boolean show) {
		showType = show;
	}
	
	@Override
	public int getItemViewType(int position) {
		// A module type of -1 gives view type 1 (the group layout), and any other value gives 0
		// (the item layout).
		final ListItem4 item = items.get(position);
		return item.getModuleType() == -1 ? 1 : 0;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
}
