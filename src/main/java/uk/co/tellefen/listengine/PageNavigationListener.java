/*
 * Package-private callbacks for moving to the previous or the next page.
 */
package uk.co.tellefen.listengine;

interface PageNavigationListener {
    void onPrevious();
    void onNext();
}
