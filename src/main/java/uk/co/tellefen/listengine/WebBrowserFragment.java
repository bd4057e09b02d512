/*
 * Hosts a WebView as a BaseFragment module: bindViews finds the views and sets up the WebView,
 * bindListeners wires the optional floating button bar, and restoreDisplayState either restores
 * history or loads a URL. attachedUrl tracks the page being loaded, startingUrl the first page,
 * and reloadUrl what the home button loads, set by onResult. onPause saves the WebView history
 * into a bundle that restoreDisplayState can restore, while onSaveInstanceState keeps only the
 * current and starting URLs. The argument URL, bookmark button and bookmark saving stay off unless
 * subclasses override getArgumentUrl, isBookmarkEnabled and canBookmark.
 */
package uk.co.tellefen.listengine;

import android.Manifest;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.catalistapp.mab.R;

public class WebBrowserFragment extends BaseFragment implements ListenerModule
{

    @Override
    int getLayoutId()
    {
        return R.layout.mab_module_web_browser;
    }

    protected TouchWebView              webView;
    /**
     * Normalized URL last passed to loadUrl; reset to empty if loading throws, and passed to
     * onPageFinished in onStop.
     */
    protected String                    attachedUrl            = "";
    /**
     * URL the home button loads; empty until onResult sets it, and loadWebsite ignores an empty
     * one.
     */
    public    String                    reloadUrl              = "";
    /**
     * First URL shown, kept across recreation through the saved instance state; when none was
     * saved it becomes attachedUrl.
     */
    protected String                    startingUrl            = "";

    LinearLayout floatingButtons;
    ProgressBar  progressBar;

