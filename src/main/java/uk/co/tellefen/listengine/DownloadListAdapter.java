/*
 * ArrayAdapter that draws one ListingItem row per position for a download list, reusing rows
 * through a view holder stored in each row's tag. Each row shows a 1-based sequence number, title,
 * description, installed flag, share type and install count. The icon is either a bundled drawable
 * or an image loaded by an ImageLoadTask2. Every load task gets the shared runningTasks list and
 * imageCache, and cancelAll cancels the tasks held in runningTasks. The item whose owner equals
 * CREATE_NEW_KEY gets the themed selected background, and every other row gets back the background
 * captured from the first inflated row.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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

public class DownloadListAdapter extends ArrayAdapter<ListingItem> {

	private Context context;
	private int itemLayoutRes;
	private Drawable defaultBackground;
	private Drawable selectedBackground;
	private String noDescText = "";
	private String alreadyInstalledText = "";
	/**
	 * The same list is handed to every ImageLoadTask2, and cancelAll iterates it.
	 */
	private volatile List<AsyncTask> runningTasks = new ArrayList<AsyncTask>();
	protected DriveHelper imageCache = new DriveHelper(false);

	public DownloadListAdapter(Context context, int layoutResourceId, int textViewResourceId, List<ListingItem> objects) {
		super(context, layoutResourceId, textViewResourceId, objects);
		this.context = context; 
		this.itemLayoutRes = layoutResourceId;
		noDescText = context.getResources().getString(R.string.mab_general_no_desc);
		alreadyInstalledText = context.getResources().getString(R.string.mab_confirm_dload_already_text) + AppUtils.LINE_BREAK + AppUtils.LINE_BREAK;
		// Looks up the drawable behind the theme attribute Mab_button_bg_selector. API 21 and
		// later use Context.getDrawable, and older versions use Resources.getDrawable. The
		// TypedArray is recycled afterwards.
		TypedArray a = context.obtainStyledAttributes(new int[] { R.attr.Mab_button_bg_selector });
		selectedBackground = (Build.VERSION.SDK_INT >= 21 
				? context.getDrawable(a.getResourceId(0,  0))
						: context.getResources().getDrawable(a.getResourceId(0,  0)));
		a.recycle();
	}

	@Override
	public View getView(int position, View cellView, ViewGroup parent) {

		View row = cellView;
		DownloadItemViewHolder holder = new DownloadItemViewHolder();
		ListingItem thisItem = null;

		if(cellView == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(itemLayoutRes, parent, false);
			// The first inflated row's background is kept so that recycled rows that were
			// highlighted can be restored.
			if(defaultBackground == null) {
				defaultBackground = row.getBackground();
			}
			holder.seqNumView = (TextView)row.findViewById(R.id.tv_download_seq_num);
			holder.resIdView = (TextView)row.findViewById(R.id.tv_dload_resid);
			holder.titleView = (TextView)row.findViewById(R.id.tv_download_title);
			holder.descriptionView = (TextView)row.findViewById(R.id.tv_download_description);
			holder.uuidView = (TextView)row.findViewById(R.id.tv_dload_uuid);
			holder.iconView = (ImageView)row.findViewById(R.id.iv_dload_icon);
			holder.iconProgress = (ProgressBar)row.findViewById(R.id.pb_dload_icon);
			holder.installedView = (TextView)row.findViewById(R.id.tv_already_installed);
			holder.installCountView = (TextView)row.findViewById(R.id.tv_dload_num_installs);
			holder.shareTypeView = (TextView)row.findViewById(R.id.tv_dload_share_type);

			row.setTag(holder);
		} else {
			holder = (DownloadItemViewHolder)cellView.getTag();
		}

		// An out-of-range position leaves the row as it was, without binding any item.
		thisItem = position < getCount() ? getItem(position) : null;

		if(thisItem != null) {
			// Positions are shown 1-based, so position 0 reads "1: ".
			holder.seqNumView.setText(Integer.valueOf(position + 1).toString() + ": ");
			String descriptionText = thisItem.getDisplayDescription();
			holder.descriptionView.setText(descriptionText.equals("") ? noDescText : descriptionText); 
			holder.installedView.setVisibility(thisItem.isFlagged() ? View.VISIBLE : View.GONE);
			holder.titleView.setText(thisItem.getTitle()); 
			holder.resIdView.setText(thisItem.getResId());
			if(holder.iconView != null) {
				// The icon stays hidden behind the progress bar until the image is set.
				holder.iconView.setVisibility(View.INVISIBLE);
				holder.iconProgress.setVisibility(View.VISIBLE);

				// The bundle becomes the icon view's tag, replacing any tag left from the row's
				// previous item. It carries the item id, the image path and the size 80.
				Bundle bundle = new Bundle();
				bundle.putString("ITEMIDENTIFIER", thisItem.getResId());
				bundle.putString("IMAGEPATH", thisItem.getTag());
				bundle.putInt("IMAGESIZE", 80);
				holder.iconView.setTag(bundle);

				// An item with no tag shows a bundled drawable found by name from getIcon, with no
				// background load.
				if(thisItem.getTag() == null || thisItem.getTag().equals("")) {
					holder.iconProgress.setVisibility(View.GONE);
					holder.iconView.setVisibility(View.VISIBLE);
					holder.iconView.setImageResource(DialogUtils.getResourceId(context, thisItem.getIcon(), "drawable"));
				} else {
					ImageLoadTask2 imageLoadTask2 = new ImageLoadTask2(context, holder.iconView, holder.iconProgress, runningTasks, imageCache, false, null, null, true);
					imageLoadTask2.execute();
				}
			}
			holder.uuidView.setText(thisItem.getUuid());
			holder.shareTypeView.setText(AppUtils.getShareTypeLabel(context, thisItem.getState()));
			holder.installCountView.setText(thisItem.getPriority().toString() + " installs ...");

			// Both branches set a background because recycled rows can still carry the highlight
			// from an earlier item.
			if(thisItem.getOwner().equals(MabActivityInstallMabex.CREATE_NEW_KEY)) { // Selected item gets the highlighted background
				AppUtils.setBackground(row, selectedBackground);
			} else {
				AppUtils.setBackground(row, defaultBackground);
			}
		}
		return row;
	}

	private class DownloadItemViewHolder {
		TextView seqNumView;
		TextView resIdView;
		TextView titleView;
		TextView descriptionView;
		TextView uuidView;
		TextView installedView;
		TextView installCountView;
		TextView shareTypeView;
		ImageView iconView;
		ProgressBar iconProgress;
	}

	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(position);
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * cancel(false) does not interrupt tasks that are already running. Null entries are skipped.
	 */
	public void cancelAll() {
		for(AsyncTask task : runningTasks) {
			if(task != null) {
				task.cancel(false);
			}
		}
	}

}
