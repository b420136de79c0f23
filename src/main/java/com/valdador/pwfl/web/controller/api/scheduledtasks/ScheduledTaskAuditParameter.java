/*
 * Turns one scheduled-task parameter into a small audit record of an id, a position and a value,
 * built either from a request ParameterInfo or from a stored parameter entity. toString renders it
 * as "id -> value", preferring the component parameter id and falling back to the position. For
 * stored entities, ScheduledTaskHelper decides whether a component id exists and how the value is
 * turned into text.
 */
package com.valdador.pwfl.web.controller.api.scheduledtasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskHelper;
import com.valdador.pwfl.web.controller.api.scheduledtasks.dto.ParameterInfo;

import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

@Builder
@Getter
public class ScheduledTaskAuditParameter {
    private String componentParameterId;
    private Integer position;
    private String value;

    /**
     * The value comes from calling toString on the request value.
     */
    public static ScheduledTaskAuditParameter from(ParameterInfo parameterInfo) {
        return ScheduledTaskAuditParameter.builder()
                .componentParameterId(parameterInfo.getComponentParameterId())
                .position(parameterInfo.getPosition())
                .value(parameterInfo.getValue().toString())
                .build();
    }

    /**
     * With a component parameter id the value is read in component form; without one the id stays
     * null, the value is read in non-component form, and toString then falls back to the position.
     */
    public static ScheduledTaskAuditParameter from(ScheduledTasksParametersTable parameterEntity, ScheduledTaskHelper scheduledTaskHelper) {
        return scheduledTaskHelper.findComponentParameterId(parameterEntity)
                .map(componentParameterId -> ScheduledTaskAuditParameter.builder()
                        .componentParameterId(componentParameterId)
                        .position(parameterEntity.getParameter_position())
                        .value(convertValueToString(parameterEntity, true, scheduledTaskHelper))
                        .build()
                )
                .orElseGet(() -> ScheduledTaskAuditParameter.builder()
                        .position(parameterEntity.getParameter_position())
                        .value(convertValueToString(parameterEntity, false, scheduledTaskHelper))
                        .build()
                );

    }

    /**
     * Array parameters join every value as "[a, b]", an empty array giving "[]"; other parameters
     * use the helper's single value as it is.
     */
    private static String convertValueToString(ScheduledTasksParametersTable parameterEntity, boolean isComponent, ScheduledTaskHelper scheduledTaskHelper) {
        boolean isArray = scheduledTaskHelper.isArray(parameterEntity);
        if (isArray) {
            return scheduledTaskHelper.getParameterValues(parameterEntity, isComponent).stream()
                    .collect(Collectors.joining(", ", "[", "]"));
        } else {
            return scheduledTaskHelper.getParameterValue(parameterEntity, isComponent);
        }
    }

    @Override
    public String toString() {
        // A blank or null id uses the position instead, e.g. position 2 with value "x" prints "2
        // -> x", and a null position prints "null".
        String id = StringUtils.isNotBlank(componentParameterId) ? componentParameterId : String.valueOf(position);

        return String.format("%s -> %s", id, value);
    }
}
