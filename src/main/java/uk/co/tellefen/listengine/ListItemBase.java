package uk.co.tellefen.listengine;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for the page presenters (article, web, map image, fragment and category pages): a pager
 * with one page per item (view mode 4, content type 1, no search), each page inflated from
 * getLayoutId(flags) and filled by bindView.
 */
public abstract class ListItemBase extends ModuleListFragment {

	/** The screens shown as pages, when the pages are screens. */
	protected List<MabScreen> screenList = new ArrayList<MabScreen>();
	/** The screen that holds the pages, handed to each page fragment. */
	protected MabScreen aggregatorId;
	protected int fontSize = 0;
	protected List<Section> sections = new ArrayList<Section>();
	/** The number of sections, kept equal to sections.size(). */
	protected int sectionCount = 0;

	@Override
	int resolveLayoutId(Integer position) {
		return getLayoutId(position);
	}

	@Override
	void bindItemView(View view, Context context, int position) {
		bindView(view, context, position);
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

	Context getHostContext() {
		return getActivity();
	}

	Context getFragmentContext() {
		return getHostContext();
	}

	//
	// Page hooks
	//
	void bindView(View view, Context context, int position) {
	}

	int getLayoutId(Integer flags) {
		return 0;
	}

	public int getPageStyle() {
		return 0;
	}

	int getMaxPageCount() {
		return -1;
	}

	public boolean isEditable() {
		return true;
	}

	/** The fragment shown as page position, or null when the page is a bound view. */
	public Fragment createFragment(int position) {
		return null;
	}

	List<MabScreen> getScreens(int position, int offset) {
		return screenList;
	}

	String getCategoryTemplate() {
		return "";
	}

	void hideTabIndicator() {
		if (tabIndicator != null) {
			tabIndicator.setVisibility(View.GONE);
		}
	}

	String getPageIndicatorText(int i) {
		return String.valueOf(i + 1);
	}

	void onPageStateChanged(int position, boolean offscreen, Object container) {
	}

	void onVisibilityChanged(boolean moveToNextModule) {
	}
}
