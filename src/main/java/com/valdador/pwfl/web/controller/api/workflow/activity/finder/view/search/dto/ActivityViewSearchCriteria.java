/*
 * Request body for an activity view search: three lists of ViewVariableCriteria filters, one for
 * variables and one each for activity and process header columns. Lombok generates the accessors
 * and both constructors, and the Swagger annotations document each field.
 */
package com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.search.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@ApiModel(description = "Container for DTO objects")
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class ActivityViewSearchCriteria {

    @ApiModelProperty(value = "List of variable criteria")
    List<ViewVariableCriteria> variableCriteria;

    /**
     * Each entry's id is expected to be one of the activity header ids listed in the description,
     * and its value one of the listed states when it filters on activityState.
     */
    @ApiModelProperty(value = "Correct activity header ids are: [activityName, activityState, activityPerformer, activityCreatedDate, activityFinishedDate, activityDeadlineTimeDays, activityDeadlineName]. " +
            "Correct activity states are: [open.running, open.not_running.not_started, open.not_running.suspended, open%, closed.completed, closed.terminated, closed.aborted ]")
    List<ViewVariableCriteria> activityCriteria;

    @ApiModelProperty(value = "Correct process header ids are: [processName, processState, processType, processDescription, processInitiator, processCreatedData, processFinishedDate, processDeadlineTimeDays]. " +
            "Correct process states are: [open.running, open.not_running.not_started, open.not_running.suspended, closed.completed, closed.terminated, closed.aborted ]")
    List<ViewVariableCriteria> processCriteria;
}
