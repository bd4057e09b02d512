package uk.co.tellefen.listengine;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.catalistapp.mab.R;

/**
 * Videos on full screen
 */
public class FullscreenVideoClient extends WebChromeClient {
    WebView webView;
    private View customView;
    private FrameLayout fullscreenContainer;
    private FrameLayout browserContainer;
    private CustomViewCallback customViewCallback;

    private View loadingView;

    /**
     * The constructor can seed a custom view; a non-null one makes onShowCustomView refuse new
     * views until onHideCustomView clears it.
     */
    public FullscreenVideoClient(WebView webView, CustomViewCallback customViewCallback, View customView, FrameLayout fullscreenContainer, FrameLayout browserContainer) {
        this.webView = webView;
        this.customViewCallback = customViewCallback;
        this.customView = customView;
        this.fullscreenContainer = fullscreenContainer;
        this.browserContainer = browserContainer;
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // The requested orientation is ignored; both overloads share one path so the single-view
        // rule holds for each.
        onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (customView != null) {
            // A custom view is already showing, so release the new one
            callback.onCustomViewHidden();
            return;
        }

        customView = view;
        // Hide our browser stuff
        webView.setVisibility(View.GONE);
        // Show the video screen
        fullscreenContainer.setVisibility(View.VISIBLE);
        // Hide the main browser container
        browserContainer.setVisibility(View.GONE);

        // Add the video content
        fullscreenContainer.addView(view);
        // The callback is kept so onHideCustomView can tell the WebView the view was released.
        customViewCallback = callback;
    }

    @Override
    public View getVideoLoadingProgressView() {
        // Inflated once and reused for every later video load.
        if (loadingView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(fullscreenContainer.getContext());
            loadingView = layoutInflater.inflate(R.layout.mab_uwv_video_progress, null);
        }
        return loadingView;
    }

    @Override
    public void onHideCustomView() {
        super.onHideCustomView();
        // Nothing is showing, so the containers keep their current visibility and no callback
        // fires twice.
        if (customView == null) {
            return;
        }

        // Bring back the browser stuff
        webView.setVisibility(View.VISIBLE);
        // Hide the video screen
        fullscreenContainer.setVisibility(View.GONE);
        // Show the main browser container again
        browserContainer.setVisibility(View.VISIBLE);

        customView.setVisibility(View.GONE);
        // Remove our video from the screen
        fullscreenContainer.removeView(customView);
        // The callback stored in onShowCustomView is released here, and the view is cleared last
        // so a later show is accepted.
        customViewCallback.onCustomViewHidden();
        customView = null;
    }
}
