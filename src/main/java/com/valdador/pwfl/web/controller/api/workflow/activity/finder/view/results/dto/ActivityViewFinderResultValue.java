/*
 * Carries one id and value pair of a result row. It is listed in
 * ActivityViewFinderResultsRow.values, is mutable through setters and is built with the all-args
 * constructor.
 */
package com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.results.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@ApiModel(description = "Single result value")
@Getter
@Setter
@AllArgsConstructor
public class ActivityViewFinderResultValue {
    @ApiModelProperty(value = "Result value ID")
    private String id;
    @ApiModelProperty(value = "Result value")
    private String value;
}
