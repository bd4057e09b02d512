package uk.co.tellefen.listengine;

/**
 * Argument keys of the text dialogs that ItemEditFragment opens.
 */
public class DialogKeys {

    /** long: the item whose text is edited. */
    public static final String ARG_ITEM_ID = "ITEMID";

    /** boolean: show the text on ruled lines. */
    public static final String ARG_LINED_TEXT = "LINEDTEXT";

    /** int: the field the text goes back to; it is also the dialog's request code. */
    public static final String ARG_FIELD_TYPE = "FIELDTYPE";
}
