/*
 * Pairs a fixed caption index, which PropertySelectionAdapter uses to look up the label, with a
 * ticked state that can change.
 */
package uk.co.tellefen.listengine;

/**
 * A property that can be ticked in the properties picker; the caption index names it.
 */
public class PropertySelectionItem {

    private final int captionIndex;
    private boolean selected;

    public PropertySelectionItem(int captionIndex, boolean selected) {
        this.captionIndex = captionIndex;
        this.selected = selected;
    }

    public int getCaptionIndex() {
        return captionIndex;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
