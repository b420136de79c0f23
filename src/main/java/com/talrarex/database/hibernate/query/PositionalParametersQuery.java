/*
 * Builds a native SQL query whose "?" placeholders are filled in array order, and leaves scalars,
 * paging and result mapping to SqlNativeQuery. The constructors cover no scalars, a scalar map or
 * a scalar table, each with or without the parameter array, which setParameters can also replace
 * later.
 */
package com.talrarex.database.hibernate.query;

import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.type.Type;

public class PositionalParametersQuery extends SqlNativeQuery {

    /**
     * Values for the positional placeholders: element i binds to zero-based placeholder i, and
     * null binds nothing.
     */
    private Object[] parameters;
    private final String query;

    public PositionalParametersQuery(String query) {
        this.query = query;
    }

    public PositionalParametersQuery(String query, Map<String, Type> scalars) {
        super(scalars);
        this.query = query;
    }

    public PositionalParametersQuery(String query, Map<String, Type> scalars, Object[] parameters) {
        this(query, scalars);
        this.parameters = parameters;
    }

    public PositionalParametersQuery(String query, Object[] parameters) {
        this(query);
        this.parameters = parameters;
    }

    public PositionalParametersQuery(String query, Object[][] scalars) {
        super(scalars);
        this.query = query;
    }

    public PositionalParametersQuery(String query, Object[][] scalars, Object[] parameters) {
        this(query, scalars);
        this.parameters = parameters;
    }

    public Object[] getParameters() {
        return parameters;
    }

    public void setParameters(Object[] parameters) {
        this.parameters = parameters;
    }

    @Override
    protected SQLQuery generateBaseQuery(Session session) throws HibernateException {
        SQLQuery sqlQuery = session.createSQLQuery(this.query);
        if (parameters != null) {
            // For "WHERE a = ? AND b = ?" with {5, "x"}, index 0 receives 5 and index 1 receives
            // "x". The array length should equal the number of placeholders.
            for (int i = 0; i < parameters.length; i++) {
                sqlQuery.setParameter(i, parameters[i]);
            }
        }
        return sqlQuery;
    }
}
