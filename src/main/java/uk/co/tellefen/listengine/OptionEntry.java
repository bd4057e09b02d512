package uk.co.tellefen.listengine;

/**
 * An option row that ModuleListFragment looks up by its id (c()).
 */
public class OptionEntry {

    private final String id;

    public OptionEntry(String id) {
        this.id = id;
    }

    public String c() {
        return id;
    }
}
