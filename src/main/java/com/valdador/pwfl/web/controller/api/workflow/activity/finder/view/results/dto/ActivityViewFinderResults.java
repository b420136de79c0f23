/*
 * Response body of the view-based activity search. data carries the rows of the requested page,
 * and total carries the count reported by the search result.
 */
package com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.results.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@ApiModel(description = "Search results container")
@Getter
@Setter
@AllArgsConstructor
public class ActivityViewFinderResults {
    @ApiModelProperty(value = "List of activity view results")
    private List<ActivityViewFinderResultsRow> data;
    /**
     * A primitive long, so total is always present in the body, with zero as its default rather
     * than null.
     */
    @ApiModelProperty(value = "Total number of results")
    private long total;
}
