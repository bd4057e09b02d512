package uk.co.tellefen.listengine;

/**
 * The object a PropertiesDialog reports to; the dialog keeps it but calls nothing on it.
 */
public interface PropertiesCallback {
}
