/*
 * Carries one field's definition and value between storage and the screens, as a plain holder with
 * no behaviour beyond getters and setters. The three public constructors build text-like, tickbox
 * and selection fields. Each goes through the private constructor for the shared definition and
 * then stores only the value its kind uses. Calculated fields keep their operator and operand ids,
 * and imported fields record their source configuration field and parent field. Ids default to -1
 * and most flags to false, so an object made by the one-argument constructor is an unstored blank
 * that setters fill in.
 */
package uk.co.tellefen.listengine;

/**
 * One field of a list item, as its data configuration defines it, with the item's value for it.
 * Field types: 1 and 13 text, 2 and 7 selection of an item of another list, 3 date, 4 tickbox,
 * 5 time, 6 number, 8 and 12 calculated, 9 constant, 10 running total, 11 calculated summary.
 * A date or time is kept apart from the text value, and so are the tick and the selection. An
 * imported field is one of the fields of the item that a selection field points at, shown under
 * the selection field.
 */
public class ConfigField {

    /**
     * Stays -1 until setItemFieldId records the stored row.
     */
    private long itemFieldId = -1;
    private long configFieldId = -1;
    private long configId = -1;
    /**
     * Text value; the constructors leave it null for date, time, tickbox and selection fields.
     */
    private String value;
    private String dateTime;
    private boolean ticked;
    private int selectionListId;
    private int selectionId;
    private String selectionText;
    /**
     * Only the one-argument constructor keeps this 0; the others copy their argument, which may be
     * null.
     */
    private Integer fieldType = 0;
    /**
     * The other constructors overwrite this with their argument, which may be null.
     */
    private String caption = "";
    private boolean keyField;
    /**
     * No setter exists, so the position is fixed at construction, and so are keyField, imported
     * and configId.
     */
    private int seqNum;
    private boolean imported;
    private int precision;
    /**
     * Starts true and changes only through setOptionFlag.
     */
    private boolean optionFlag = true;
    private Integer aggregates = 0;
    private String operator;
    private int operand1FieldId;
    private int operand2FieldId;
    private int operand1SelectionId;
    private int operand2SelectionId;
    private boolean dateTimeDefault;
    private String initialValue;
    private Double rollingValue;
    private Metrics metrics;
    /**
     * Both stay -1 until their setters are called.
     */
    private long sourceConfigFieldId = -1;
    private long parentItemFieldId = -1;

    public ConfigField(boolean imported) {
        this.imported = imported;
    }

    /**
     * A text, number, constant, date or time field. For a date (3) or time (5) the text is the
     * date/time value.
     */
    public ConfigField(int itemFieldId, int configId, int configFieldId, String value, Integer fieldType,
                       String caption, boolean keyField, int seqNum, boolean imported) {
        // The public constructors take configId before configFieldId, but they pass both to the
        // private constructor in its own order, so each value lands in the field of the same name.
        this(itemFieldId, configFieldId, configId, fieldType, caption, keyField, seqNum, imported);
        // A null field type is stored as text. Type 3 or 5 fills dateTime and leaves value null;
        // any other type does the reverse.
        if (fieldType != null && (fieldType.intValue() == 3 || fieldType.intValue() == 5)) {
            this.dateTime = value;
        } else {
            this.value = value;
        }
    }

    /**
     * A tickbox field.
     */
    public ConfigField(int itemFieldId, int configId, int configFieldId, boolean ticked, Integer fieldType,
                       String caption, boolean keyField, int seqNum, boolean imported) {
        // Only the tick is set; value and dateTime stay null.
        this(itemFieldId, configFieldId, configId, fieldType, caption, keyField, seqNum, imported);
        this.ticked = ticked;
    }

    /**
     * A selection field: the list it selects from, the selected item and that item's title.
     */
    public ConfigField(int itemFieldId, int configId, int configFieldId, int selectionListId, int selectionId,
                       String selectionText, Integer fieldType, String caption, boolean keyField, int seqNum,
                       boolean imported) {
        // The three selection values are set together; value, dateTime and the tick keep their
        // defaults.
        this(itemFieldId, configFieldId, configId, fieldType, caption, keyField, seqNum, imported);
        this.selectionListId = selectionListId;
        this.selectionId = selectionId;
        this.selectionText = selectionText;
    }

    /**
     * The shared definition step for every public constructor except the one-argument one; it
     * overrides the field defaults, including imported.
     */
    private ConfigField(int itemFieldId, int configFieldId, int configId, Integer fieldType, String caption,
                        boolean keyField, int seqNum, boolean imported) {
        this.itemFieldId = itemFieldId;
        this.configFieldId = configFieldId;
        this.configId = configId;
        this.fieldType = fieldType;
        this.caption = caption;
        this.keyField = keyField;
        this.seqNum = seqNum;
        this.imported = imported;
    }

