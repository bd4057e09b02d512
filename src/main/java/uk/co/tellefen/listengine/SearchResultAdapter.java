/*
 * Shows search hits as numbered rows with a title, id, HTML-rendered comment and thumbnail. Each
 * getView hides the image and shows a spinner, then tags the image view with a bundle naming the
 * item and image path. If there is an image path, it starts an ImageLoadTask2 that shares
 * runningTasks, so cancelTasks can reach every task in that list.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.catalistapp.mab.R;

import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter extends ArrayAdapter<SearchResult> {
	private Context context;
	
	private int layoutId;  
	/**
	 * Shared with every ImageLoadTask2 this adapter starts. volatile covers only the field
	 * reference, not the list's contents.
	 */
	private volatile List<AsyncTask> runningTasks = new ArrayList<AsyncTask>();
	/**
	 * One loader instance is shared by all image tasks from this adapter.
	 */
	protected DriveHelper imageLoader = new DriveHelper(false);

	public SearchResultAdapter(Context context, int layoutResourceId, int textViewResourceId, List<SearchResult> searchResults) {
		super(context, layoutResourceId, textViewResourceId, searchResults);
		this.context = context;
		this.layoutId = layoutResourceId;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override public View getView(int position, View convertView, ViewGroup parent){
		View row = convertView;
		SearchResultHolder holder = new SearchResultHolder();
        
		if(row == null){
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(layoutId, parent, false);
			
			holder.seqNumView = (TextView)row.findViewById(R.id.tv_search_res_seq_num);
			holder.keyIdView = (TextView)row.findViewById(R.id.tv_search_res_keyid);
			holder.titleView = (TextView)row.findViewById(R.id.tv_search_res_title);
			holder.notesView = (TextView)row.findViewById(R.id.tv_search_res_notes);
			holder.imageView = (ImageView)row.findViewById(R.id.iv_search_res_image);
			holder.progressBar = (ProgressBar)row.findViewById(R.id.pb_search_res_icon);


			row.setTag(holder);
		}
		else
		{
			holder = (SearchResultHolder)row.getTag();
		}
		
		SearchResult item = getItem(position);

        if (item != null) {
        	// Position is shown 1-based: position 4 shows "5: ".
        	holder.seqNumView.setText(Integer.valueOf(position+1).toString()+": ");
        	// The comment is rendered as HTML; a null comment is shown as empty text.
        	holder.notesView.setText(Html.fromHtml(item.getData().getComment() != null ? item.getData().getComment() : ""));
        	holder.titleView.setText(item.getData().getTitle());
        	holder.keyIdView.setText(String.valueOf(item.getData().getId()));
        	// A recycled row is reset to a hidden image with a visible spinner before its new
        	// image is requested.
        	holder.imageView.setVisibility(View.INVISIBLE);
        	holder.progressBar.setVisibility(View.VISIBLE);
    		Bundle bundle = new Bundle();
    		// The bundle holds the item id, the category as the image path, and size 80.
    		bundle.putString("ITEMIDENTIFIER", String.valueOf(item.getData().getId()));
    		bundle.putString("IMAGEPATH", item.getData().getCategory());
    		bundle.putInt("IMAGESIZE", 80);
    		holder.imageView.setTag(bundle);
    		// A null or empty category means there is no image: the image and spinner are both
    		// hidden and no task starts.
    		if ((item.getData().getCategory() != null) && (!item.getData().getCategory().equals("")))
    		{
    			new ImageLoadTask2(context,
    					holder.imageView,
    					holder.progressBar,
    					runningTasks,
    					imageLoader,
    					false,
    					null,
    					null,
    					true).execute();
    		}
    		else
    		{
    			holder.progressBar.setVisibility(View.GONE);
    			holder.imageView.setVisibility(View.GONE);
    		}
        }
			
		return row;  
	}
	
	/**
	 * cancel(false) does not interrupt a running task. Cancelled tasks stay in the list after this
	 * call.
	 */
	public void cancelTasks()
	{
		for (AsyncTask runningTask : runningTasks)
		{
			if (runningTask != null)
			{
				runningTask.cancel(false);
			}
		}
	}

	private class SearchResultHolder
	{
		TextView seqNumView;
		TextView titleView;
		TextView keyIdView;
		TextView notesView;
		ImageView imageView;
		ProgressBar progressBar;
	}
}
