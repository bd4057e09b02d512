/*
 * Lists sections with their position, stored count, title, number of screens and a comma-separated
 * list of those screens' titles. All screens are in one flat list arranged section by section.
 * Each section's offset is its number of screens, so a section's slice begins at the sum of the
 * offsets of the sections before it.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.catalistapp.mab.R;

import java.util.ArrayList;
import java.util.List;

public class SectionAdapter extends ArrayAdapter<Section> {
	private Context context; 
	private int layoutId;  
	private List<MabScreen> screens;
	private List<Section> sections;

	
	public SectionAdapter(Context context, int layoutResourceId, int textViewResourceId, List<Section> sections, List<MabScreen> screens) {
		super(context, layoutResourceId, textViewResourceId, sections);
		this.screens = screens;
		this.context = context;
		this.layoutId = layoutResourceId;
		this.sections = sections;
	}

	@Override
	public long getItemId(int position) {
		Section section = getItem(position);
		// The count field serves as the item id, and getView also compares it with position to
		// find the section's slice.
		return (long) section.count;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		SectionRowHolder holder = new SectionRowHolder();
        
		if(row == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(layoutId, parent, false);
			
			holder.titleView = (TextView)row.findViewById(R.id.tv_ma_section_title);
			holder.seqNumView = (TextView)row.findViewById(R.id.tv_section_seq_num);
			holder.displaySeqNumView = (TextView)row.findViewById(R.id.tv_section_display_seq_num);
			holder.screenCountView = (TextView)row.findViewById(R.id.tv_ma_num_screens_in_section);
			holder.screenNamesView = (TextView)row.findViewById(R.id.tv_ma_screens_in_section);

			row.setTag(holder);
		}
		else
		{
			holder = (SectionRowHolder)row.getTag();
		}
		
		Section item = getItem(position);

        if (item != null) {
        	holder.seqNumView.setText(String.valueOf(item.count));
        	holder.displaySeqNumView.setText(String.valueOf(position+1)+":");
        	holder.titleView.setText(item.title);
        	int startIndex = 0;
    		int endIndex = 0;
        	String screenList = "";
        	if (screens != null)
        	{
    			// Example: with counts 0, 1, 2 and offsets 2, 3, 4, position 2 gives startIndex 5
    			// and endIndex 9, capped at screens.size(). If no count equals position, endIndex
    			// stays 0.
    			for (Section section : sections)
    			{
    				if (section.count == position)
    				{
    					endIndex = Math.min(screens.size(), startIndex + item.offset);
    					break;
    				}
    				else
    				{
    					startIndex += section.offset;
    				}
    			}
    			// An empty or inverted range, including the case where no count matched, gives an
    			// empty list instead of calling subList.
    			List<MabScreen> sectionScreens = startIndex >= endIndex ? new ArrayList<MabScreen>() : screens.subList(startIndex, endIndex);
        		
        		for (MabScreen screen : sectionScreens)
        		{
        			if (!screenList.equals(""))
        			{
        				screenList += ", ";
        			}
        			screenList += screen.getTitle();
        		}
        	}
        	// The number shown is the section's offset, not the slice size, so it can be larger
        	// than the number of titles listed when the screens list runs short.
        	holder.screenCountView.setText(String.valueOf(item.offset));
        	holder.screenNamesView.setText(screenList);
			
        }
			
		return row;  
	}

	private class SectionRowHolder
	{
		TextView titleView;
		TextView seqNumView;
		TextView displaySeqNumView;
		TextView screenCountView;
		TextView screenNamesView;
	}
}
