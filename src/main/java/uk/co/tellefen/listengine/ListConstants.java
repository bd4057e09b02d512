/*
 * Exposes the shared -1 sentinel under three names: no parent, the default parent id, and the top
 * item's configuration id.
 */
package uk.co.tellefen.listengine;

/**
 * The hierarchical list screen under the name the list code uses for its constants: a list
 * opened without a parent is a top-level list, and the top item reads the default configuration.
 */
public class ListConstants extends ListConfigActivity {
    static final int NO_PARENT_ID = -1;
    static final int defaultParentId = NO_PARENT_ID;
    static final int TOP_ITEM_CONFIGID = NO_PARENT_ID;
}
