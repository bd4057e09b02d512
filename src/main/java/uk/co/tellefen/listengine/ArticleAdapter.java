/*
 * Binds parsed feed articles to list rows. Each row shows a headline, author, date, description
 * and an optional thumbnail, plus a save button that writes the article into the local
 * ListDatabase. getView inflates a row or reuses one through a ViewHolder, sets visibility from
 * the item's fields, and starts an ImageLoadTask2 when the item's summary holds an image URL.
 * Every image task receives the shared runningTasks list, which cancelImageTasks walks to stop
 * loading. Accent colour and folder id set later apply to later binds, but background colour
 * applies only to rows inflated afterwards.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.catalistapp.mab.R;

import java.util.ArrayList;
import java.util.List;

public class ArticleAdapter extends ArrayAdapter<ArticleItem> {

	private int layoutResId;
	private Context context;
	private int accentColor;
	private int dimColor;
	/**
	 * Starts as white, which also means "not yet read from the theme". getView replaces it with
	 * the description view's default colour; if that colour is itself white, the lookup repeats on
	 * each inflation.
	 */
	private int defaultTextColor = Color.WHITE;
	private String readPrefix = "";
	private int backgroundColor = 0;
		
	protected DriveHelper imageLoader =new DriveHelper(false);
	
	/**
	 * Shared with each ImageLoadTask2 started in getView; cancelImageTasks iterates it, and it is
	 * the adapter's only handle on those tasks.
	 */
	private volatile List<AsyncTask> runningTasks= new ArrayList<AsyncTask>();
	
	/**
	 * feedId is stored with saved articles, cast to int; folderId, when above zero, links a saved
	 * article to that folder.
	 */
	private long feedId = 0;
	private long folderId = 0;
	
	/**
	 * Created once per adapter and shared by all thumbnail tasks it starts.
	 */
	private androidx.collection.LruCache<String, Bitmap> imageCache;
	
	public ArticleAdapter(Context context, int layoutResourceId,
		int textViewResourceId, List<ArticleItem> objects, long a_feedId, long a_folderId) {
		super(context, layoutResourceId, textViewResourceId, objects);
		
		this.context = context;
		this.layoutResId = layoutResourceId;
		accentColor = this.context.getResources().getColor(R.color.blue);
		dimColor = this.context.getResources().getColor(R.color.gray);
		
		readPrefix = this.context.getResources().getString(R.string.mab_rss_article_read_prefix) + " ";
				
		feedId = a_feedId;
		setFolderId(a_folderId);
		
		imageCache = AppUtils.createImageCache();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		
		ViewHolder holder = new ViewHolder();
		if(row == null)
		{		

			LayoutInflater inflater = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			row = inflater.inflate(layoutResId, parent, false);
			// Background is applied only on inflation, so a recycled row keeps the colour it was
			// created with.
			row.setBackgroundColor(getBackgroundColor());
			holder.headline = (TextView) row.findViewById(R.id.mab_rss_list_headline);
			holder.author = (TextView) row.findViewById(R.id.mab_rss_list_author);
			holder.pubdate = (TextView) row.findViewById(R.id.mab_rss_list_pubdate);
			holder.description = (TextView) row.findViewById(R.id.mab_rss_list_description);
			holder.image = (ImageView) row.findViewById(R.id.mab_rss_list_image);
			holder.imageProgress = (ProgressBar) row.findViewById(R.id.mab_rss_list_image_pb);
			holder.imageContainer = (LinearLayout) row.findViewById(R.id.mab_rss_list_image_container);
			holder.saveButton = (ImageButton) row.findViewById(R.id.mab_rss_list_save_button);
		
			// take the theme's text colour from the first inflated row
			if (defaultTextColor == Color.WHITE)
			{
				defaultTextColor = holder.description.getTextColors().getDefaultColor();
			}
			
			row.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)row.getTag();
		}
		ArticleItem rssItem = getItem(position);

		// The summary field carries the image URL (FeedHandler stores the enclosure, thumbnail or
		// first img src there), so a non-empty summary means a thumbnail.
		boolean hasImage = (rssItem.getSummary() != null && !rssItem.getSummary().equals(""));
        
        if (holder.image != null)
        {
        	if (hasImage)
        	{	        	
	        	// INVISIBLE keeps the image's space while the progress bar shows, and GONE
	        	// collapses it for imageless rows. Both branches are needed because a recycled row
	        	// carries the previous item's state.
	        	holder.image.setVisibility(View.INVISIBLE);
	        	if (holder.imageProgress != null) { holder.imageProgress.setVisibility(View.VISIBLE); }
	        }
	        else
	        {
	        	holder.image.setVisibility(View.GONE);
	        	if (holder.imageProgress != null) { holder.imageProgress.setVisibility(View.GONE); }
	        }
        }
        
        if (rssItem != null)
        {
	        	// Article has not been saved
	        	if (!rssItem.isRead())
		        {
		        	holder.saveButton.setVisibility(View.VISIBLE);
		        	
		        	// The item travels in the button's tag and the listener reads it back, so a
		        	// recycled button acts on the item it was last bound to.
		        	holder.saveButton.setTag(rssItem);
		        	holder.saveButton.setOnClickListener(new View.OnClickListener() { 
		                @Override
		                public void onClick(View v) { 
		                	
		                	ArticleItem tag = (ArticleItem) v.getTag();
		                	
		                	if (tag != null)
		                	{
			                	ListDatabase app_preferences = new ListDatabase(context);
			            		AppUtils.openDatabase(app_preferences, null, null);
			            		
			            		long newItemId = -1;
			            		
			            		// Runs on the UI thread. applyReadState later flags an article as
			            		// saved when a stored row's mmi_notes or mmi_website equals its
			            		// getTitle or getDisplayTitle.
			            		newItemId = app_preferences.insertItem(context, tag.getDescription(), 0, "", "", "", tag.getDisplayTitle(), "", (int) feedId, tag.getTitle(), 1);
								
			            		// A folderId of zero or less stores the item without a folder
			            		// connection.
			            		if (folderId > 0)
			            		{
			            			app_preferences.addConnection((int) newItemId, (int) folderId, 1);
			            		}
			            		
			            		app_preferences.closeDatabase();
			            		
			            		// -1 counts as a failed insert; the button stays visible and
			            		// nothing else changes.
			            		if (newItemId != -1)
				        		{
			            			v.setVisibility(View.GONE);
			            			// Updating the item keeps the button hidden when this row is
			            			// rebound after scrolling.
			            			tag.setRead(true);
			            			
			            			DialogUtils.showShortToast(context, context.getResources().getString(R.string.notify_new_item_added));	
			
			            			// BaseFragment.refreshItems is called only when the adapter is
			            			// hosted by a MabActivity.
			            			if (context instanceof MabActivity)
			            			{
			            				BaseFragment.refreshItems((FragmentActivity) context, null);
			            			}
				        		}
		                	}
		                	
		                } });
	        	}
	        	else
	        	{
	        		holder.saveButton.setVisibility(View.GONE);
	        	}
	        	
	        	// Queue the thumbnail for loading
	        	if (hasImage)
	        	{
	        		Bundle bundle = new Bundle();
	        		
	        		// The URL serves as both identifier and path; the bundle rides on the
	        		// ImageView's tag.
	        		bundle.putString("ITEMIDENTIFIER", rssItem.getSummary());
	        		bundle.putString("IMAGEPATH", rssItem.getSummary());
	        		bundle.putInt("IMAGESIZE", 160);
	
	        		holder.image.setTag(bundle);
	        		holder.imageContainer.setVisibility(View.VISIBLE);
	        		
	        		// A new task starts on every bind that has an image, including rebinds of the
	        		// same row during scrolling.
	        		new ImageLoadTask2(context, holder.image, holder.imageProgress, runningTasks, imageLoader, true, holder.imageContainer, imageCache, true).execute();
	        	}
	        	else
	        	{
	        		holder.imageContainer.setVisibility(View.GONE);
	        	}
	        	
	        	if (rssItem.getLink() != null)
		    	{
	        		holder.author.setVisibility(View.VISIBLE);
	        		// The link field holds author text (FeedHandler stores author or
	        		// managingEditor there).
	        		holder.author.setText(String.valueOf(rssItem.getLink()));
		    	}
	        	else
	        	{
	        		holder.author.setVisibility(View.GONE);
	        	}
		    	
	        	if (rssItem.getCleanDescription() != null)
		        {
		        	holder.description.setText(Html.fromHtml(rssItem.getCleanDescription()));
		        }
	    		
	        	holder.pubdate.setText(rssItem.getPubDateFormatted());
	      		
	                // Read state is looked up through isMarkedRead on each bind, and the headline
	                // comes from getDescription, the feed's title element. All four colours are
	                // set in both branches so that recycled rows are reset.
	                if (rssItem.getTitle() != null && ArticleItem.isMarkedRead(context, rssItem.getTitle()))
	                {
	                    holder.headline.setText(readPrefix + rssItem.getDescription());
	
	                    holder.headline.setTextColor(dimColor);
	            		holder.author.setTextColor(dimColor);
	            		holder.description.setTextColor(dimColor);
	            		holder.pubdate.setTextColor(dimColor);
	            		
	                }
	                else
	                {
	                    holder.headline.setText(String.valueOf(rssItem.getDescription()));
	                    
	                	holder.headline.setTextColor(accentColor);
	            		holder.author.setTextColor(defaultTextColor);
	            		holder.description.setTextColor(defaultTextColor);
	            		holder.pubdate.setTextColor(defaultTextColor);
	                }
        } 
		
		return row;
	}
	
	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public void setAccentColor(int accentColor) {
		this.accentColor = accentColor;
	}	

	private class ViewHolder {
		TextView headline;
		TextView author;
		TextView pubdate;
		TextView description;
		ImageView image;
		ProgressBar imageProgress;
		LinearLayout imageContainer;
		ImageButton saveButton;
	}
	
	/**
	 * cancel(false) lets a running task finish its background work, after which AsyncTask calls
	 * onCancelled instead of onPostExecute. Tasks are not removed from the list.
	 */
	public void cancelImageTasks()
	{
		for (AsyncTask t : runningTasks)
		{
			if (t != null)
			{
				t.cancel(false);
			}
		}
	}

	/**
	 * Applies to saves made after the call, because the click listener reads the field at click
	 * time.
	 */
	public void setFolderId(long id) {
		this.folderId = id;
	}
	
}
