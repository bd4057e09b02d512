/*
 * Callbacks for a fragment attaching at a list position and detaching from it.
 */
package uk.co.tellefen.listengine;

public interface AttachmentListener {

    void onAttached(BaseFragment fragment, int listPosition);

    void onDetached(int listPosition);
}
