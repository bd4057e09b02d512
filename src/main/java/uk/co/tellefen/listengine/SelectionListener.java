/*
 * Callbacks for a general selection change and for ranges selected or deselected.
 */
package uk.co.tellefen.listengine;

public interface SelectionListener {

    void onSelectionChanged();

    void onRangeSelected(int from, int to);

    void onRangeDeselected(int from, int to);

}
