/*
 * Holds a label, position, tag and count, and converts them to and from one semicolon-separated
 * string. codeFor maps three numeric type values to two-letter codes.
 */
package uk.co.tellefen.listengine;

public class ItemRef {

    private String label;
    private int position;
    private String tag;
    private int count;


    public ItemRef(String label, int position, String tag, int count) {
        this.label = label;
        this.position = position;
        this.tag = tag;
        this.count = count;
    }

    /**
     * Example: label "Tasks", position 2, tag "OT", count 5 gives "Tasks;2;OT;5". An empty label
     * yields "" whatever the other fields are. Label and tag must contain no semicolons for parse
     * to read the text back.
     */
    public static String serialize(ItemRef itemRef) {
        String text = "";

        if (!itemRef.getLabel().equals("")) {
            text = itemRef.getLabel() + ";" + Integer.toString(itemRef.getPosition()) +
                ";" + itemRef.getTag() + ";" + Integer.toString(itemRef.getCount());
        }

        return text;
    }

    /**
     * Returns null unless the split gives exactly four parts. Integer.valueOf throws
     * NumberFormatException when the position or count is not numeric.
     */
    public static ItemRef parse(String text) {
        ItemRef itemRef = null;
        String[] splits = text.split(";");

        if (splits.length == 4) {
            itemRef = new ItemRef(splits[0], Integer.valueOf(splits[1]),
                splits[2], Integer.valueOf(splits[3]));
        }

        return itemRef;
    }

    public String getLabel() {
        return label;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getCount() {
        return count;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Only 104, 105 and 106 have codes; every other type yields the empty string.
     */
    public static String codeFor(int type) {
        String code = "";

        switch (type) {
            case 104:
                code = "OT";
                break;

            case 105:
                code = "OL";
                break;

            case 106:
                code = "OC";
                break;

        }

        return code;
    }
}
