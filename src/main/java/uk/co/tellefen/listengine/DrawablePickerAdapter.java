/*
 * BaseAdapter for a grid of IdKeyPair entries. Each cell shows the pair's id as a drawable
 * resource background on the image view, with the pair's key as its label text. Item ids are
 * simply positions.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.catalistapp.mab.R;

import java.util.ArrayList;

public class DrawablePickerAdapter extends BaseAdapter {

	ArrayList<IdKeyPair> items;
	Context context;

	public DrawablePickerAdapter(Context c, ArrayList<IdKeyPair> items) {
		super();
		this.items = items;
		context = c;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) { 

		View row = convertView;
		if (convertView == null){
			//get view from layout file
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent, and recycled views are reused as they are.
			row = inflater.inflate(R.layout.mab_dialog_drawable_picker_grid_item, null);
		}

		// Any exception while binding is printed, and the row is still returned, possibly unbound.
		try{
			ImageView icon = (ImageView) row.findViewById(R.id.iv_drawable_item);
			TextView label = (TextView) row.findViewById(R.id.tv_drawable_item_name);
			icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
			icon.setBackgroundResource(items.get(position).getId());
			label.setText(items.get(position).getKey());
		}catch(Exception e){
			e.printStackTrace();
		}
		return row;
	}
	
}
