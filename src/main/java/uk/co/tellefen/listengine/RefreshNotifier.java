/*
 * Single refresh callback with no arguments, named onRefresh.
 */
package uk.co.tellefen.listengine;

public interface RefreshNotifier {
    void onRefresh();
}
