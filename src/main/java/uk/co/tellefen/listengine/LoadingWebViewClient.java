package uk.co.tellefen.listengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.catalistapp.mab.R;

public class LoadingWebViewClient extends WebViewClient {

    private ProgressBar progressBar;
    private TextView titleView;
    private boolean showToast;
    Context context;
    /**
     * Starts at zero, so a finish without an earlier start leaves the progress bar as it is.
     */
    private int pageState;
    private final int loadingState = 1;
    private final int finishedState = 2;

    /**
     * Web client that shows a progress bar and the page URL while a page loads
     *
     * @param context current context
     */
    public LoadingWebViewClient(Context context) {
        showToast = true;
        this.context = context;
    }

    // Don't load mailto: links
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true makes the WebView drop the link; every other URL keeps the default
        // handling.
        if (!isLoadableUrl(url)) {
            return true; // do not load the url
        } else {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Sets a progressbar on the page loader
     *
     * @param pb progressbar to be set
     */
    public void setProgressBar(ProgressBar pb) {
        progressBar = pb;
    }

    /**
     * Event handler invoked when page load starts
     *
     * @param favicon website icon as a bitmap
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Marks the load so onPageFinished knows this client showed the progress bar.
        pageState = loadingState;
        if (showToast)
            DialogUtils.showShortToast(context,
                    context.getResources().getString(R.string.website_loading_text));

        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (titleView != null) {
            titleView.setText(url);
        }

    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Requests a fresh layout of the WebView once the page content is in.
        view.forceLayout();
        if (pageState == loadingState) {
            if (progressBar != null)
                progressBar.setVisibility(View.INVISIBLE);
        }
        super.onPageFinished(view, url);
    }

    /**
     * Returns false only for URLs starting with "mailto:", matched case-sensitively; null and
     * shorter strings count as loadable.
     */
    public static boolean isLoadableUrl(String url) {
        if (url != null) {
            String[] protocols = {"mailto:"};
            for (int i = 0; i < protocols.length; i++) {
                // The length check keeps substring from throwing on URLs shorter than the prefix.
                if ((url.length() >= protocols[i].length())
                        && url.substring(0, protocols[i].length()).equals(protocols[i]))
                    return false;
            }
        }
        return true;
    }

    /**
     * Controls whether the toast should be displayed on page load
     */
    public void setShowToast(boolean showToast) {
        this.showToast = showToast;
    }

    /**
     * Sets the view that can be used to hold the web page URL
     *
     * @param tv TextView to hold the web page URL
     */
    public void setTitleView(TextView tv) {
        titleView = tv;
    }
}
