package com.valdador.cuf.sql.query;

import com.valdador.pwfl.search.CountedResult;

import java.util.List;
import java.util.Map;

/**
 * Interface for executing queries.
 *
 */
public interface QueryExecutor {

    /**
     * Executes SQL INSERT, UPDATE or DELETE statement.
     *
     * @param query SQL query definition
     * @return Number of affected rows
     */
    public int executeUpdate(DMLQuery query);

    /**
     * Executes SQL SELECT statement.
     * 
     * @param query SQL query definition
     * @return Database records in format defined by {@link Map}
     */
	public List<Map<String, Object>> list(SelectQuery query);

    /**
     * Executes SQL SELECT statement with paging.
     * 
     * @param query SQL query definition
     * @param start Defines the beginning of paging. Use null to ignore this parameter
     * @param limit Defines the maximum number of records in paging. Use null to ignore this parameter 
     * @return {@link CountedResult} of {@link Map}'s where results and total size are stored
     */
    public CountedResult<Map<String, Object>> list(SelectQuery query, Integer start, Integer limit);

}
