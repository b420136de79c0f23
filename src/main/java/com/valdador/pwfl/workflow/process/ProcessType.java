/*
 * Carries one process type as a plain bean that can be filled two ways: field by field through the
 * setters after the no-argument constructor, or all at once through the six-argument constructor.
 * It does no checks, so any field may be null.
 */
package com.valdador.pwfl.workflow.process;

/**
 * A kind of process the user can meet: one process definition of a loaded XPDL package, with the
 * names the package gives it and how the program shows it (abbreviation, icon colour).
 */
public class ProcessType {

    private String packageId;
    private String processDefId;
    private String name;
    private String description;
    private String translatedAbbreviation;
    private String iconColor;

    /**
     * Leaves every field null until the setters fill it.
     */
    public ProcessType() {
    }

    /**
     * All six parameters are Strings, so arguments given in the wrong order still compile; pass
     * them in the order the fields are declared.
     */
    public ProcessType(String packageId, String processDefId, String name, String description, String translatedAbbreviation,
            String iconColor) {
        this.packageId = packageId;
        this.processDefId = processDefId;
        this.name = name;
        this.description = description;
        this.translatedAbbreviation = translatedAbbreviation;
        this.iconColor = iconColor;
    }

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getProcessDefId() {
        return processDefId;
    }

    public void setProcessDefId(String processDefId) {
        this.processDefId = processDefId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTranslatedAbbreviation() {
        return translatedAbbreviation;
    }

    public void setTranslatedAbbreviation(String translatedAbbreviation) {
        this.translatedAbbreviation = translatedAbbreviation;
    }

    public String getIconColor() {
        return iconColor;
    }

    public void setIconColor(String iconColor) {
        this.iconColor = iconColor;
    }

    /**
     * Joins the package and definition ids with a dot, e.g. packageId "hr" and processDefId
     * "leave" give "hr.leave"; a null field prints as "null".
     */
    @Override
    public String toString() {
        return packageId + "." + processDefId;
    }
}
