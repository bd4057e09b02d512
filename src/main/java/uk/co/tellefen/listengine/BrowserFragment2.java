/*
 * Embeds a WebView browser in an item editor and stores the page address as the item's website.
 * bindViews configures the web view and its clients. bindListeners wires the address label and the
 * home, search, back and forward buttons. populateFields picks the first URL from the item, the
 * home URL or saved state, then calls showUrl. Of the URLs it keeps, currentUrl is the last
 * requested, defaultUrl and fallbackUrl are the home and search targets set through onResult, and
 * startingUrl is the baseline that hasUnsavedChanges compares the shown page against. saveDetails
 * writes the shown address to the database and moves that baseline to it.
 */
package uk.co.tellefen.listengine;

import android.Manifest;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.catalistapp.mab.R;

public class BrowserFragment2 extends ItemEditFragment implements UrlEditFragment.OnUrlEnteredListener {

    @Override
    int getLayoutId() {
        return R.layout.mab_module_pager_web_page;
    }

    protected WebView webView;
    /**
     * Set by showUrl and populateFields and reset to "" when a load throws; saveDetails overwrites
     * it with the web view's own URL.
     */
    protected String currentUrl = "";
    /**
     * Home URL loaded by homeButton; set by onResult code 171, or by populateFields to the first
     * non-null URL it resolves while still "".
     */
    public String defaultUrl = "";
    /**
     * Baseline for hasUnsavedChanges; moved by populateFields, saveDetails and clearFields.
     */
    protected String startingUrl = "";
    /**
     * Loaded by searchButton; stays "" until onResult code 169 sets it.
     */
    private String fallbackUrl = "";
    private LoadingWebViewClient webViewClient;
    private WebChromeClient chromeClient;
    /**
     * Handed to FullscreenVideoClient in bindViews and read by updateBuyButton.
     */
    private View customView;
    private FrameLayout customViewContainer;
    private FrameLayout normalViewContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;

    private ProgressBar progressBar;
    private TextView urlText;
    private ImageButton homeButton;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton searchButton;