    private WebChromeClient            chromeClient;
    private LoadingWebViewClient       webViewClient;
    private WebChromeClient.CustomViewCallback customViewCallback;

    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton bookmarkButton;
    private ImageButton homeButton;
    private View        customView;
    private FrameLayout customViewContainer;
    private FrameLayout normalViewContainer;
    /**
     * WebView history taken on each pause. It lives only in this instance, so after full
     * recreation it is null and the URL is loaded afresh.
     */
    private Bundle      savedState;
    /** The fragment was made again from a saved state. */
    boolean fromSavedState = false;
    /** The result that came back was cancelled. */
    boolean resultCancelled = false;
    /** The floating button bar is not used even where the layout has one. */
    boolean hideButtonBar = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        fromSavedState = savedInstanceState != null;
    }

    @Override
    public void bindViews()
    {
        floatingButtons = findView(R.id.ll_mab_floating_browser_buttons);
        // Button bar views are looked up only when the layout has the bar and hideButtonBar is
        // false; otherwise those fields stay null, and bindListeners and handleTouchDown check
        // hasButtonBar before using them.
        boolean hasButtonBar = hasButtonBar();
        if (hasButtonBar) {
            homeButton = findView(R.id.ib_home);
            backButton = findView(R.id.ib_back);
            forwardButton = findView(R.id.ib_forward);
            bookmarkButton = findView(R.id.ib_bookmark);
            bookmarkButton.setVisibility(isBookmarkEnabled() ? View.VISIBLE : View.GONE);
        }
        
        customViewContainer = findView(R.id.custom_view_container);
        normalViewContainer = findView(R.id.normal_view_container);
        webView = findView(R.id.wv_mab_browser);
        progressBar = findView(R.id.pb_content);

        initWebView();
    }
    
    private void initWebView()
    {
        // JavaScript, DOM storage, app cache and form data are on; pages are laid out at their
        // wide viewport and zoomed out to fit, with pinch zoom but no on-screen zoom buttons.
        webView.getSettings().setJavaScriptEnabled(true); 
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        chromeClient = new FullscreenVideoClient(webView, customViewCallback, customView, customViewContainer, normalViewContainer);
        webViewClient = new LoadingWebViewClient(getActivity());
        webView.setWebChromeClient(chromeClient);
        webViewClient.setProgressBar(progressBar);
        webViewClient.setShowToast(true);
        webView.setWebViewClient(webViewClient);

        // The download listener is built with the write storage permission state at this moment; a
        // later grant does not change it.
        webView.setDownloadListener(AppUtils.createDownloadListener(new PermissionHelper().isPermissionGranted(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)));
    }
    
    @Override
    public boolean isFullscreenAllowed()
    {
        return false;
    }
    
    @Override
    public boolean allowsRestore()
    {
        return true;
    }
    
    @Override
    public void restoreDisplayState(Bundle savedInstanceState)
    {
        if (savedInstanceState != null) {
            // Bundle.getString returns the default for a missing or null value, so a null saved
            // URL becomes empty and loadWebsite then loads nothing.
            attachedUrl  = savedInstanceState.getString("currentAttachedWebsite", "");
            startingUrl = savedInstanceState.getString("startingWebsite", "");
        } else if (getArgumentUrl() != null) {
            attachedUrl  = getArgumentUrl();
        }

        // If no starting URL was saved, the URL about to load becomes the starting one.
        if (startingUrl.equals("")) {
            startingUrl = attachedUrl;
        }
        // History is restored only when there is both a saved instance and a non-empty bundle
        // taken in onPause(); otherwise the URL is loaded again from scratch.
        if (savedInstanceState != null && (savedState != null && savedState.size() != 0)) {
            webView.restoreState(savedState);
        } else {
            loadWebsite(attachedUrl);
        }
    }
    
    @Override
    public void onResult(int requestCode, String action) {
        super.onResult(requestCode, action);
        // Only request code 131 is handled, and only when resultCancelled is false. An empty
        // action falls back to the default search URL with a toast. The URL is stored but not
        // loaded here; the home button loads reloadUrl.
        if (requestCode == 131 && !resultCancelled) {
            if (action.equals("")) {
                DialogUtils.showShortToast(getActivity(), "No url set - defaulting to search page...");
            }
            attachedUrl = action.equals("") ? AppUtils.getDefaultSearchUrl() : action;
            reloadUrl = attachedUrl;
        }
    }
    
    /**
     * Returns null here, so without a saved state nothing is loaded unless a subclass overrides
     * this.
     */
    String getArgumentUrl() {
        return null;
    }

    @Override
    public void bindListeners()
    {
        webView.setListenerModule(this);
        if (hasButtonBar()) {
            bookmarkButton.setOnClickListener(new View.OnClickListener() {
                                                  public void onClick(View v) {
                                                      DialogUtils.showShortToast(getActivity(), "Saving url...");
                                                      bookmarkCurrentPage();
                                                  }
                                              });
            homeButton.setOnClickListener(new View.OnClickListener() {
                                              public void onClick(View v) {
                                                  reloadPage();
                                              }
                                          });
            backButton.setOnClickListener(new View.OnClickListener() {
                                              public void onClick(View v) {
                                                  goBackPage();
                                              }
                                          });
            forwardButton.setOnClickListener(new View.OnClickListener() {
                                                 public void onClick(View v) {
                                                     goForwardPage();
                                                 }
                                             });
        }
    }

    private void reloadPage()
    {
        // Shows the URL as a toast before loading it; any exception from loading is caught and
        // reported with a toast.
        DialogUtils.showShortToast(getActivity(), reloadUrl);
        try {
            loadWebsite(reloadUrl);
        } catch (Exception e) {
            DialogUtils.showShortToast(AppContextProvider.getAppContext(), AppContextProvider.getAppContext().getResources().getString(R.string.website_not_loaded_text));
            e.printStackTrace();
        }
    }

    private void goBackPage()
    {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            DialogUtils.showShortToast(AppContextProvider.getAppContext(), AppContextProvider.getAppContext().getResources().getString(R.string.mab_cant_go_back));
        }
    }

    private void goForwardPage()
    {
        if (webView.canGoForward()) {
            webView.goForward();
        } else {
            DialogUtils.showShortToast(getActivity(), getString(R.string.mab_cant_go_forward));
        }
    }

    void loadWebsite(String theUrl)
    {
        // Null and strings of two characters or fewer are ignored and attachedUrl is left
        // unchanged; an empty reloadUrl therefore loads nothing.
        if (theUrl == null || theUrl.length() <= 2) {
            return;
        }

        attachedUrl = AppUtils.normalizeUrl(theUrl);

        try {
            webView.loadUrl(attachedUrl);
        } catch (Exception e) {
            attachedUrl = "";
            DialogUtils.showShortToast(AppContextProvider.getAppContext(), AppContextProvider.getAppContext().getResources().getString(R.string.website_not_loaded_text));
            e.printStackTrace();
        }
    }

    // Lifecycle
    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            // Pauses the WebView's processing along with the fragment.
            webView.onPause();
            // A new bundle is made on each pause so restoreDisplayState always sees the latest
            // history.
            savedState = new Bundle();
            webView.saveState(savedState);
        }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // webView.getUrl can differ from attachedUrl after in-page navigation, and may be
            // null.
            String url = webView.getUrl();
            outState.putString("currentAttachedWebsite", url);
        }
        outState.putString("startingWebsite", startingUrl);
    }
    
    public boolean isCustomViewShowing()
    {
        return this.customView != null;
    }
    
    public void hideCustomView()
    {
        chromeClient.onHideCustomView();
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        // Calls the client's onPageFinished directly with attachedUrl, then leaves fullscreen
        // video if a custom view is showing.
        if (webViewClient != null && webView != null) {
            webViewClient.onPageFinished(webView, attachedUrl);
            if (isCustomViewShowing()) {
                hideCustomView();
            }
        }
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The clients are dropped before the WebView is emptied of cache, history and page, then
        // the reference itself is dropped.
        chromeClient = null;
        webViewClient = null;

        if (webView != null) {
            webView.clearCache(true);
            webView.clearHistory();
            webView.stopLoading();
            webView.loadUrl("");
            webView = null;
        }
    }

    @Override
    public void onBrowserHidden()
    {
        // No action needed
    }

    boolean isBookmarkEnabled() {
        return false;
    }

    boolean canBookmark() {
        return false;
    }

    @Override
    public void bookmarkCurrentPage()
    {
        // canBookmark is false here, so nothing is saved unless a subclass overrides it. The
        // default search page is never saved; any other URL is written to the list item's media in
        // the database.
        if (webView != null && canBookmark()) {
            String url = webView.getUrl();
            if (url != null && ! url.equals(AppUtils.getDefaultSearchUrl())) {
                ListDatabase database = new ListDatabase(getActivity());
                AppUtils.openDatabase(database, null, null);
                database.updateListItemMedia((int) itemId, "", "", "", url, null);
                database.closeDatabase();
            }
        }
    }

    @Override
    public void handleTouchDown(View v, MotionEvent event)
    {
        boolean hasButtonBar = hasButtonBar();
        // Acts only on a press while the bar is hidden: the bar appears and hides again 4000 ms
        // later, unless the activity is gone or finishing. Presses while it shows do not restart
        // the timer.
        if (! hasButtonBar || event.getAction() != MotionEvent.ACTION_DOWN || floatingButtons.getVisibility() != View.GONE) {
            return;
        }
        floatingButtons.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run()
            {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    if (floatingButtons != null) {
                        floatingButtons.setVisibility(View.GONE);
                    }
                }
            }
        }, 4000);
    }

    /**
     * True only when the layout has the bar and it is not turned off by hideButtonBar.
     */
    boolean hasButtonBar() {
        return floatingButtons != null && ! hideButtonBar;
    }

}
