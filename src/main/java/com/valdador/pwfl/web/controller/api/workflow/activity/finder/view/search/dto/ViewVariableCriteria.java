/*
 * One filter entry in a view search: an id naming what to filter on, and either a single value, a
 * list of values, or a from/to range used when isRangeActive is set.
 */
package com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.search.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@ApiModel(description = "Variable criteria for filtering")
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class ViewVariableCriteria {

    @ApiModelProperty(value = "Variable ID")
    String id;

    @ApiModelProperty(value = "List of search values")
    private String[] values;

    @ApiModelProperty(value = "Single search value")
    private String value;

    @ApiModelProperty(value = "Range filter from value")
    private String from;

    @ApiModelProperty(value = "Range filter to value")
    private String to;

    /**
     * Lombok names this boolean's accessors isRangeActive() and setRangeActive(), which Jackson
     * alone would map to "rangeActive"; the annotation keeps the JSON key as "isRangeActive".
     */
    @JsonProperty(value ="isRangeActive")
    @ApiModelProperty(value = "If set filters from and to will be used for text, numeric, date variables range query")
    private boolean isRangeActive;
}
