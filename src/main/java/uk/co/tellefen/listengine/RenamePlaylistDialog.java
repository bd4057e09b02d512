/*
 * Edits a playlist's name. readArguments takes the current name and the playlist number from the
 * arguments, and bindFields puts the name in the text box. validateInput rejects an empty name.
 * saveInput stores the text against itemId and tells every open fragment that is both a
 * BaseFragment and a DialogCallback.
 */
package uk.co.tellefen.listengine;

import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.catalistapp.mab.R;

/**
 * Renames a playlist.
 */
public class RenamePlaylistDialog extends BaseDialogFragment {
    EditText nameEdit;
    private String initialName = "";
    private int playlistNumber;

    @Override
    void initViews() {
        nameEdit = (EditText) getContentView().findViewById(R.id.et_mab_new_plist_name);
    }

    @Override
    void bindFields(ListDatabase db, Bundle instanceState) {
        nameEdit.setText(initialName);

    }

    @Override
    boolean validateInput(ListDatabase db) {
        boolean valid = false;
        if (nameEdit.getText().toString().equals("")) {
            dialog = DialogUtils.showConfirmDialog(getResources().getString(R.string.mab_dialog_noname_errmsg), getActivity(), true, null, false);
        } else {
            valid = true;
        }
        return valid;
    }

    @Override
    boolean saveInput(ListDatabase db) {
        // The stored text is the bare name, but listeners get it with the number appended; for
        // example, name Mix and number 3 give Mix(3).
        db.setItemText(itemId, nameEdit.getText().toString());

        // Only fragments that are both BaseFragment and DialogCallback are notified.
        for (Fragment frag : getActivity().getSupportFragmentManager().getFragments()) {
            if ((frag instanceof BaseFragment) && (frag instanceof DialogCallback)) {
                ((DialogCallback) frag).onNameIdSelected(nameEdit.getText().toString() + "(" + playlistNumber + ")", itemId);
            }
        }

        return true;
    }

    @Override
    int getLayoutId() {
        return R.layout.mab_dialog_playlist_name;
    }

    @Override
    String getMessage2() {
        return "";
    }

    @Override
    String getDialogTitle() {
        return getResources().getString(R.string.mab_playlist_rename);
    }

    @Override
    public void readArguments() {
        super.readArguments();
        // The caller must set keys IT and NUM; a missing NUM reads as 0.
        this.initialName = getArguments().getString("IT");
        this.playlistNumber = getArguments().getInt("NUM");
    }
}
