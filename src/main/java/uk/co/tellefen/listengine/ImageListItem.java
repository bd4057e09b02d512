/*
 * Supplies the pager page binding for item modules. ModuleListFragment asks resolveLayoutId for
 * each page's layout, which defers to the subclass's getLayoutId, and bindItemView fills whichever
 * views that layout has from the item at that position. The image loads asynchronously through
 * ImageLoadTask. onFlagResult keeps playable in step with the player flag, and the remaining hooks
 * return the pager's fixed settings.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.catalistapp.mab.R;

import java.util.ArrayList;

/**
 * Base for the pager item modules (image and text pages): view mode 4, content type 1, no search,
 * each page inflated from getLayoutId(id). playable follows the module's player setting.
 */
public abstract class ImageListItem extends ModuleListFragment {

	/**
	 * Stays false until a result for the player flag arrives.
	 */
	boolean playable = false;

	@Override
	int resolveLayoutId(Integer id) {
		return getLayoutId(id);
	}

	abstract int getLayoutId(Integer id);

	/**
	 * Fills a page, each view only where the page's layout holds it: the item's title and formatted
	 * description, and its image (its image file, or for a Drive image list the file that it names),
	 * loaded as the lists load an item's image; the progress bar shows while it loads.
	 */
	@Override
	void bindItemView(View view, Context context, int position) {
		ListItem item = items.get(position);
		TextView title = (TextView) view.findViewById(R.id.tv_mab_module_pager_title);
		// Each view is optional, so one subclass layout can leave out the title, the text or the
		// image.
		if (title != null) {
			title.setText(AppUtils.trimText(item.getFormattedName()));
		}
		FlowTextView text = (FlowTextView) view.findViewById(R.id.ftv_mab_module_pager);
		if (text != null) {
			text.setText(item.getFormattedDescription());
		}
		ImageView image = (ImageView) view.findViewById(R.id.iv_ma_presenter_image);
		ProgressBar progress = (ProgressBar) view.findViewById(R.id.pb_ma_presenter_image);
		// The progress bar is used below without a null check, so a layout that has the image view
		// needs the progress bar as well.
		if (image == null) {
			return;
		}
		// a Drive image list's page names its Drive file in its category
		String imagePath = loadMode == 5 ? item.getCategory() : item.getImageFile();
		if (imagePath == null || imagePath.equals("")) {
			// Clearing the drawable and hiding the progress bar keeps a page that is bound again
			// from showing an earlier item's image.
			image.setImageDrawable(null);
			progress.setVisibility(View.GONE);
			return;
		}
		// The item id, path and a size of -1 go on the image view's tag, set before the task
		// starts with that view.
		Bundle tag = new Bundle();
		tag.putInt("ITEMID", item.getId());
		tag.putString("IMAGEPATH", imagePath);
		tag.putInt("IMAGESIZE", -1);
		image.setTag(tag);
		progress.setVisibility(View.VISIBLE);
		// Starts a new task on each bind, with its own empty task list and a DriveHelper
		// constructed with false.
		new ImageLoadTask(context, image, progress, new ArrayList<ImageLoadTask>(), new DriveHelper(false), true).execute();
	}

	@Override
	public int getViewMode() {
		return 4;
	}

	@Override
	public int getCurrentContentType() {
		return 1;
	}

	@Override
	boolean hasSearch() {
		return false;
	}

	@Override
	public void onFlagResult(int flagId, boolean value) {
		super.onFlagResult(flagId, value);
		// 267 shows the module's player.
		if (flagId == 267) {
			playable = value;
		}
	}

	public boolean isNotPlayable() {
		return !playable;
	}

	int getImageHeight() {
		return 0;
	}

	boolean hasGenInfo() {
		return false;
	}

	/** The number of columns that a page of the pager shows. */
	int getDefaultColumns() {
		return 1;
	}

	boolean isAltTextEnabled() {
		return false;
	}

	/** An empty list still shows a page. */
	boolean isEmptyAllowed() {
		return true;
	}

	boolean supportsCrop() {
		return true;
	}
}
