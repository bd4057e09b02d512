package uk.co.tellefen.listengine;

/**
 * Argument keys of the text dialogs that ItemEditFragment opens.
 */
public class DialogKeys {

    /** long: the module whose text is edited; its fragment is tagged with this id. */
    public static final String ARG_ITEM_ID = BaseDialogFragment2.KEY_MODULE_ID;

    /** boolean: show the text on ruled lines; the dialog reads it as OVRDIS and hands it back. */
    public static final String ARG_LINED_TEXT = "OVRDIS";

    /** int: the field the text goes back to; it is also the dialog's request code. */
    public static final String ARG_FIELD_TYPE = BaseDialogFragment2.KEY_PROPERTY_TYPE;
}
