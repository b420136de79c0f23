/*
 * Immutable search-result export row: its process and activity ids plus that row's values.
 */
package com.valdador.pwfl.web.dto.workflow.search;

import com.valdador.pwfl.search.results.AdvanceProcessSearchResultValue;

import java.util.List;

import lombok.Value;

@Value
public class SearchResultsRowExportDto {
  String processId;
  String activityId;
  List<AdvanceProcessSearchResultValue> values;
}
