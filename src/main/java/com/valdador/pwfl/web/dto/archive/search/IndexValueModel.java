/*
 * Holds an index's combo choices, type name and range flag; JSON output names the flag
 * isRangeActive.
 */
package com.valdador.pwfl.web.dto.archive.search;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Builder;

@Builder
record IndexValueModel(IndexComboValueModel[] comboValues,
					   String type,
					   @JsonProperty("isRangeActive") boolean isRangeActive) {
}
