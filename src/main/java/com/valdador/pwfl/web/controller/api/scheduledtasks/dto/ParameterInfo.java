package com.valdador.pwfl.web.controller.api.scheduledtasks.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One parameter of a scheduled task as the editing screen sends it: its position in the task method's parameter
 * list, the parameter id when the task is a component's, and the value (a text, or a list of texts for an array
 * parameter).
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ParameterInfo {

    private Integer position;
    private String componentParameterId;
    private Object value;
}
