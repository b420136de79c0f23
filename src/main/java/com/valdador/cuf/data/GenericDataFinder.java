package com.valdador.cuf.data;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Sorter;

import java.util.List;

/**
 * A finder of rows of type T by filters of type F, sorted and paged; the result holds the page and
 * the total number of rows that match.
 */
public interface GenericDataFinder<T, F> {

	CountedResult<T> find(List<F> filters, List<Sorter> sorters, Integer start, Integer limit);
}
