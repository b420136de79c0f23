/*
 * Select statement definition that adds to DMLQuery an optional separate count query and a map
 * from column alias to SQL type. The one-argument constructor leaves the count query null. Scalars
 * start as an empty HashMap, so addScalar works without setScalars, and adding the same alias
 * twice keeps the later type.
 */
package com.valdador.cuf.sql.query;

import com.valdador.cuf.sql.query.type.SqlType;

import java.util.HashMap;
import java.util.Map;

/**
 * Used to create SQL queries with usage of {@link QueryExecutor}
 *
 */
public class SelectQuery extends DMLQuery {
    
    private String countQuery;
    private Map<String, SqlType> scalars = new HashMap<String, SqlType>();

    public SelectQuery() {
        super();
    }
    
    public SelectQuery(String query) {
        setQuery(query);
    }
    
    public SelectQuery(String query, String countQuery) {
        setQuery(query);
        this.countQuery = countQuery;
    }
    
    public Map<String, SqlType> getScalars() {
        return scalars;
    }

    public void setScalars(Map<String, SqlType> scalars) {
        this.scalars = scalars;
    }

    public void addScalar(String alias, SqlType type) {
        scalars.put(alias, type);
    }

    public String getCountQuery() {
        return countQuery;
    }

    public void setCountQuery(String countQuery) {
        this.countQuery = countQuery;
    }

}
