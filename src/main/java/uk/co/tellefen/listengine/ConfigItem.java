/*
 * An immutable value object that pairs a configuration's stored title, shown label, id and system
 * flag.
 */
package uk.co.tellefen.listengine;

/**
 * A data configuration as the configuration spinner lists it.
 */
public class ConfigItem {

    /** The title as stored. */
    public final String title;
    /** The title shown, after NameOverrides. */
    public final String label;
    public final long configId;
    /** A system configuration cannot be chosen, except the default one. */
    public final boolean isSystem;

    public ConfigItem(String title, String label, int configId, boolean isSystem) {
        this.title = title;
        this.label = label;
        // The int id passed in is widened to long.
        this.configId = configId;
        this.isSystem = isSystem;
    }
}
