/*
 * Shows each item as a browser page: bindView binds the base views, then sets up a WebView with
 * its own address bar and home, back, forward and search buttons. Every bound WebView is recorded
 * in webViews with its position and item id. That list drives pausing and resuming with the host,
 * saving changed URLs to the database, and destroying views when a page leaves or visibility
 * changes. Subclasses steer it through hooks: getPageUrl and scrollToPosition pick the URL,
 * reloadIfNeeded picks how the first load happens, getPlayableItems shows the address bar, and
 * hasPagerContent enables the search button and URL saving.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.catalistapp.mab.R;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

public class WebPage extends ListItemBase
{

	/**
	 * By default the page URL is the item's description; PdfPage builds its own.
	 */
	String getPageUrl(ListItem item)
	{
		return item.getDescription();
	}

	void bindWebView(View view, Context context, int position)
	{
		// The home URL comes from scrollToPosition when reloadIfNeeded is true, and otherwise from
		// getPageUrl, normalised. It is captured as final for the home button.
		final String url = reloadIfNeeded() ? scrollToPosition(position) : AppUtils.normalizeUrl(getPageUrl(items.get(position)));
		LinearLayout addressBar = (LinearLayout)view.findViewById(R.id.ll_browser_addressbar);		
		if (addressBar != null)
		{
			addressBar.setVisibility(getPlayableItems() ? View.VISIBLE : View.GONE);			
		}
		final TextView titleView = (TextView)view.findViewById(R.id.tv_current_url);
		ImageButton b_home = (ImageButton)view.findViewById(R.id.ib_home);
		ImageButton b_back = (ImageButton)view.findViewById(R.id.ib_back);
		ImageButton b_forward = (ImageButton)view.findViewById(R.id.ib_forward);		
		ImageButton b_search = (ImageButton)view.findViewById(R.id.ib_search);
		final WebView webView = (WebView)view.findViewById(R.id.wv_mab_browser);		
		ProgressBar pb = (ProgressBar)view.findViewById(R.id.pb_loading_content);			
		FrameLayout customView = (FrameLayout)view.findViewById(R.id.custom_view_container);
		FrameLayout mainView = (FrameLayout)view.findViewById(R.id.normal_view_container);	
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
	    webSettings.setUseWideViewPort(true);
	    webSettings.setBuiltInZoomControls(true);
	    webSettings.setDisplayZoomControls(true);	    
	    webSettings.setSaveFormData(true);
	    webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
	    webSettings.setDomStorageEnabled(true);
	    FullscreenVideoClient fullscreenClient = new FullscreenVideoClient(webView, null, null, customView, mainView);
	    webView.setWebChromeClient(fullscreenClient);
		LoadingWebViewClient client = new LoadingWebViewClient(getHostContext());		
		// Registering the view here lets the pause, resume, save and destroy methods reach it. The
		// item id is kept so saveChangedUrl can find the item by id rather than by position.
		webViews.add(new LoadedWebView(position, webView, client, fullscreenClient, items.get(position).getId()));
		client.setTitleView(titleView);
		client.setProgressBar(pb);
		client.setShowToast(false);
		webView.setWebViewClient(client);
		webView.setDownloadListener(AppUtils.createDownloadListener(new PermissionHelper().isPermissionGranted(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE")));
		b_search.setVisibility(hasPagerContent() ? View.VISIBLE : View.GONE);
		b_home.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// URLs of two characters or fewer are not loaded, and a load that throws shows a
				// toast instead.
				if (url != null && url.length() > 2)
				{
					try
					{
						webView.loadUrl(url);
						titleView.setText(url);
					}
					catch (Exception ex)
					{
						DialogUtils.showShortToast(AppContextProvider.getAppContext(), AppContextProvider.getAppContext().getResources().getString(R.string.website_not_loaded_text));
						ex.printStackTrace();
					}	            
				} 
			}
		});
		b_back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (webView.canGoBack() == false)
				{
					DialogUtils.showShortToast(getHostContext(), getString(R.string.mab_cant_go_back));
				}
				else
				{
					webView.goBack();
				}
			}
		});
		b_forward.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (webView.canGoForward() == false)
				{
					DialogUtils.showShortToast(getHostContext(), getString(R.string.mab_cant_go_forward));
				}
				else
				{
					webView.goForward();
				}
			}
		});
		b_search.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// Loads currentUrl, which stays empty until onResult receives code 169.
					webView.loadUrl(currentUrl);
				}
				catch (Exception ex)
				{
					DialogUtils.showShortToast(AppContextProvider.getAppContext(), AppContextProvider.getAppContext().getResources().getString(R.string.website_not_loaded_text));
					ex.printStackTrace();
				}	            
			}
		});
		// With reloadIfNeeded, the first load uses the item's stored description; for
		// UrlListWebPage this may be a restored URL. Otherwise the home button's handler does the
		// first load.
		if (reloadIfNeeded())
		{
			try
			{
				webView.loadUrl(items.get(position).getDescription());
				titleView.setText(items.get(position).getDescription());
			}
			catch (Exception ex)
			{
				DialogUtils.showShortToast(AppContextProvider.getAppContext(), AppContextProvider.getAppContext().getResources().getString(R.string.website_not_loaded_text));
				ex.printStackTrace();
			}	            
		}
		else
		{
			b_home.performClick();
		}		
	}

	@Override
	void bindView(View view, Context context, int position)
	{
		super.bindView(view, context, position);
		bindWebView(view, context, position);
	}

	/**
	 * Destroys and forgets every web view. The flag is passed to destroy, where true also clears
	 * cache and history.
	 */
	@Override
	void onVisibilityChanged(boolean moveToNextModule)
	{
		super.onVisibilityChanged(moveToNextModule);
		try
		{
			Iterator<LoadedWebView> iter2 = webViews.iterator();
			while (iter2.hasNext())
			{
				iter2.next().destroy(moveToNextModule);
				iter2.remove();				
			}			
		}
		catch (ConcurrentModificationException cme)
		{
		}
	}
	
	/**
	 * Finds the item with the view's id. When both the item's stored URL and the view's current
	 * URL are non-null and differ, it writes the new URL to the database and the item, and sets
	 * that queued item's status to 3. For example, stored a.com and current a.com/news saves
	 * a.com/news; equal URLs write nothing.
	 */
	private void saveChangedUrl(ListDatabase db, LoadedWebView v)
	{
		long t = v.getId();
		Iterator<ListItem> iter = items.iterator();
		while (iter.hasNext())
		{
			ListItem i = iter.next();
			if (i.getId() == t)
			{
				String u = i.getDescription();
				String newUrl = v.webView.getUrl();
				if (u != null && newUrl != null)
				{
					if (u.equals(newUrl) == false)
					{
						db.setListItemWebsite(t, newUrl);
						i.setDescription(newUrl);
						DialogUtils.updateQueuedItemStatus((int)t, 3);
					}
				}
			}
		}		
	}

	/**
	 * Pauses every web view. The database is opened, used to save changed URLs and closed only
	 * when hasPagerContent is true.
	 */
	@Override
	void onHostPause()
	{
		super.onHostPause();
		ListDatabase db = new ListDatabase(getHostContext());
		if (hasPagerContent())
		{
			AppUtils.openDatabase(db, null, null);
		}
		try
		{
			Iterator<LoadedWebView> iter2 = webViews.iterator();
			while (iter2.hasNext())
			{
				LoadedWebView v = iter2.next();
				v.pause();
				if (hasPagerContent())
				{
					saveChangedUrl(db, v);
				}				
			}			
		}
		catch (ConcurrentModificationException cme)
		{
		}
		if (hasPagerContent())
		{
			db.closeDatabase();
		}
	}

	@Override
	void onHostResume()
	{
		super.onHostResume();
		try
		{
			Iterator<LoadedWebView> iter2 = webViews.iterator();
			while (iter2.hasNext())
			{
				iter2.next().resume();
			}			
		}
		catch (ConcurrentModificationException cme)
		{
		}
	}

	/**
	 * Handles only the first web view at this position. Its changed URL is saved unless
	 * hasPagerContent is false or the position is specialPage; then the view is destroyed and
	 * removed from the list.
	 */
	@Override
	void onPageStateChanged(int position, boolean offscreen, Object container)
	{				
		super.onPageStateChanged(position, offscreen, container);
		try
		{
			Iterator<LoadedWebView> iter2 = webViews.iterator();
			while (iter2.hasNext())
			{
				LoadedWebView v = iter2.next();
				if (v.position == position)
				{
					if (hasPagerContent() && position != specialPage)
					{
						ListDatabase db = new ListDatabase(getHostContext());
						AppUtils.openDatabase(db, null, null);
						saveChangedUrl(db, v);
						db.closeDatabase();
					}					
					v.destroy(offscreen);					
					iter2.remove();
					break;
				}
			}			
		}
		catch (ConcurrentModificationException cme)
		{
		}
	}
	
	/**
	 * Links a bound WebView to its pager position and item id, and holds its clients until
	 * destroy.
	 */
	class LoadedWebView
	{
		WebView webView;
		private LoadingWebViewClient client;
		private WebChromeClient chromeClient;
		private long id = 0;
		int position = 0;
		
		public LoadedWebView(int position, WebView webView, LoadingWebViewClient client, WebChromeClient chromeClient, long id)
		{
			this.webView = webView;
			this.client = client;
			this.chromeClient = chromeClient;
			this.position = position;
			this.id = id;							
		}
		
		/**
		 * Drops the clients, pauses the view, stops loading and loads an empty URL before
		 * releasing it; offscreen also clears cache and history. Afterwards webView is null, so
		 * pause and resume do nothing.
		 */
		public void destroy(boolean offscreen)
		{
			chromeClient = null;
			client = null;
			if (webView != null)
			{
				webView.onPause();
				if (offscreen)
				{
					webView.clearCache(true);
					webView.clearHistory();
				}
				webView.stopLoading();
				webView.loadUrl("");
				webView.reload();				
				webView = null;
			}
		}
		
		public void pause()
		{
			if (webView != null)
			{
				webView.onPause();				
			}
		}
		
		public void resume()
		{
			if (webView != null)
			{
				webView.onResume();
			}
		}

		public long getId()
		{
			return id;
		}
	}
	
	/**
	 * Default hook: no URL by position. UrlListWebPage returns its configured URL instead.
	 */
	String scrollToPosition(int position)
	{
		return null;
	}
	
	/**
	 * False by default, so the first load goes through the home button with getPageUrl.
	 */
	boolean reloadIfNeeded()
	{
		return false;
	}
	
	/**
	 * Code 169 sets the search button's URL; an empty value falls back to the default search URL.
	 */
	@Override
	public void onResult(int flagCode, String flag)
	{
		super.onResult(flagCode, flag);
		switch (flagCode)
		{
			case 169:
				currentUrl = AppUtils.normalizeUrl(flag.equals("") ? AppUtils.getDefaultSearchUrl() : flag);
				break;
		}		
	}		
	
	@Override
	public int getPageStyle()
	{
		return 1;
	}
	
	/**
	 * The indicator text is the item's URL, or a fixed message when the index is past the end of
	 * the list.
	 */
	@Override
	String getPageIndicatorText(int i)
	{
		if (items.size() > i)
		{
			return items.get(i).getDescription();
		}
		return "No page found"; 
	}

	@Override
	boolean hasNotes()
	{
		return false;
	}

	@Override
	boolean hasFooter()
	{
		return false;
	}	

	@Override
	int getLayoutId(Integer flags)
	{
		return R.layout.mab_module_pager_web_page;
	}
	
	/**
	 * False by default, which hides the search button and turns off URL saving on pause and on
	 * page changes.
	 */
	boolean hasPagerContent()
	{
		return false;
	}
	
	/**
	 * Web views of bound pages, in bind order; entries leave the list when they are destroyed.
	 */
	protected List<LoadedWebView> webViews = new ArrayList<LoadedWebView>();
	private String currentUrl = "";

	/**
	 * True by default, which shows the address bar if the layout has one.
	 */
	boolean getPlayableItems()
	{
		return true;
	}
}
