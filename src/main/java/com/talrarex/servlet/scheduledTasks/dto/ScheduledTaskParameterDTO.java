/*
 * Builds transfer objects for scheduled-task parameters, either from a stored parameter row or
 * from a loosely typed map. The row-based factory copies id, type, value and position, and the
 * overload taking a class name calls it first and then, for component tasks, replaces the value
 * with the split-out raw value and records the component parameter id. The map-based factory also
 * fills the annotation name and description, which the row-based factories leave null.
 */
package com.talrarex.servlet.scheduledTasks.dto;

import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.util.scheduledTasks.ScheduledTasksUtils;

import java.util.Map;

public class ScheduledTaskParameterDTO {

    private Long id;
    private String type;
    private String value;
    private Integer position;
    private String annotationName;
    private String annotationDesc;
    /**
     * Filled only by the two-argument row factory when the class name marks a component task,
     * otherwise null.
     */
    private String componentParameterId;

    /**
     * The annotation fields and componentParameterId stay null here.
     */
    public static ScheduledTaskParameterDTO valueOf(ScheduledTasksParametersTable parameter){
        ScheduledTaskParameterDTO dto = new ScheduledTaskParameterDTO();
        dto.id = parameter.getId();
        dto.type = parameter.getParameter_type();
        dto.value = parameter.getParameter_value();
        dto.position = parameter.getParameter_position();

        return dto;
    }
    public static ScheduledTaskParameterDTO valueOf(ScheduledTasksParametersTable parameter, String classname){
        // The plain copy runs first, so non-component classes keep the stored value exactly as
        // read.
        ScheduledTaskParameterDTO dto = ScheduledTaskParameterDTO.valueOf(parameter);
        // Component tasks store the parameter id together with its value
        if(ScheduledTasksUtils.isComponent(classname)){
            String id = ScheduledTasksUtils.getComponentParameterId(parameter);
            String rawValue = ScheduledTasksUtils.getComponentValue(parameter);

            dto.setValue(rawValue);
            dto.setComponentParameterId(id);
        }
        return dto;
    }

    /**
     * componentParameterId is never read from the map and stays null.
     */
    public static ScheduledTaskParameterDTO valueOf(Map<String, Object> map) {
        ScheduledTaskParameterDTO dto = new ScheduledTaskParameterDTO();

        // Each cast throws ClassCastException if the entry has another type, e.g. an Integer under
        // "id" instead of a Long, while a missing key just leaves the field null.
        dto.id = (Long) map.get("id");
        dto.type = (String) map.get("type");
        dto.value = (String) map.get("value");
        dto.position = (Integer) map.get("position");

        dto.annotationName = (String) map.get("annotationName");
        dto.annotationDesc = (String) map.get("annotationDesc");

        return dto;
    }

    // Not implemented, always returns null
    public ScheduledTasksParametersTable toScheduledTasksParametersTable() {
        return null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public String getAnnotationName() {
        return annotationName;
    }

    public void setAnnotationName(String annotationName) {
        this.annotationName = annotationName;
    }

    public String getAnnotationDesc() {
        return annotationDesc;
    }

    public void setAnnotationDesc(String annotationDesc) {
        this.annotationDesc = annotationDesc;
    }

    public String getComponentParameterId() {
        return componentParameterId;
    }

    public void setComponentParameterId(String componentParameterId) {
        this.componentParameterId = componentParameterId;
    }
}
