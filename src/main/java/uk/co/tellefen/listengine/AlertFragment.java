/*
 * Shows an alert by setting its message text, then loading the image identified by id into
 * primaryView.
 */
package uk.co.tellefen.listengine;

public class AlertFragment extends BaseAlertFragment {

    @Override
    void showDialog(String id, String text) {
        setMessage(text);
        AppUtils.loadImage(getActivity(), null, id, -1, primaryView, null, null, null, false, null, false, -1, true, null, false);
    }
}
