/*
 * Passes its constructor values to ActivityBoundDialog unchanged and answers true to
 * allowsReorder.
 */
package uk.co.tellefen.listengine;

public class CheckedItemDialog extends ActivityBoundDialog{

    @Override
    boolean allowsReorder() {
        return true;
    }

    public CheckedItemDialog(long masterAccountId, long itemId, String targetName) {

        super(masterAccountId, itemId, targetName);

    }
}
