/*
 * Immutable holder of one activity's process id, activity id and state.
 */
package com.valdador.pwfl.web.controller.api.workflow.activity.advanced;

import lombok.Value;

@Value
public class ActivityMetaDto {

    private final String processId;
    private final String activityId;
    private final String activityState;
}
