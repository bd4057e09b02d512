/*
 * Package-private callbacks for a scroll starting and for each scrolled amount.
 */
package uk.co.tellefen.listengine;

interface ScrollListener {
    void onScrollStart();

    void onScrolled(int amount);
}
