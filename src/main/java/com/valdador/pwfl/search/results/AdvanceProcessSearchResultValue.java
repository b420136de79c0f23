package com.valdador.pwfl.search.results;

import lombok.Value;

/**
 * One cell of a row of an advanced process search: the column (a process variable or a fixed column) and
 * its shown value.
 */
@Value
public class AdvanceProcessSearchResultValue {

	String column;

	String value;
}
