/*
 * Builds its pages from two line-separated settings, URLs (result 188) and titles (result 189),
 * and restores each page's last visited URL across a saved state. With reloadIfNeeded true, each
 * page's first load uses its item's description directly.
 */
package uk.co.tellefen.listengine;

import android.os.Bundle;

import java.util.Iterator;
import java.util.List;

public class UrlListWebPage extends WebPage
{
	private String [] urls;
	private String [] titles;
	private String [] savedUrls;
		
	@Override
	public void onResult(int code, String flag)
	{
		super.onResult(code, flag);
		switch (code)
		{
			// Empty entries are kept, not normalised, so each URL stays aligned with the title at
			// the same index.
			case 188:
				if (flag.equals(""))
				{
					urls = null;
				}
				else
				{
					urls = flag.split(AppUtils.LINE_BREAK);
					for (int i=0; i<urls.length; i++)
					{
						if (!urls[i].equals(""))
						{
							urls[i] = AppUtils.normalizeUrl(urls[i]);
						}
					}
				}	
				break;
			case 189:
				if (flag.equals(""))
				{
					titles = null;
				}
				else
				{
					titles = flag.split(AppUtils.LINE_BREAK);
				}	
				break;
		}		
	}
	
	@Override
	public boolean prepareContent()
	{
		loadMode = 4;
		
		return super.prepareContent();
	}
	
	/**
	 * Does nothing until URLs have arrived. Empty URLs are skipped, but ids keep the raw index:
	 * for "a", "", "b" the items get ids 0 and 2. A missing title falls back to the URL. A saved
	 * URL wins over the configured one once, after which savedUrls is cleared.
	 */
	@Override
	void populateItems(List<ListItem> items)
	{
		if (urls != null)
		{
			items.clear();
			for (int i=0; i<urls.length; i++)
			{
				if (!urls[i].equals(""))
				{
					String title = urls[i];
					if (titles != null && i < titles.length)
					{
						title = titles[i];
					}
					
					ListItem item = new ListItem(i, title);
					if (savedUrls != null && i < savedUrls.length && savedUrls[i] != null)
					{
						item.setDescription(savedUrls[i]);
					}
					else
					{
						item.setDescription(urls[i]);
					}					
					items.add(item);
				}
			}
			savedUrls = null;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Records each live web view's current URL at its position. Positions without a live view
		// stay null and fall back to the configured URL when the items are rebuilt.
		if (urls != null)
		{
			savedUrls = new String[urls.length];
			Iterator<LoadedWebView> iter2 = webViews.iterator();
			while (iter2.hasNext())
			{
				LoadedWebView w = iter2.next();
				if (w.position < savedUrls.length)
				{
					savedUrls[w.position] = w.webView.getUrl();
				}
			}
			savedInstanceState.putStringArray("mSavedInstanceUrlList", savedUrls);
		}
	}	
	
	@Override
	void restoreState(Bundle savedInstanceState)
	{
		savedUrls = savedInstanceState.getStringArray("mSavedInstanceUrlList");
	}
	
	/**
	 * Indexes the raw URL array, which includes empty entries.
	 */
	@Override
	String scrollToPosition(int position)
	{
		return urls[position];
	}
	
	@Override
	boolean reloadIfNeeded()
	{
		return true;
	}
	
	@Override
	int getFragmentType()
	{
		return 1;
	}		
}
