package uk.co.tellefen.listengine;

import android.content.Context;
import android.view.View;

/**
 * Base for the pager item modules (image and text pages): view mode 4, content type 1, no search,
 * each page inflated from getLayoutId(id). playable follows the module's player setting.
 */
public abstract class ImageListItem extends ModuleListFragment {

	boolean playable = false;

	@Override
	int resolveLayoutId(Integer id) {
		return getLayoutId(id);
	}

	abstract int getLayoutId(Integer id);

	@Override
	void bindItemView(View view, Context context, int position) {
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
