/*
 * Callback reporting that the toggle at a given position turned on or off.
 */
package uk.co.tellefen.listengine;

public interface BooleanIntListener {
    void onChanged(int position, boolean isToggledOn);
}
