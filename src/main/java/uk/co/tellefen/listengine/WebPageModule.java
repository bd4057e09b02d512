package uk.co.tellefen.listengine;

public class WebPageModule extends WebBrowserFragment {

	@Override
	public boolean isFullscreenAllowed() {

		// Fullscreen is allowed only after navigating away from the starting URL.
		return webView != null && webView.getUrl() != null && !webView.getUrl().equals( startingUrl );
	}

	@Override
	String getArgumentUrl() {

		String url;
		ListDatabase db = new ListDatabase( getActivity() );
		AppUtils.openDatabase( db, null, null );
		url = db.getItemWebsite( (int)itemId );
		db.closeDatabase();
		// Without a site of its item, the module shows the site of its properties (131).
		if( url == null || url.equals( "" ) ) {
			url = attachedUrl;
		}

        // if the url is not valid, go to the home page
        if( !LoadingWebViewClient.isLoadableUrl( url ) ) {
        	url = AppUtils.getDefaultSearchUrl();
		}

        return url;
	}

	@Override
	boolean canBookmark() {

		return true;
	}
}
