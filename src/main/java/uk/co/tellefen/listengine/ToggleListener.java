/*
 * Toggles a state and reports whether it is currently toggled.
 */
package uk.co.tellefen.listengine;

public interface ToggleListener {
    void onToggle();
    boolean isToggled();
}
