package uk.co.tellefen.listengine;

import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.catalistapp.mab.R;

/**
 * Grid of layout previews, one per entry in layoutIds, with names[] at the same index. The
 * selected layout is drawn opaque and its button hidden.
 */
public class LayoutPickerAdapter extends BaseAdapter {

	MabActivity activity;
	int selectedPosition;
	int selectedLayout;
	int layoutIds[];
	String names[];
	private int faintBackground;
	private int opaqueBackground;
	
	private class GridItemHolder {
		
		LinearLayout container;
		int position;
		Button button;
		public TextView nameView;
		
		public GridItemHolder() {
			position = 0;
		}
	}
	
	public LayoutPickerAdapter(MabActivity activity, int selected, String names[], int layoutIds[], int selectedLayout) {
		this.activity = activity;
		this.selectedPosition = selected;
		this.selectedLayout = selectedLayout;
		this.names = names;
		this.layoutIds = layoutIds;
    	// Theme backgrounds are resolved once. A missing attribute yields resource id 0.
    	TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] {R.attr.Mab_bg_frame_faint, R.attr.Mab_bg_frame_opaque});
    	faintBackground = a.getResourceId(0, 0);
    	opaqueBackground = a.getResourceId(1, 0);
    	a.recycle();
	}

	@Override
	public int getCount() {
		return layoutIds.length; 
	}

	@Override
	public Object getItem(int position) {
		return layoutIds[position]; 
	}

	@Override
	public long getItemId(int position) {
		// The layout id is used as the item id, so stable ids rely on layoutIds holding no
		// duplicates.
		return layoutIds[position];
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// A fresh holder is only kept for new views. A recycled view supplies its own holder from
		// its tag.
		GridItemHolder holder = new GridItemHolder();

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
			      android.content.Context.LAYOUT_INFLATER_SERVICE);

		// Recycle an old view if possible
		if (convertView == null) {
		  // Create a new view
		  view = inflater.inflate(R.layout.mab_layout_picker_grid_item, null);
		  // Set content of the item layout 
		  // Use the holder object as a way to quickly identify the child TextView object later
		  holder.container = (LinearLayout) view.findViewById(R.id.ll_layout_item);
		  holder.button = (Button) view.findViewById(R.id.btn_layout_item);
		  holder.nameView = (TextView)view.findViewById(R.id.tv_layout_item_name);
		  holder.position = position;
		  view.setTag(holder);
		} else {
		  view = convertView;
		  holder = (GridItemHolder) view.getTag();
		}
		
		holder.nameView.setSelected(true);

		// Set content of the item layout
		if ((convertView == null) || 
			(holder.position != position)) {
			
			// Proceed layout loading on a background task, find the container
			Bundle bundle = new Bundle();
			// The position tag on the container lets a running preview task tell whether its view
			// has since been rebound.
			bundle.putInt("POSITION", position);
			holder.container.setTag(bundle);
			// A preview is loaded only for a new view or one recycled from another position.
			// Rebinding the same position keeps the existing preview.
			new PreviewLoadTask(holder.container, position).execute();
			holder.nameView.setText(names[position]);
			holder.position = position;
		}
		
		// The position is read from the button's tag at click time, so a recycled button always
		// acts for its current item.
		holder.button.setTag(position);
		holder.button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = (Integer)v.getTag();
				selectedPosition = position;
				selectedLayout = layoutIds[position];
				notifyDataSetChanged();
				activity.onLayoutSelected(layoutIds[position]);
			}
			
		});

		// The selection is matched by layout id, not by position.
		if (layoutIds[position] == selectedLayout) {
			view.setBackgroundResource(opaqueBackground);
			holder.button.setVisibility(View.INVISIBLE);
		} else {
			view.setBackgroundResource(faintBackground);
			holder.button.setVisibility(View.VISIBLE);
		}
		
		return view;
    }
	
	/**
     * Task that inflates a layout preview in the background.
     */
    private class PreviewLoadTask extends AsyncTask<Void, Void, View> {
    	
    	private int position;
    	private LinearLayout container;
    	
    	public PreviewLoadTask(LinearLayout container, int position) {
    		this.container = container;
    		this.position = position;
    		// Every task registers with the activity. It unregisters on each exit path: a stale or
    		// failed result, a shown preview, or cancellation.
    		activity.trackAsyncTask(this);
        }

		@Override
		protected View doInBackground(Void... unused) {
			// Find container and get tag where we check consistency of the load
			Bundle tag = (Bundle) container.getTag();
			
			if (isCancelled()){ 
				return null; 
			}

			View item = null;
			// A stale position returns null, and showPreview then discards it.
			if (tag.getInt("POSITION") == position) {
				// Only proceed if the position is valid on the layout list
				if (position >= layoutIds.length)
					return null;
				
				try {
					// Inflate a list item with the selected preview
					LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
						      android.content.Context.LAYOUT_INFLATER_SERVICE);
					item = MabActivity.inflateLayout(activity, layoutIds[position], inflater, new LinearLayout(activity));
				} catch (Exception e) {
					// Skip the preview if the layout cannot be inflated
					return null;
				}
			}

			return item;
		}

		@Override
		protected void onPostExecute(View item) {
			showPreview(item); 
		}
		
		protected void showPreview(View item) {
			if (isCancelled())
				return;
			
			Bundle tag = (Bundle) container.getTag();

			// Check that the preview load has not been stopped by further scroll action
			// The tag should be unique, used to check consistency with the position in the grid
			if ((item == null) ||
				(tag == null) ||
				(tag.getInt("POSITION") != position)) {
				
				activity.untrackAsyncTask(this);
				return;
			}

			// Remove previous view (updated faster than done in the background)
		    container.removeAllViews();

		    // Add new inflated view
		    container.addView(item);
		    // Fade in preview image
		    Animation fadeIn = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
	        item.startAnimation(fadeIn);
	        
	        // Unregistered before the container is made visible again. onPreExecute hid it to
	        // avoid showing partial content.
	        activity.untrackAsyncTask(this);
	        
	        container.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onCancelled() {
	        activity.untrackAsyncTask(this);
			super.onCancelled();
		}

		/**
		 * Before we start the load we hide the container, avoiding showing
		 * partial layouts while the inflation takes place.
		 */
		@Override
		protected void onPreExecute() {
			// The container stays invisible until showPreview succeeds. A failed or stale load
			// leaves it hidden.
			super.onPreExecute();

			// Try to hide any possible residual artefacts by hiding the container
	        container.setVisibility(View.INVISIBLE);
		}
    }                                                           		
}
