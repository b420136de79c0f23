package com.valdador.pwfl.web.controller.api.scheduledtasks.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One parameter of a scheduled task as the task list shows it: position, name, type, description, the component
 * parameter id (for a component's task) and the stored value.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ScheduledTaskParameterDto {

    private Integer position;
    private String name;
    private String type;
    private String description;
    private String componentParameterId;
    private Object value;
    private boolean array;

    /** "name: value" (the position where the parameter has no name), as the task's text lists it. */
    @Override
    public String toString() {
        return (name != null ? name : String.valueOf(position)) + ": " + value;
    }
}
