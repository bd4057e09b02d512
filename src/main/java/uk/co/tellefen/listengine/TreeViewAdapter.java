/*
 * Shows TreeItem rows in a list, indenting and styling each row by depth, and can show a checkbox
 * per row whose state is kept in arrays indexed by position. The constructor reads five theme
 * colour attributes from the hosting Activity. It also builds section titles from items at depth 0
 * or less, which getSections and getPositionForSection serve for fast scrolling. getView reuses
 * rows through a RowHolder tag. It highlights the row whose id matches the selected id held by a
 * ListConfigActivity or SelectList context. The context must be an Activity, because the
 * constructor casts it.
 */
package uk.co.tellefen.listengine;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.catalistapp.mab.R;

import java.util.ArrayList;
import java.util.List;

public class TreeViewAdapter extends ArrayAdapter<TreeItem> implements SectionIndexer {
	
	private ArrayList<TreeItem> items;
	
	LayoutInflater inflater;
	Context appContext;
    private int topLevelTextColor, parentTitleTextColor, itemTitleTextColor, selectedColor, fieldTextColor;
    private List<String> sectionTitles = new ArrayList<String>();
	/**
	 * Section keys are the first 10 characters of a title, upper-cased and right-padded with
	 * spaces to exactly 10.
	 */
	private final int maxSectionLength = 10;
	Context context;
	boolean showCheckboxes;
	/**
	 * Both arrays are sized once from the item count at construction and indexed by list position.
	 * checkedIds holds the checked item's id at that position, or 0.
	 */
	boolean[] checkedStates;
	int[] checkedIds;

	public TreeViewAdapter(Context context, int textViewResourceId, ArrayList<TreeItem> items, boolean showCheckboxes) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.context = context;
		this.showCheckboxes = showCheckboxes;
		// Used for the child-count caption and for text appearances, while the Activity context
		// supplies colours.
		appContext = AppContextProvider.getInstance().getApplicationContext();
		inflater = ((Activity)this.context).getLayoutInflater();
		
