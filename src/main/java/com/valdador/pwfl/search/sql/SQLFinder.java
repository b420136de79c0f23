package com.valdador.pwfl.search.sql;

import com.valdador.pwfl.search.CountedResult;

import java.util.List;
import java.util.Map;

/**
 * Runs the native SQL query that an {@link SQLBuilder} defines. Rows come back as maps from column
 * alias to value, or as beans of the given type filled by alias; the counted variants return one
 * page (start, limit; null means unpaged) and the total over all pages.
 */
public interface SQLFinder {

	List<Map<String, Object>> find(SQLBuilder builder);

	CountedResult<Map<String, Object>> find(SQLBuilder builder, Integer start, Integer limit);

	<T> List<T> find(SQLBuilder builder, Class<T> type);

	<T> CountedResult<T> find(SQLBuilder builder, Class<T> type, Integer start, Integer limit);
}
