/*
 * Single refresh callback with no arguments, named onRefresh2.
 */
package uk.co.tellefen.listengine;

public interface RefreshListener {
    void onRefresh2();
}
