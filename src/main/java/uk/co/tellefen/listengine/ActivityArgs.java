/*
 * Holds one remembered page index for a module id. keyFor turns the id into its decimal string, so
 * getKey of an entry always equals keyFor of the same id, and AppContextProvider can find the
 * entry by that key. getValue and getIndex both read the one mutable index field that setValue
 * changes.
 */
package uk.co.tellefen.listengine;

/**
 * A page index remembered for a module (or -1 for none) while the app runs: which pager page or
 * slide it last showed. AppContextProvider keeps these entries, found by their key.
 */
public class ActivityArgs {

    private final long id;
    private int index;

    public ActivityArgs(long id, int index) {
        this.id = id;
        this.index = index;
    }

    public static String keyFor(long id) {
        return String.valueOf(id);
    }

    public String getKey() {
        return keyFor(id);
    }

    public int getValue() {
        return index;
    }

    public void setValue(int value) {
        this.index = value;
    }

    public int getIndex() {
        return index;
    }
}
