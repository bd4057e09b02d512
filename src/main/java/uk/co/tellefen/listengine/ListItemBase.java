/*
 * Implements the common pager behaviour for page presenter modules, routing ModuleListFragment's
 * layout and bind calls to the getLayoutId and bindView hooks that a subclass overrides.
 * prepareContent looks up the holding screen before the base class loads content. addItem either
 * adds an item or, with page style 2, creates a new module screen. The remaining methods are
 * defaults that subclasses override to switch parts of the pager on or off.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.catalistapp.mab.R;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Base for the page presenters (article, web, map image, fragment and category pages): a pager
 * with one page per item (view mode 4, content type getPageStyle(), no search), each page inflated from
 * getLayoutId(flags) and filled by bindView; with page style 2 each page is createFragment's fragment.
 */
public abstract class ListItemBase extends ModuleListFragment implements MabPdfView.PageChangeListener {

	/** The screens shown as pages, when the pages are screens: the module's loaded screens. */
	protected List<MabScreen> screenList = new AbstractList<MabScreen>() {
		// A live view over screens: each call reads the current list, so nothing needs copying
		// when screens change. As an AbstractList, it rejects add and remove.
		@Override
		public MabScreen get(int index) {
			return screens.get(index);
		}

		@Override
		public int size() {
			return screens.size();
		}
	};
	/** The screen that holds the pages, handed to each page fragment. */
	protected MabScreen aggregatorId;
	protected int fontSize = 0;
	protected List<Section> sections = new ArrayList<Section>();
	/** The number of sections, kept equal to sections.size(). */
	protected int sectionCount = 0;

	@Override
	public boolean prepareContent() {
		// The database is opened just for this lookup and closed before super.prepareContent runs.
		ListDatabase db = new ListDatabase(getActivity());
		AppUtils.openDatabase(db, null, null);
		// screenId is narrowed to int for the lookup.
		aggregatorId = db.getScreen(Integer.valueOf((int) screenId));
		db.closeDatabase();
		return super.prepareContent();
	}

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
		return getPageStyle();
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

	/** The content type of the pages: 1 for one page per item, 2 for one page per screen of the module. */
	public int getPageStyle() {
		return 1;
	}

	int getMaxPageCount() {
		return -1;
	}

	/** With page style 2, a new page is a new screen of the module, up to getMaxPageCount(). */
	@Override
	void addItem() {
		if (getPageStyle() != 2) {
			super.addItem();
		} else if (getMaxPageCount() < 0 || screens.size() < getMaxPageCount()) {
			createNewScreen();
		}
	}

	public boolean isEditable() {
		return true;
	}

	List<MabScreen> getScreens(int position, int offset) {
		// The position and offset are ignored; every caller gets the same live list.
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

	/** Opens a link of a page. */
	void openIntent(Intent intent) {
		// With no app to handle the intent, a toast is shown instead; without an activity, nothing
		// happens.
		if (getActivity() != null && intent.resolveActivity(getActivity().getPackageManager()) != null) {
			startActivity(intent);
		} else if (getActivity() != null) {
			DialogUtils.showShortToast(getActivity(), getString(R.string.mab_general_feature_unavailable_message));
		}
	}

	boolean hasUserName() {
		return false;
	}

	/** Pages next to the current one are kept alive. */
	boolean getOffscreenPageLimit() {
		return false;
	}

	/** The kind of page fragment (1 for pages shown from a list of files or links). */
	int getFragmentType() {
		return 0;
	}

	boolean isHeaderHidden() {
		return false;
	}

	boolean isCategoryBarShown() {
		return false;
	}

	/** A new page screen is waiting to be opened. */
	boolean hasPendingScreen() {
		return false;
	}
}
