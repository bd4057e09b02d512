/*
 * Plain confirm for deleting a playlist named by the "IT" argument, with no custom layout and
 * input that is always valid. On OK it calls onIdSelected with the inherited itemId on every
 * fragment in the activity's support fragment manager that is both a BaseFragment and a
 * DialogCallback.
 */
package uk.co.tellefen.listengine;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.catalistapp.mab.R;

public class PlaylistDeleteDialog extends BaseDialogFragment {

    private String itemName = "";

    @Override
    boolean saveInput(ListDatabase database) {
        // Every matching fragment is called, so with two matches both act. With none, nobody is
        // told, yet OK still returns true.
        for (Fragment fragment : getActivity().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseFragment && fragment instanceof BaseDialogFragment.DialogCallback) {
                ((BaseDialogFragment.DialogCallback)fragment).onIdSelected(itemId);
            }
        }
        return true;
    }

    @Override
    public void readArguments() {
        super.readArguments();
        itemName = getArguments().getString("IT");
    }

    @Override
    String getDialogTitle() {
        return getResources().getString(R.string.mab_playlist_delete);
    }

    @Override
    String getMessage2() {
        return getString(R.string.mab_playlist_delete) + " " + itemName + "?";
    }

    @Override
    boolean validateInput(ListDatabase database) {
        return true;
    }

    @Override
    int getLayoutId() {
        return 0;
    }

    @Override
    void bindFields(ListDatabase database, Bundle savedInstanceState) {

    }

    @Override
    void initViews() {
    }

}