    /**
     * The item's row for this field, -1 before it is stored.
     */
    public long getItemFieldId() {
        return itemFieldId;
    }

    public void setItemFieldId(long itemFieldId) {
        this.itemFieldId = itemFieldId;
    }

    /**
     * The field's row in the data configuration.
     */
    public long getConfigFieldId() {
        return configFieldId;
    }

    public void setConfigFieldId(long configFieldId) {
        this.configFieldId = configFieldId;
    }

    /**
     * The data configuration the field belongs to.
     */
    public long getConfigId() {
        return configId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The value of a date or time field.
     */
    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    /**
     * The list a selection field selects from.
     */
    public int getSelectionListId() {
        return selectionListId;
    }

    /**
     * The selected item, 0 when none is selected.
     */
    public int getSelectionId() {
        return selectionId;
    }

    public void setSelectionId(int selectionId) {
        this.selectionId = selectionId;
    }

    /**
     * The title of the selected item.
     */
    public String getSelectionText() {
        return selectionText;
    }

    public void setSelectionText(String selectionText) {
        this.selectionText = selectionText;
    }

    /**
     * May be null when a public constructor was given null.
     */
    public Integer getFieldType() {
        return fieldType;
    }

    public void setFieldType(Integer fieldType) {
        this.fieldType = fieldType;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /**
     * The field's position in its configuration.
     */
    public int getSeqNum() {
        return seqNum;
    }

    /**
     * Decimal places of a calculated value.
     */
    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    /**
     * The flags of the statistics shown for the field (see DialogUtils.has*Flag).
     */
    public Integer getAggregates() {
        return aggregates;
    }

    public void setAggregates(Integer aggregates) {
        this.aggregates = aggregates;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public int getOperand1FieldId() {
        return operand1FieldId;
    }

    public void setOperand1FieldId(int operand1FieldId) {
        this.operand1FieldId = operand1FieldId;
    }

    public int getOperand2FieldId() {
        return operand2FieldId;
    }

    public void setOperand2FieldId(int operand2FieldId) {
        this.operand2FieldId = operand2FieldId;
    }

    public int getOperand1SelectionId() {
        return operand1SelectionId;
    }

    public void setOperand1SelectionId(int operand1SelectionId) {
        this.operand1SelectionId = operand1SelectionId;
    }

    public int getOperand2SelectionId() {
        return operand2SelectionId;
    }

    public void setOperand2SelectionId(int operand2SelectionId) {
        this.operand2SelectionId = operand2SelectionId;
    }

    /**
     * The start of a running total.
     */
    public String getInitialValue() {
        return initialValue;
    }

    public void setInitialValue(String initialValue) {
        this.initialValue = initialValue;
    }

    /**
     * The running total of the field's values up to this item.
     */
    public void setRollingValue(Double rollingValue) {
        this.rollingValue = rollingValue;
    }

    public Metrics getMetrics() {
        return metrics;
    }

    public void setMetrics(Metrics metrics) {
        this.metrics = metrics;
    }

    /**
     * For an imported field, the configuration of the item it came with.
     */
    public long getSourceConfigFieldId() {
        return sourceConfigFieldId;
    }

    public void setSourceConfigFieldId(long sourceConfigFieldId) {
        this.sourceConfigFieldId = sourceConfigFieldId;
    }

    /**
     * For an imported field, the selection field it is shown under.
     */
    public long getParentItemFieldId() {
        return parentItemFieldId;
    }

    public void setParentItemFieldId(long parentItemFieldId) {
        this.parentItemFieldId = parentItemFieldId;
    }

    public boolean isTicked() {
        return ticked;
    }

    public void setTicked(boolean ticked) {
        this.ticked = ticked;
    }

    /**
     * Key fields identify and sort the item.
     */
    public boolean isKeyField() {
        return keyField;
    }

    public boolean isImported() {
        return imported;
    }

    /**
     * Whether the field is shown in the list (a choice for calculated and constant fields, on for the others).
     */
    public boolean getOptionFlag() {
        return optionFlag;
    }

    public void setOptionFlag(boolean optionFlag) {
        this.optionFlag = optionFlag;
    }

    /**
     * Whether a new item's date or time starts at now.
     */
    public boolean isDateTimeDefault() {
        return dateTimeDefault;
    }

    public void setDateTimeDefault(boolean dateTimeDefault) {
        this.dateTimeDefault = dateTimeDefault;
    }
}
