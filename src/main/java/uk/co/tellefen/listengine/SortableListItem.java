/*
 * Carries the display strings and sort data of one list row and orders rows either by a string key
 * or by a long number, as chosen by the mode given at construction.
 */
package uk.co.tellefen.listengine;

/**
 * A list row that can be sorted by its sort key or by its numeric value.
 */
class SortableListItem implements Comparable
{
    private String name = "";
    private String description = "";
    private String sortKey = "";
    private String value = "";
    private long numericValue = 0;
    private int sortMode = 1;
    private String extra = "";
    private int position = -1;

    @Override
    public int compareTo(Object o) {
        // The cast throws ClassCastException when the other object is not a SortableListItem.
        return compareWith((SortableListItem)o);
    }

    public SortableListItem(String name, String sortKey, String description, String value, int mode, long number, String extra, int rowIndex)
    {
        this.name = name;
        this.description = description;
        this.value = value;
        this.sortMode = mode;
        this.numericValue = number;
        setSortKey(sortKey);
        setExtra(extra);
        setPosition(rowIndex);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getValue() {
        return value;
    }

    //Modes 6 and 7 sort by numeric value ascending and descending, others by sort key
    public int compareWith(SortableListItem arg2)
    {
        // Only this item's mode is read, so items built with different modes can order differently
        // depending on which one is compared first. Example in mode 7: values 5 and 9 give 1, so 5
        // sorts after 9.
        switch(sortMode)
        {
            case 6:
                if (getNumericValue() < arg2.numericValue) {return -1;}
                else if (getNumericValue() > arg2.numericValue) {return 1;}
                else {return 0;}
            case 7:
                if (getNumericValue() > arg2.numericValue) {return -1;}
                else if (getNumericValue() < arg2.numericValue) {return 1;}
                else {return 0;}
            default: break;
        }
        // Any other mode uses String.compareTo, which is case sensitive and throws
        // NullPointerException if either key is null.
        return this.sortKey.compareTo(arg2.sortKey);
    }

    public long getNumericValue() {
        return numericValue;
    }

    public String getSortKey() {
        return sortKey;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
