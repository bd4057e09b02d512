/*
 * Package-private callbacks for state changes, showing, completion and a password change.
 */
package uk.co.tellefen.listengine;

interface ViewStateListener {
    void onStateChanged(boolean value, int which);

    void onShow();

    void onComplete();

    void onPasswordChanged();
}
