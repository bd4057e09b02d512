package uk.co.tellefen.listengine;

import android.content.Context;
import android.view.View;

/**
 * Base for grid cell modules: view mode 1, content type 1, no search, and a layout chosen by
 * subclasses.
 */
public abstract class AbstractGridItem extends ModuleListFragment {

	@Override
	int resolveLayoutId(Integer id) {

		// The id is ignored; every cell uses the subclass grid layout.
		return getGridLayoutId();
	}

	abstract int getGridLayoutId();

	/** The sort mode of a grid whose module sets none. */
	public int getDefaultSortMode() {
		return getSortMode();
	}

	/** How the cells count votes (1 by votes, 2 by likes). */
	int getVoteMode() {
		return 1;
	}

	@Override
	void bindItemView(View view, Context context, final int position) {

	}

	@Override
	public int getViewMode() {

		return 1;
	}

	@Override
	public int getCurrentContentType() {
		return 1;
	}

	@Override
	boolean hasSearch() {
		return false;
	}
}
