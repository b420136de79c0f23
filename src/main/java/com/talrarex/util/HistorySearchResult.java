package com.talrarex.util;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A page of history search results with the number of results found.
 */
@Getter
@Setter
public class HistorySearchResult {
	private List<?> results;
	private int size;
}
