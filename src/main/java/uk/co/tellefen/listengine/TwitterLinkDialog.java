/*
 * Points the inherited web view at a Twitter profile: initFragment sets the base address, and
 * field 200 appends the handle unless settings are locked.
 */
package uk.co.tellefen.listengine;

public class TwitterLinkDialog
    extends WebBrowserFragment
{
    @Override
    public void onResult(int field, String s)
    {
        super.onResult(field, s);
        if(field == 200 && !settingsLocked)
        {
            // An empty handle only shows a toast; the bare base address is still used.
            if(s.equals(""))
            {
                DialogUtils.showShortToast(getActivity(), "No twitter handle set...");
            }
            attachedUrl = "https://twitter.com/" + s;
            reloadUrl = attachedUrl;
        }
    }

    @Override
    public boolean initFragment()
    {
        attachedUrl = "https://twitter.com/";
        reloadUrl = attachedUrl;
        return super.initFragment();
    }
}
