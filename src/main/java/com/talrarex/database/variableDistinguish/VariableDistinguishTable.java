/*
 * Hibernate maps each instance to one row of pm_variable_distinguish. Apart from the generated id,
 * every field is a String. The view and the variable are referred to by id strings rather than by
 * entity links, so this mapping does not check that they exist.
 */
package com.talrarex.database.variableDistinguish;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A distinction of a view's variable: how a row of the user view is shown (colour, image, format)
 * when the variable's value meets the stored conditions. variableValue holds the conditions (JSON
 * since the conditions editor, a plain "from" value before), variableValue2 the old "to" value.
 */
@Entity
@Table(name = "pm_variable_distinguish")
public class VariableDistinguishTable {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    /**
     * This is a plain string key, not a relation; rows are matched to a view by comparing this
     * value.
     */
    @Column(name = "view_id")
    private String viewId;

    @Column(name = "image_path", length = 1000)
    private String imagePath;

    /**
     * This is a plain string like viewId. variableName is stored beside it and is not derived from
     * it.
     */
    @Column(name = "variable_id")
    private String variableId;

    @Column(name = "variable_name")
    private String variableName;

    private String color;

    @Column(name = "variable_view_type")
    private String variableViewType;

    @Column(name = "variable_format")
    private String variableFormat;

    /**
     * The length of 4000 leaves room for a JSON set of conditions. The same column may still hold
     * a plain value, so any code reading it must accept both forms.
     */
    @Column(name = "variable_value", length = 4000)
    private String variableValue;

    /**
     * This column holds only the old "to" value, which goes with a plain value in variableValue.
     */
    @Column(name = "variable_value2", length = 4000)
    private String variableValue2;

    public VariableDistinguishTable() {
    }

    /**
     * All nine arguments are Strings, so swapping two of them still compiles and silently stores a
     * value in the wrong column. They must follow the order of the fields. The id stays null until
     * the row is saved.
     */
    public VariableDistinguishTable(String viewId, String imagePath, String variableId, String variableName, String color,
            String variableViewType, String variableFormat, String variableValue, String variableValue2) {
        this.viewId = viewId;
        this.imagePath = imagePath;
        this.variableId = variableId;
        this.variableName = variableName;
        this.color = color;
        this.variableViewType = variableViewType;
        this.variableFormat = variableFormat;
        this.variableValue = variableValue;
        this.variableValue2 = variableValue2;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getViewId() {
        return viewId;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getVariableId() {
        return variableId;
    }

    public void setVariableId(String variableId) {
        this.variableId = variableId;
    }

    public String getVariableName() {
        return variableName;
    }

    public void setVariableName(String variableName) {
        this.variableName = variableName;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getVariableViewType() {
        return variableViewType;
    }

    public void setVariableViewType(String variableViewType) {
        this.variableViewType = variableViewType;
    }

    public String getVariableFormat() {
        return variableFormat;
    }

    public void setVariableFormat(String variableFormat) {
        this.variableFormat = variableFormat;
    }

    public String getVariableValue() {
        return variableValue;
    }

    public void setVariableValue(String variableValue) {
        this.variableValue = variableValue;
    }

    public String getVariableValue2() {
        return variableValue2;
    }

    public void setVariableValue2(String variableValue2) {
        this.variableValue2 = variableValue2;
    }
}
