/*
 * Plain data holder for one module picker row, carrying the module, its screen and the caption.
 * The picker sets the fields through the setters and reads them back. The row's kind follows from
 * moduleType and moduleId.
 */
package uk.co.tellefen.listengine;

/**
 * One row of the module picker: a module placed on a screen, a module type, or a group heading.
 * Group headings have module type -1; rows that no real module backs have module id 0.
 */
public class ListItem4 {

    private int moduleType;
    private long moduleId;
    /**
     * The strings start as "" so that a row built without names reads as empty text, not null.
     */
    private String moduleName = "";
    private String caption = "";
    /**
     * Boxed, so it is null until set; callers that unbox it must check for null first.
     */
    private Integer layoutPosition;
    private long screenId;
    private String screenTitle = "";

    public ListItem4() {
    }

    public int getModuleType() {
        return moduleType;
    }

    public void setModuleType(int moduleType) {
        this.moduleType = moduleType;
    }

    public long getModuleId() {
        return moduleId;
    }

    public void setModuleId(long moduleId) {
        this.moduleId = moduleId;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    /**
     * The text the picker shows for the row.
     */
    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /**
     * The module's position on its screen; for a module type row, the encoded group.
     */
    public Integer getLayoutPosition() {
        return layoutPosition;
    }

    public void setLayoutPosition(Integer layoutPosition) {
        this.layoutPosition = layoutPosition;
    }

    public long getScreenId() {
        return screenId;
    }

    public void setScreenId(long screenId) {
        this.screenId = screenId;
    }

    public String getScreenTitle() {
        return screenTitle;
    }

    public void setScreenTitle(String screenTitle) {
        this.screenTitle = screenTitle;
    }
}
