/*
 * Web browser module that turns option 133's URL into a YouTube embed address that autoplays. It
 * skips this when restoring from saved state.
 */
package uk.co.tellefen.listengine;

public class YoutubeModule extends WebBrowserFragment {
	
	@Override
	public void onResult( int optionId, String url )  {
		
		super.onResult( optionId, url );
		
		switch( optionId ) {
			case 133:
				
				// Keeps the text after the last '='. With no '=', lastIndexOf gives -1, so the
				// whole URL is kept.
				String vid = url.substring( url.lastIndexOf("=") + 1 );
				
				if(!fromSavedState) {
					
					if( vid.equals("") ) DialogUtils.showShortToast( getActivity(), "No Youtube id set ..." );
					
					attachedUrl = vid.equals("") ? "www.youtube.com" : "http://www.youtube.com/embed/" + vid + "?autoplay=1&vq=hd720";
					reloadUrl = attachedUrl;
				}
				break;
				
		}
	}
	
	@Override
	boolean hasButtonBar() {
		
		return false;
	}
}
