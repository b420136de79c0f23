/*
 * Describes one activity in the search response: the ids of its process, process definition,
 * activity and activity definition, plus the view's values. It can be built through the Lombok
 * builder or the constructors and changed through setters.
 */
package com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.results.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.Singular;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ApiModel(description = "Single activity view result row")
public class ActivityViewFinderResultsRow {
    @ApiModelProperty(value = "Process ID")
    String processId;
    @ApiModelProperty(value = "Process definition ID")
    String processDefinitionId;
    @ApiModelProperty(value = "Activity ID")
    String activityId;
    @ApiModelProperty(value = "Activity definition ID")
    String activityDefinitionId;

    @Singular
    @ApiModelProperty(value = "List of result values")
    List<ActivityViewFinderResultValue> values;

}
