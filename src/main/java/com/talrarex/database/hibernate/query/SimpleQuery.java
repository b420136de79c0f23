/*
 * Wraps a native SQL string that takes no parameters so SqlNativeQuery can run it with optional
 * scalar declarations; a query is created from the stored string on each call.
 */
package com.talrarex.database.hibernate.query;

import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.type.Type;

public class SimpleQuery extends SqlNativeQuery {

    private final String query;

    public SimpleQuery(String query) {
        this.query = query;
    }

    public SimpleQuery(String query, Map<String, Type> scalars) {
        super(scalars);
        this.query = query;
    }

    public SimpleQuery(String query, Object[][] scalars) {
        super(scalars);
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    @Override
    protected SQLQuery generateBaseQuery(Session session) throws HibernateException {
        // Nothing is bound here, so any placeholder in the SQL string stays without a value.
        return session.createSQLQuery(query);
    }
}
