package com.valdador.pwfl.search;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One condition of a search: the property (column) compared, how ({@link FilterOperator}) and the value
 * (for BETWEEN a two-element list, start and end, either of which may be null).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SimpleFilter {
	private String property;
	private FilterOperator operator;
	private Object value;
}
