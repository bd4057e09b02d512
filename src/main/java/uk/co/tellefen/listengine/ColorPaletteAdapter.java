/*
 * Feeds a grid with one square, coloured, numbered cell per entry of a string list. The grid calls
 * getCount and getView. Each cell's colour comes from AppUtils.resolveColor, which takes the
 * palette id, the entry string and a theme variant derived from colorSet, so the constructor must
 * set all three fields before the grid draws.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.catalistapp.mab.R;

import java.util.ArrayList;

//Class for Populating Selected Color Palette Grid View.

public class ColorPaletteAdapter extends BaseAdapter {
	Context context;
    ArrayList<String> items;
    int colorSet;
    long paletteId;


    public ColorPaletteAdapter(Context context, ArrayList<String> items, int colorSet, long paletteId) {
        this.items = items;
        this.context = context;
        this.colorSet = colorSet;
        this.paletteId = paletteId;        
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an item's id changes if the list is reordered.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are reused as they are and only new ones are inflated. Every cell is
        // re-sized, re-coloured and re-labelled below, so a recycled view never keeps the look of
        // an earlier position.
        if (convertView == null) {
        
                // inflate the layout
        	        	
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.mab_dialog_color_palette_picker_grid_item, null);
        }


        // Size, colour and label the palette cell
        TextView paletteGridCell= (TextView) 
        		convertView.findViewById(R.id.tv_color_palette_item);
        
        // The width dimension is used for both sides, which makes the cell square.
        paletteGridCell.setLayoutParams(new AbsListView.LayoutParams(
        		(int) context.getResources().getDimension
        		(R.dimen.mab_selected_color_palette_entry_grid_item_width),
        		(int) context.getResources().getDimension
        		(R.dimen.mab_selected_color_palette_entry_grid_item_width)
        		));
        
        paletteGridCell.setBackgroundColor(AppUtils.resolveColor(context, paletteId, items.get(position), AppUtils.themeVariant(colorSet)));        
        // Labels are 1-based: position 0 reads as the prefix followed by " 1".
        paletteGridCell.setText(ListEngineConfig.PALETTE_KEY_PREFIX + " " + String.valueOf(position + 1));

        return convertView;
    }

    

}
