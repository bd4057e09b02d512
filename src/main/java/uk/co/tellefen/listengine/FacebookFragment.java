/*
 * Points the web browser at Facebook: prepareContent starts on the site's home page, and result
 * 201 switches to the profile path given as data.
 */
package uk.co.tellefen.listengine;

/**
 * Browser opened on a Facebook profile whose user name comes through onResult.
 */
public class FacebookFragment extends WebBrowserFragment {
    @Override
    public void onResult(int requestCode, String data) {
        super.onResult(requestCode, data);

        if (requestCode == 201 && !detached) {
            // An empty name only raises the toast; the URL still becomes the bare site address.
            if (data.equals(""))
                DialogUtils.showShortToast(getActivity(), "No facebook user name set...");
            attachedUrl = "https://www.facebook.com/" + data;
            reloadUrl = attachedUrl;
        }
    }

    @Override
    public boolean prepareContent() {
        attachedUrl = "https://www.facebook.com/";
        reloadUrl = attachedUrl;
        return super.prepareContent();
    }
}
