/*
 * Shows web content in a WebView: either the ArticleItem given to the constructor or a URL held in
 * currentUrl or restored into attachedWebsite, with home, back and forward buttons. onCreateView
 * inflates the layout, wires the buttons, configures the WebView and then calls loadContent, which
 * installs the video and loading clients and starts the load. onSaveInstanceState stores the
 * current page URL, which onCreateView reads back so loadContent reopens that page after
 * recreation. onPause and onResume pause and resume the WebView; onStop leaves fullscreen video
 * and onDestroyView halts and drops the WebView.
 */
package uk.co.tellefen.listengine;

import android.Manifest;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.catalistapp.mab.R;

/**
 * Shows either a fixed ArticleItem or a remembered URL in a WebView, with home, back, forward and
 * search controls and fullscreen video support.
 */
public class BrowserFragment extends Fragment
{
	protected WebView               webView;
	private ProgressBar			    progressBar;
	private FrameLayout 		    customViewContainer;
	private FrameLayout			    normalViewContainer;
	private View                    customView;
	private WebChromeClient         chromeClient;
	private WebChromeClient.CustomViewCallback customViewCallback;
	private LoadingWebViewClient    contentClient;
	/**
	 * Filled by onPause from webView.saveState and handed to webView.restoreState in onCreateView
	 * when a saved instance exists.
	 */
	private Bundle                  savedState;
	/**
	 * When true, the search button is hidden and loadContent shows the ArticleItem, unless an
	 * attached website was restored.
	 */
	private boolean                 hideSearch = false;

	private ImageButton             homeButton, backButton, forwardButton, searchButton;
	private TextView urlLabel;
	private String currentUrl = "";
	/**
	 * URL read back after recreation; when non-empty, loadContent copies it into currentUrl and
	 * loads it instead of the ArticleItem.
	 */
	private String attachedWebsite = "";

	//content to render
	private ArticleItem                 website = null;

	/**
	 * The framework recreates fragments through this constructor, so website stays null and
	 * hideSearch false on that path.
	 */
	public BrowserFragment()
	{
	}

	public BrowserFragment(ArticleItem website, boolean hideSearch)
	{
		this.website = website;
		this.hideSearch = hideSearch;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view  = inflater.inflate(R.layout.mab_browser_frag, container, false);
		webView    = view.findViewById(R.id.wv_mab_browser);
		// A non-null bundle means the fragment is being recreated; the key read here is the one
		// written by onSaveInstanceState.
		if( savedInstanceState != null )
		{
			//user rotated orientation while on this page
			attachedWebsite = savedInstanceState.getString("currentAttachedWebsite", "");
			webView.restoreState( savedState );
		}
		urlLabel   = (TextView) view.findViewById(R.id.tv_current_url);
		homeButton = view.findViewById(R.id.ib_home);
		backButton = view.findViewById(R.id.ib_back);
		forwardButton = view.findViewById(R.id.ib_forward);
		searchButton = view.findViewById(R.id.ib_search);

		if( hideSearch )
		{
			searchButton.setVisibility(View.GONE);
		}

		// Home re-runs loadContent, so it returns to the starting content, or to the attached URL
		// once one has been restored.
		homeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				loadContent();
			}
		});

		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				goBack();
			}
		});

		forwardButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				goForward();
			}
		});

		progressBar 		= (ProgressBar) view.findViewById(R.id.pb_loading_content);
		customViewContainer = view.findViewById(R.id.custom_view_container);
		normalViewContainer = view.findViewById(R.id.normal_view_container);

		// JavaScript and DOM storage are on, wide viewport with overview mode fits pages to the
		// screen width, and pinch zoom works without on-screen zoom buttons.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSaveFormData(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.getSettings().setDomStorageEnabled(true);

		// Runs last so the clients built in loadContent get the already-found title label and
		// progress bar.
		loadContent();
		return view;
	}

	/**
	 * Clients are installed only when there is a URL or an item to show, and each call creates
	 * fresh ones. Example: hideSearch true and attachedWebsite "" loads the item's display title
	 * as a URL, or its clean description as inline HTML with an empty label when the title is
	 * null; otherwise the attached URL, if any, replaces currentUrl and that is loaded.
	 */
	void loadContent()
	{
		if( ! currentUrl.equals("") || ! attachedWebsite.equals("") || website != null )
		{
			chromeClient = new FullscreenVideoClient(webView, customViewCallback, customView, customViewContainer, normalViewContainer);
			webView.setWebChromeClient(chromeClient);
			contentClient = new LoadingWebViewClient(getActivity());
			contentClient.setTitleView(urlLabel);
			contentClient.setProgressBar(progressBar);
			contentClient.setShowToast(false);
			webView.setWebViewClient(contentClient);
			// The download listener is built from whether write-storage permission is granted at
			// the time of this call.
			webView.setDownloadListener(AppUtils.createDownloadListener(new PermissionHelper().isPermissionGranted(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)));
		}

		if(hideSearch && attachedWebsite.equals(""))
		{
			if (website.getDisplayTitle() != null)
			{
				webView.loadUrl(website.getDisplayTitle());
				urlLabel.setText(website.getDisplayTitle());
			}
			else
			{
				webView.loadData(website.getCleanDescription(), "text/html; charset=UTF-8", null);
				urlLabel.setText("");
			}
		}
		else
		{
			if(!attachedWebsite.equals(""))
			{
				currentUrl = attachedWebsite;
			}
			webView.loadUrl(currentUrl);
			urlLabel.setText(currentUrl);
		}
	}

	/**
	 * Clears the client references and halts the WebView, then nulls it so the null checks in the
	 * other lifecycle methods skip it.
	 */
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		if ( chromeClient != null )
		{
			chromeClient = null;
		}

		if ( contentClient != null )
		{
			contentClient = null;
		}

		if ( webView != null )
		{
			webView.stopLoading();
			webView.loadUrl("");
			webView.reload();
			webView = null;
		}
	}

	/**
	 * A new Bundle is taken on every pause, so savedState always holds the latest WebView state.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		//save state in case the user changes the orientation of the device
		if ( webView != null )
		{
			webView.onPause();
			savedState = new Bundle();
			webView.saveState( savedState );
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if ( webView != null )
		{
			webView.onResume();
		}
	}

	/**
	 * Leaves fullscreen video before the fragment stops.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (isCustomViewShowing())
		{
			hideCustomView();
		}
	}

	public boolean isCustomViewShowing()
	{
		return customView != null;
	}

	/**
	 * Needs loadContent to have installed chromeClient first.
	 */
	public void hideCustomView()
	{
		chromeClient.onHideCustomView();
	}

	/**
	 * Shows a short toast instead of navigating when the history has no earlier page; goForward
	 * does the same going forwards.
	 */
	private void goBack()
	{
		if(webView.canGoBack())
		{
			webView.goBack();
		}
		else
		{
			DialogUtils.showShortToast(getActivity(), getString(R.string.mab_cant_go_back));
		}
	}

	private void goForward()
	{
		if(webView.canGoForward())
		{
			webView.goForward();
		}
		else
		{
			DialogUtils.showShortToast(getActivity(), getString(R.string.mab_cant_go_forward));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if(webView != null)
		{
			outState.putString("currentAttachedWebsite",webView.getUrl());
		}
	}

	public ArticleItem getWebsite()
	{
		return website;
	}
}
