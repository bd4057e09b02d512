/*
 * A subclass that overrides nothing never blocks leaving and never saves. A subclass with editable
 * state should override isModified, isValid and saveChanges together. getMessageSources returns a
 * new list on each call, so a caller may change it.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * A module that edits a record of its own. The host activity asks each such module, before it
 * leaves the screen, whether it holds unsaved or invalid changes, and has it save them. A module
 * also names the message sources that other modules can listen to. The defaults suit a module
 * with nothing to save and no messages.
 */
public abstract class ModuleFragment extends BaseFragment {

    /** The record the module edits; see AppUtils.isNewRecordId. */
    long recordId = -1;
    /** Set while a save runs, so that no second save starts. */
    boolean saveInProgress = false;

    boolean isModified() {
        return false;
    }

    boolean isValid() {
        return true;
    }

    boolean isAutoSaveEnabled() {
        return false;
    }

    void saveChanges() {
    }

    /**
     * The names of the messages this module sends.
     */
    public List<String> getMessageSources() {
        return new ArrayList<String>();
    }

    /**
     * Logs an error met while showing the module or property itemId, and tells the user.
     */
    public static void reportError(Exception e, Context context, int itemId) {
        Log.e("ModuleFragment", "Error in item " + itemId, e);
        // Without a context only the log entry is written, so this can be called from a module
        // that is no longer attached.
        if (context != null) {
            DialogUtils.showShortToast(context, "Sorry - error showing item " + itemId);
        }
    }
}