    @Override
    public void bindViews() {
        super.bindViews();

        progressBar = (ProgressBar)findView(R.id.pb_loading_content);
        urlText = (TextView)findView(R.id.tv_current_url);

        homeButton = (ImageButton)findView(R.id.ib_home);
        backButton = (ImageButton)findView(R.id.ib_back);
        forwardButton = (ImageButton)findView(R.id.ib_forward);
        searchButton = (ImageButton)findView(R.id.ib_search);
        customViewContainer = (FrameLayout)findView(R.id.custom_view_container);
        normalViewContainer = (FrameLayout)findView(R.id.normal_view_container);

        webView = (WebView)findView(R.id.wv_mab_browser);
        // JavaScript and DOM storage let scripted pages run; wide viewport with overview mode fits
        // the page to the screen width, with pinch and on-screen zoom enabled.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(true);
        webView.getSettings().setSaveFormData(true);
        // With LOAD_NO_CACHE every load is fetched from the network instead of the cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.getSettings().setDomStorageEnabled(true);

        // The client receives the values the callback and custom-view fields hold at this moment,
        // plus the two containers from the layout.
        chromeClient = new FullscreenVideoClient(webView, customViewCallback, customView, customViewContainer, normalViewContainer);

        webView.setWebChromeClient(chromeClient);
        // The client is given the address label and the progress bar, and has toasts turned off.
        webViewClient = new LoadingWebViewClient(getActivity());
        webViewClient.setTitleView(urlText);
        webViewClient.setProgressBar(progressBar);
        webViewClient.setShowToast(false);
        webView.setWebViewClient(webViewClient);

        // Storage permission is checked once, here; the listener is built from that single
        // boolean.
        webView.setDownloadListener(AppUtils.createDownloadListener(new PermissionHelper().isPermissionGranted(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // webView is dropped below, which is why onPause, onResume, saveState, goBack, goForward
        // and clearFields all check it for null.
        chromeClient = null;
        webViewClient = null;

        if (webView != null) {
            // Cache and history are cleared and loading stopped before the reference is released.
            webView.clearCache(true);
            webView.clearHistory();
            webView.stopLoading();
            webView.loadUrl("");
            webView.reload();
            webView = null;
        }
    }

    // True while a full-screen custom view is being shown
    public boolean updateBuyButton() {
        if (customView != null)
            return true;
        return false;
    }

    public void populateTitle() {
        // Asks the chrome client to hide its custom view; onPageLoaded calls this only while
        // updateBuyButton returns true.
        chromeClient.onHideCustomView();
    }

    @Override
    public void onPageLoaded() {
        super.onPageLoaded();

        // Passes currentUrl rather than the web view's own URL to the client's onPageFinished.
        webViewClient.onPageFinished(webView, currentUrl);

        if (updateBuyButton())
            populateTitle();
    }

    private void showUrl(String url) {
        // For example "example.com" (11 characters) goes through AppUtils.normalizeUrl, while
        // null, "" or a two-character string is loaded as given.
        if (url != null && url.length() > 2)
            currentUrl = AppUtils.normalizeUrl(url);
        else
            currentUrl = url;
        // Any exception from loading or from setting the label resets currentUrl to "" and shows a
        // short toast instead of propagating.
        try {
            webView.loadUrl(currentUrl);
            urlText.setText(currentUrl);
        } catch (Exception ex) {
            currentUrl = "";
            DialogUtils.showShortToast(AppContextProvider.getAppContext(), AppContextProvider.getAppContext().getResources().getString(R.string.website_not_loaded_text));
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null)
            webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null)
            webView.onResume();
    }

    @Override
    public void saveState(Bundle savedInstanceState) {
        super.saveState(savedInstanceState);
        if (webView != null) {
            savedInstanceState.putString("currentAttachedWebsite", webView.getUrl());
            savedInstanceState.putString("startingWebsite", startingUrl);
        }
    }

    @Override
    void populateFields(ListDatabase db, Bundle savedInstanceState) {
        super.populateFields(db, savedInstanceState);

        // The item's website (where saveDetails stores it) is read as its URL; with no item the
        // stored default is used, or the app default if none is stored.
        if (listItems != null && listItems.size() > 0) {
            ListItem item = listItems.get(0);
            currentUrl = item.getWebsite();
        } else {
            if (defaultUrl.equals(""))
                currentUrl = AppUtils.getDefaultSearchUrl();
            else
                currentUrl = defaultUrl;
        }
        // Example: an item website becomes defaultUrl when no home URL was set; when the item's
        // website is null this step is skipped and defaultUrl stays "".
        if (currentUrl != null && defaultUrl.equals(""))
            defaultUrl = currentUrl;
        if (currentUrl == null)
            currentUrl = AppUtils.getDefaultSearchUrl();

        // Saved state overrides everything above; a missing or null entry reads back as "", so a
        // null URL saved by saveState is then passed to showUrl as "".
        if (savedInstanceState != null) {
            currentUrl = savedInstanceState.getString("currentAttachedWebsite", "");
            startingUrl = savedInstanceState.getString("startingWebsite", "");
        }
        // An empty baseline falls back to the URL just resolved, so a freshly opened page reports
        // no unsaved change.
        if (startingUrl == null || startingUrl.equals(""))
            startingUrl = currentUrl;

        showUrl(currentUrl);
    }

    @Override
    public void saveDetails(ListDatabase listDatabase, long itemId1) {
        super.saveDetails(listDatabase, itemId1);

        // The address actually shown, which can differ from currentUrl after in-page navigation,
        // is stored, and the baseline moves to it so the URL check in hasUnsavedChanges turns
        // false.
        currentUrl = webView.getUrl();
        listDatabase.setListItemWebsite(itemId1, currentUrl);
        startingUrl = currentUrl;
    }

    @Override
    public void bindListeners() {
        super.bindListeners();

        urlText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label's current text seeds the editor; because this fragment is the
                // listener, the entered URL comes back through onUrlEntered.
                UrlEditFragment fragment = new UrlEditFragment();
                Bundle args = new Bundle();
                args.putLong("MAID", miniAppId);
                args.putBoolean("FW", true);
                args.putString("URL", ((TextView)v).getText().toString());
                fragment.setArguments(args);
                fragment.setListener(BrowserFragment2.this);
                fragment.show(getActivity().getSupportFragmentManager(), "URL_CHG");
            }
        });

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getSaveTarget loads defaultUrl.
                getSaveTarget();
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loads fallbackUrl, which is "" until onResult code 169 arrives.
                loadFallbackUrl();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goForward();
            }
        });
    }

    private void getSaveTarget() {
        try {
            // showUrl already catches failures while loading; this handler sees only exceptions
            // thrown outside that try, such as from normalizeUrl.
            showUrl(defaultUrl);
        } catch (Exception ex) {
            DialogUtils.showShortToast(AppContextProvider.getAppContext(), AppContextProvider.getAppContext().getResources().getString(R.string.website_not_loaded_text));
            ex.printStackTrace();
        }
    }

    private void loadFallbackUrl() {
        try {
            showUrl(fallbackUrl);
        } catch (Exception ex) {
            DialogUtils.showShortToast(AppContextProvider.getAppContext(), AppContextProvider.getAppContext().getResources().getString(R.string.website_not_loaded_text));
            ex.printStackTrace();
        }
    }

    private void goBack() {
        // A toast replaces navigation when there is no back history or the web view is gone;
        // goForward does the same for forward history.
        if (webView != null && webView.canGoBack())
            webView.goBack();
        else
            DialogUtils.showShortToast(getActivity(), getString(R.string.mab_cant_go_back));
    }

    private void goForward() {
        if (webView != null && webView.canGoForward())
            webView.goForward();
        else
            DialogUtils.showShortToast(getActivity(), getString(R.string.mab_cant_go_forward));
    }

    @Override
    public boolean hasUnsavedChanges() {
        // Example: opened on page A and navigated to B gives true; a null URL from the web view
        // never counts as a change.
        return super.hasUnsavedChanges() || (webView != null && webView.getUrl() != null && !webView.getUrl().equals(startingUrl));
    }

    @Override
    public void onResult(int requestCode, String data) {
        super.onResult(requestCode, data);
        switch (requestCode) {
            // Code 171 sets the home URL; code 169 sets the search URL, with "" replaced by the
            // default search URL.
            case 171:  defaultUrl = data; break;
            case 169:  fallbackUrl = data.equals("") ? AppUtils.getDefaultSearchUrl() : data; break;
        }
    }

    @Override
    public void clearFields() {
        super.clearFields();

        if (webView != null) {
            // Label, currentUrl and startingUrl all take webView.getUrl() read right after this
            // load, so hasUnsavedChanges compares against that same value.
            webView.stopLoading();
            webView.loadUrl("about:blank");
            urlText.setText(webView.getUrl());
            currentUrl = webView.getUrl();
            startingUrl = webView.getUrl();
        }
    }

    @Override
    public void onUrlEntered(String url) {
        // Result from the UrlEditFragment opened by tapping the address label.
        showUrl(url);
    }

    @Override
    void bindItem(ListDatabase db, long pId) {

    }

    @Override
    void onItemsLoaded(ListItem first) {

    }

    @Override
    public boolean canClose() {
        return true;
    }
}
