/*
 * Holds one operand choice for a calculated field's spinner. The source and field ids locate the
 * field, imported and importFieldId mark a field reached through a selection field, and toString
 * supplies the text the spinner displays.
 */
package uk.co.tellefen.listengine;

/**
 * A field offered in a field spinner (the operands of a calculated field). An imported field is a
 * field of the configuration that a selection field points at: its source is that configuration
 * and importFieldId the import row.
 */
public class FieldOption {

    private long sourceId;
    private long fieldId;
    /**
     * Starts as "" so that toString returns text even for an option whose caption was never set.
     */
    private String caption = "";
    private boolean imported;
    private long importFieldId;
    /**
     * Boxed, so it stays null until setOrder gives it a value.
     */
    private Long order;

    public FieldOption() {
    }

    public long getSourceId() {
        return sourceId;
    }

    public void setSourceId(long sourceId) {
        this.sourceId = sourceId;
    }

    public long getFieldId() {
        return fieldId;
    }

    public void setFieldId(long fieldId) {
        this.fieldId = fieldId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public boolean isImported() {
        return imported;
    }

    public void setImported(boolean imported) {
        this.imported = imported;
    }

    public long getImportFieldId() {
        return importFieldId;
    }

    public void setImportFieldId(long importFieldId) {
        this.importFieldId = importFieldId;
    }

    public void setOrder(Long order) {
        this.order = order;
    }

    /**
     * The spinner shows the caption.
     */
    @Override
    public String toString() {
        return caption;
    }
}
