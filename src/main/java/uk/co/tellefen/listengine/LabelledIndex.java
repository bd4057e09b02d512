/*
 * Mutable pair of a text label and an integer index; the constructor's values replace the field
 * defaults of "" and -1.
 */
package uk.co.tellefen.listengine;

public class LabelledIndex {
    private String label = "";
    private int index = -1;

    public LabelledIndex(String label, int index) {
        setLabel(label);
        setIndex(index);
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