		//theme property values held locally
	    int[] attrs = new int[] {
	    		R.attr.Clst_top_level_item_text_color,
	    		R.attr.Clst_parent_item_title_text_color,
	    		R.attr.Clst_item_title_text_color,
	    		R.attr.Clst_treeview_selected_color,
	    		R.attr.Clst_field_text_color
	        };
	    // Stores resource ids rather than colour values; each is resolved with getColor when a row
	    // is bound.
	    TypedArray ta = ((Activity)this.context).obtainStyledAttributes(attrs);
	    topLevelTextColor = ta.getResourceId(0, 0);
	    parentTitleTextColor = ta.getResourceId(1, 0);
	    itemTitleTextColor = ta.getResourceId(2, 0);
	    selectedColor = ta.getResourceId(3, 0);
	    fieldTextColor = ta.getResourceId(4, 0);
		
		
		// Example: a depth-0 title "Groceries list" gives the key "GROCERIES ", and "Tea" gives
		// "TEA" plus seven spaces. Titles whose first ten characters match share one section.
		for (TreeItem item : items) {
			if (item.getDepth() <= 0) {
				int upperBound = Math.min(maxSectionLength, item.getTitle().length());
				String section = (padRight(item.getTitle().toUpperCase().substring(0, upperBound), maxSectionLength));
				if (!sectionTitles.contains(section))
					sectionTitles.add(section);
			}
		}
		checkedStates = new boolean[items.size()];
		checkedIds = new int[items.size()];
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = null;
		// The fresh holder is used only when a row is inflated; a recycled row brings its own
		// holder through the tag.
		RowHolder holder = new RowHolder();
		if (convertView == null) {
			row = this.inflater.inflate(R.layout.treeview_row, null);
			holder.titleView = (TextView) row.findViewById(R.id.treeview_row_title);
			holder.idView = (TextView) row.findViewById(R.id.treeview_rowid);
			holder.depthView = (TextView) row.findViewById(R.id.treeview_row_depth);
			holder.parentIdView = (TextView) row.findViewById(R.id.treeview_parent_rowid);
			holder.numChildrenView = (TextView) row.findViewById(R.id.treeview_numchildren);
			holder.numChildrenDisplay = (TextView) row.findViewById(R.id.treeview_numchildren_display);  
			holder.configIdView = (TextView) row.findViewById(R.id.treeview_item_config_id);
			holder.checkBox = (CheckBox) row.findViewById(R.id.treeview_row_cbox);
			// The listener is attached only when the row is first inflated, so it cannot rely on
			// the position it was created for.
			if (showCheckboxes) {
				holder.checkBox.setOnClickListener( new View.OnClickListener() {

					public void onClick(View v) {
					    // The item index is found by matching the id shown in the row's id view,
					    // because a recycled row may now show a different item. The checkbox's
					    // parent must be a LinearLayout that contains that id view.
					    View target = ((LinearLayout) v.getParent());
					    TextView t = (TextView) target.findViewById(R.id.treeview_rowid);
					    int index = 0;
					    for (TreeItem i:items) {
					    	if (i.getId() == Integer.parseInt(t.getText().toString())) {
					    		break; 
					    	}
					    	index++;
					    }
					    CheckBox cb = (CheckBox)v;
						if(cb.isChecked()) {
							checkedStates[index] = true;  
							checkedIds[index] = Integer.parseInt(t.getText().toString());
						} else {
							checkedStates[index] = false;
							checkedIds[index] = 0;
						}
					}
				});  
			}
			row.setTag(holder);
		} else {
		    row = convertView;
			holder = (RowHolder) row.getTag();
		}
		TreeItem o = items.get(position);
		if (o != null) {
			
			if (showCheckboxes) {
				holder.checkBox.setVisibility(View.VISIBLE);
			} else {
				holder.checkBox.setVisibility(View.GONE);
			}
			// Resetting from the array is needed because a recycled row would otherwise keep the
			// previous item's tick.
			holder.checkBox.setChecked(checkedStates[position]);
			
			//Check and (re)set background colour for Mab
			if (context.getClass().equals(ListConfigActivity.class)) {
				if (((ListConfigActivity) context).selectedItemId == o.getId()) {
					row.setBackgroundColor(
						context.getResources().getColor(selectedColor));
				} else {
					row.setBackgroundColor(Color.TRANSPARENT);
				}
			}

			if (context.getClass().equals(SelectList.class)) {
				if (((SelectList) context).selectedListId == o.getId()) {
					row.setBackgroundColor(
						context.getResources().getColor(selectedColor));
				} else {
					row.setBackgroundColor(Color.TRANSPARENT);
				}
			} 
			

			holder.configIdView.setText(String.valueOf(o.getConfigId()));
			holder.titleView.setText(o.getTitle());
			holder.idView.setText(String.valueOf(o.getId()));
			holder.parentIdView.setText(String.valueOf(o.getParentId()));
			holder.numChildrenView.setText(String.valueOf(o.getNumChildren()));
			
			//display number of children
			//if top level, do not show children
			if (o.getId() == ListConfigActivity.ROOT_ID) {
				holder.numChildrenDisplay.setVisibility(View.GONE);
			} else if (o.getOverrideCount() == -1) {
				holder.numChildrenDisplay.setVisibility(View.GONE);
			} else {
				holder.numChildrenDisplay.setVisibility(View.VISIBLE);
				holder.numChildrenDisplay.setText(String.valueOf(o.getNumChildren()) + " " + appContext.getResources().getString(R.string.list_numchildren_caption));
				holder.numChildrenDisplay.setTextColor(
						context.getResources().getColor(fieldTextColor));
			}
			holder.depthView.setText(String.valueOf(o.getDepth()));
			
			// Row indentation/padding
			int padding = 12;
			// The indent grows by 12 per level: depth 2 gives 36 px of left padding, and depth -1
			// gives 0.
			row.setPadding(padding+(12*o.getDepth()), 0, 0, 0);
			
			// The title size shrinks with depth from -1 to 2, and every deeper level shares the
			// smallest style.
			switch (o.getDepth()) {
			case -1:
				holder.titleView.setTextAppearance(appContext, R.style.MMTextLargeSize);
				break;
			case 0:
				holder.titleView.setTextAppearance(appContext, R.style.MMTextNormalSize);
				break;
			case 1:
				holder.titleView.setTextAppearance(appContext, R.style.MMTextMediumSize);
				break;
			case 2:
				holder.titleView.setTextAppearance(appContext, R.style.MMTextSmallSize);
				break;
			default:
			holder.titleView.setTextAppearance(appContext, R.style.MMTextVerySmallSize);
				break;
			}
			
			//colour setting
			bindDepthColor(o, holder, row);
		}
		return row;
	}

	private class RowHolder {
        TextView titleView;			//short title (part of TreeItem)
        TextView idView;			//_id of item (part of TreeItem)
        TextView depthView;			//depth text view
        TextView parentIdView;      //parent id
        TextView numChildrenView;   //number of children
        TextView numChildrenDisplay; //display string for children
        TextView configIdView;
        CheckBox checkBox;
    }

	private void bindDepthColor(TreeItem item, RowHolder holder, View view) {
		int color = depthTextColor(view.getContext(), item.getDepth());
		holder.titleView.setTextColor(color);
	}
	
	/**
	 * Depth -1 takes the top-level colour, depth 0 the parent colour, and every other depth the
	 * item colour.
	 */
	public int depthTextColor(Context context, int depth) {
		if (depth == -1) {
			return context.getResources().getColor(topLevelTextColor);
		}
		else if (depth == 0) { 
			return context.getResources().getColor(parentTitleTextColor);
		}
		else {
			return context.getResources().getColor(itemTitleTextColor);
		}
	}

	@Override
	public int getPositionForSection(int section) {
		//return the first matching position
		for (int i=0; i < this.getCount(); i++) {
			// Rebuilds the same key the constructor used and returns the first position whose key
			// matches the requested section; if none matches, it returns 0.
			if (this.getItem(i).getDepth() <= 0) {  //Sections only at top or first level
				int upperBound = Math.min(maxSectionLength, this.getItem(i).getTitle().length());
				String s = (padRight(this.getItem(i).getTitle()
						.toUpperCase().substring(0, upperBound), 
					maxSectionLength));
				if (s.equals(sectionTitles.get(section))) {
					return i;
				}
			}
		}
		return 0;
		
	}
	
	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}
	@Override
	public Object[] getSections() {
		// Sections come back in the order their titles were first met in the item list.
		String[] sections = new String[sectionTitles.size()];
		int i=0;
		for (String sec: sectionTitles) {
			sections[i] = ""+sec;
			i++;
		}
		return sections;
	}
	
	public String padRight(String s, int n) {
	    // For n = 10 the format is "%1$-10s", which left-justifies and pads with spaces to at
	    // least 10 characters; longer strings pass through unchanged.
	    return String.format("%1$-" + n + "s", s);  
	}

}
