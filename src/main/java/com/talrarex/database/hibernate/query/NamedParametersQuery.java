/*
 * Builds a native SQL query from a stored SQL string and binds named parameters to it, then hands
 * it to SqlNativeQuery, which adds scalars, paging and result mapping. Single values are bound
 * with setParameter and arrays with setParameterList. The constructors match the base class's
 * three scalar options (none, a map or a table), each with or without both parameter maps. The
 * maps can be replaced through the setters and are read again each time generateBaseQuery runs.
 */
package com.talrarex.database.hibernate.query;

import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.type.Type;

public class NamedParametersQuery extends SqlNativeQuery {

    /**
     * Maps a placeholder name to one value, bound with setParameter; null binds no single-value
     * parameters.
     */
    private Map<String, Object> parameters;
    /**
     * Maps a placeholder name to an array bound with setParameterList, so a name mapped to {1, 2,
     * 3} expands to three values inside an IN clause; null binds no lists.
     */
    private Map<String, Object[]> parametersLists;
    private final String query;

    public NamedParametersQuery(String query) {
        this.query = query;
    }

    public NamedParametersQuery(String query, Map<String, Object> parameters, Map<String, Object[]> parametersLists) {
        this(query);
        this.parameters = parameters;
        this.parametersLists = parametersLists;
    }

    public NamedParametersQuery(String query, Map<String, Type> scalars) {
        super(scalars);
        this.query = query;
    }

    public NamedParametersQuery(String query, Map<String, Type> scalars, Map<String, Object> parameters, Map<String, Object[]> parametersLists) {
        this(query, scalars);
        this.parameters = parameters;
        this.parametersLists = parametersLists;
    }

    public NamedParametersQuery(String query, Object[][] scalars) {
        super(scalars);
        this.query = query;
    }

    public NamedParametersQuery(String query, Object[][] scalars, Map<String, Object> parameters, Map<String, Object[]> parametersLists) {
        this(query, scalars);
        this.parameters = parameters;
        this.parametersLists = parametersLists;
    }

    /*
     getters and setters
     */
    public Map<String, Object> getParameters() {
        return parameters;
    }

    public Map<String, Object[]> getParametersLists() {
        return parametersLists;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    public void setParametersLists(Map<String, Object[]> parametersLists) {
        this.parametersLists = parametersLists;
    }

    @Override
    protected SQLQuery generateBaseQuery(Session session) throws HibernateException {
        // A new SQLQuery is created on every call, so the maps' contents at call time decide what
        // is bound.
        SQLQuery sqlQuery = session.createSQLQuery(this.query);
        if (parameters != null) {
            // Each key is used as a named placeholder, so it must match a :name placeholder in the
            // SQL string.
            for (String namedParameter : parameters.keySet()) {
                sqlQuery.setParameter(namedParameter, parameters.get(namedParameter));
            }
        }
        // Lists are bound after single values, so a name present in both maps ends up with the
        // list binding.
        if (parametersLists != null) {
            for (String namedParameterList : parametersLists.keySet()) {
                sqlQuery.setParameterList(namedParameterList, parametersLists.get(namedParameterList));
            }
        }
        return sqlQuery;
    }
}
