/*
 * Holds an option row's id, fixed at construction.
 */
package uk.co.tellefen.listengine;

/**
 * An option row that ModuleListFragment looks up by its id (getId()).
 */
public class OptionEntry {

    private final String id;

    public OptionEntry(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
