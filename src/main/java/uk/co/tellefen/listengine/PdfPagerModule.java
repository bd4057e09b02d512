/*
 * Shows a PDF either as the inherited single document view or, when usesSingleView is false, as
 * one MabPdfView per page inside a ViewPager with a tab indicator. bindViews hides the pager until
 * onPageCountReady. That method builds a PdfPagerAdapter for the page count, shows the pager and
 * jumps to the page resolved from the first list item's category. The adapter adds each page view
 * it creates to livePages and removes it in destroyItem, and releaseViews releases whatever is
 * left. Settings callbacks 93, 100 and 193 change the page transformer, the indicator visibility
 * and the indicator background. The theme colors read in prepareContent restyle the tabs on every
 * page change.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.catalistapp.mab.R;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

public class PdfPagerModule extends PdfViewFragment implements MabPdfView.RenderedListener
{
	MabViewPager viewPager;
	TabPageIndicator pageIndicator;
	private int unselectedColor;
	private int selectedColor;
	LinearLayout pagerContainer;
	/**
	 * When true, instantiateItem creates no view for pages more than two before currentPage.
	 */
	boolean reclaimEnabled = false;
	/**
	 * Updated by page selection and by onPageCountReady; read by the adapter's trimming rule.
	 */
	int currentPage = 0;

	/**
	 * Holds the page views the adapter currently has alive, so releaseViews can release them all
	 * at once.
	 */
	private ArrayList<MabPdfView> livePages = new ArrayList<MabPdfView>();

	
	@Override
	public void bindViews() {
		super.bindViews();
		// pager stays hidden and the single view shown until pages are loaded
        if (!usesSingleView()) {
            pagerContainer = (LinearLayout) findView(R.id.ll_pdf_pager_container);
            viewPager = (MabViewPager) findView(R.id.vp_ma_pdf_pager);
            pageIndicator = (TabPageIndicator) findView(R.id.tab_page_indicator_pdf);
            pagerContainer.setVisibility(View.GONE);
            pdfContainer.setVisibility(View.VISIBLE);
        }
	}
	
	/**
	 * The listener goes on the indicator, not on the pager. Every selection reports the first list
	 * item's id and category, so listItems must be non-empty.
	 */
	protected void initWebView() {
		
		
		pageIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			
			@Override
			public void onPageSelected(int page) {
				
				// Assigned before styleTabs, which highlights the tab at currentPage.
				currentPage = page;

				super.onPageSelected(page);
					
				AppUtils.styleTabs(pageIndicator, currentPage, selectedColor, unselectedColor);
				
				onPageChanged(page, listItems.get(0).getId(), listItems.get(0).getCategory());
				refreshPageState();

                AppUtils.onPageViewed();
			}
		});
	}
	@Override
	public void bindListeners() {
		// In paged mode only the page-change listener is registered, not the parent's listeners.
		if (usesSingleView())
			super.bindListeners();
		else
			initWebView();
	}
	
	@Override
	void releaseViews() {
		super.releaseViews();
		if (!usesSingleView()) {
			// Page views are released before the pager drops its children, and the pager is then
			// nulled.
			reloadPage();
			viewPager.removeAllViews();
			viewPager = null;
		}
        AppUtils.reclaimMemory();
	}


	private void reloadPage() {

		if (livePages != null) {

			// If the list changes during the loop, the exception is swallowed and any pages not
			// yet reached stay in livePages.
			try {
				Iterator<MabPdfView> iter = livePages.iterator();
				while (iter.hasNext()) {
					MabPdfView currentItem = iter.next();
					currentItem.release();
					// Removing through the iterator keeps the loop's own removals from throwing
					// ConcurrentModificationException.
					iter.remove();
				}

			} catch (ConcurrentModificationException ce) {
				// ignore
			}
		}

        AppUtils.reclaimMemory();
	}


	
	@Override
	public void onNumberResult(int itemId, int argValue) {
		super.onNumberResult(itemId, argValue);
		if (itemId == 93 && !usesSingleView()) {
			// An option value of 1 leaves the current transformer in place; any other value
			// installs a PageTransformer built from it, with reverse drawing order on.
			int lookup = ListEngineConfig.getOptionValue(itemId, argValue);
			if (lookup != 1) {
				viewPager.setPageTransformer(true, new PageTransformer(lookup));
			}
		}
	}
	
	@Override
	public void onFlagResult(int itemId, boolean argValue) {
		super.onFlagResult(itemId, argValue);
		
		// toggle pager tab strip
		if (itemId == 100 && !usesSingleView()) {	
			pageIndicator.setVisibility(argValue ? View.VISIBLE : View.GONE);
		}
		
	}
	
	@Override
	public void onResult(int itemId, String url) {
		super.onResult(itemId, url);
		// set tab strip background color
		if (itemId == 193 && !usesSingleView()) {
			// The string here is a color key, resolved against the mini app and theme variant.
			int backgroundColor = AppUtils.resolveColor(appContext, miniAppId, url, AppUtils.themeVariant(themeIndex));
			pageIndicator.setBackgroundColor(backgroundColor);
		}		
	}

	
	@Override
	public void onPageCountReady(int pageCount) {
		// The starting page comes from the first list item's category.
		currentPage = resolvePath(listItems.get(0).getCategory());

		pdfContainer.setVisibility(View.GONE);


		// empty the pager
		viewPager.removeAllViews();		
        PdfPagerAdapter pdfPageAdapter = new PdfPagerAdapter(getActivity(), pageCount);
		viewPager.setAdapter(pdfPageAdapter);
		pageIndicator.setViewPager(viewPager);
		pagerContainer.setVisibility(View.VISIBLE);
		// The indicator is linked first, so it follows this jump to the starting page.
		viewPager.setCurrentItem(currentPage);
	}

	
	@Override
	public boolean prepareContent() {
		// Tab colors are read only when the parent preparation succeeds; gray and blue are used if
		// the theme lacks the attributes.
		if (super.prepareContent()) {
			// read from current skin
			// read colors
			int[] attrsToRetreieve = {
					R.attr.Mab_page_title_indicator_unselected_color,
					R.attr.Mab_page_title_indicator_selected_color
			};

			TypedArray a = getActivity().getTheme().obtainStyledAttributes(attrsToRetreieve);

            unselectedColor = a.getColor(0, Color.GRAY);
			selectedColor = a.getColor(1, Color.BLUE);

			// The TypedArray must be recycled once the colors are copied out.
			a.recycle();
			
			return true;
		}
		
		return false;
	}

	
	
	
	@Override
	int getStaticLayoutId() {
		return R.layout.mab_module_static_pdf_pager;
		
	}

	@Override
	MabPdfView.RenderedListener getPageChangeListener2() {
		return this;
	}

	@Override
	boolean isSinglePage() {
		return true;
	}

	/** One document view and no pager, as in single-document mode. */
	boolean usesSingleView() {
		return isSingleDocument();
	}

	class PdfPagerAdapter extends PagerAdapter {
		
		/**
		 * A page count of 1 is kept only until the constructor replaces it.
		 */
		int pageCount = 1;

		String titlePrefix = "";
		
		LayoutInflater inflater;
		Context context;

		public PdfPagerAdapter(Context context, int pageCount) {
			this.context = context;
			inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.pageCount = pageCount;
			// Example: if the prefix string is "Page", position 2 is titled "Page 3".
			titlePrefix = PdfPagerModule.this.getString(R.string.mab_general_page_indicator_text) + " ";
		}
		
		@Override
		public int getCount() {
			return pageCount;
		}
		
		@Override
		public Object instantiateItem(ViewGroup collection, int position) {

			MabPdfView wv = null;
			// Example: with currentPage 5, position 2 is trimmed because 2 < 3, and null is
			// returned in place of a view.
			boolean trimPage = reclaimEnabled && position < currentPage - 2;
			
			if (! trimPage) {
				Log.d("LEAK", "reclaim in instantiate");
                AppUtils.reclaimMemory();
				wv = new MabPdfView(context, moduleId, 0, listItems, position, null, false, false);
				wv.setPopupModuleType(94);
				wv.setPreventSingleClick(getArguments().getBoolean("ARG_NO_S_CLICK", false));
				// Tracked before it is shown, so releaseViews can free it even if destroyItem
				// never runs.
				livePages.add(wv);
				// register the view with the activity
				((MabDriveRootSherlockActivity)getActivity()).assignViewId(wv);
				collection.addView(wv);
				
				// The position tag lets the page view be found by index later.
				wv.setTag(position);
			}

			return wv;
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {

			collection.removeView((View) view);
			
			// Null objects from trimmed pages are skipped when releasing.
			if (view != null)
				((MabPdfView)view).release();	
			livePages.remove(view);
            AppUtils.reclaimMemory();
		}
		
		@Override
		public CharSequence getPageTitle(int position) {

			// indicators are zero indexed
			return titlePrefix + String.valueOf(position+1);
		}
		
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// A null object, as returned for trimmed pages, never matches a view.
			if (arg1 != null)	{
				return arg0 == arg1;
		    
			}
			else
				return false;
		}

	}
}
