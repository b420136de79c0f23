/*
 * Runs native SQL through Hibernate and returns rows as maps, as beans or as one value. Subclasses
 * only build the SQLQuery and bind its parameters in generateBaseQuery. Each public operation then
 * adds scalar declarations, optional paging and a result transformer. Every operation has two
 * forms: one takes the caller's Session and leaves transactions to the caller, the other gets a
 * session from HibernateUtil, wraps the call in a transaction, commits, and on a
 * HibernateException rolls back and rethrows. Scalars come from a map or a table, and the map wins
 * when both are set.
 */
package com.talrarex.database.hibernate.query;

import com.talrarex.database.hibernate.HibernateUtil;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.NonUniqueResultException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.transform.Transformers;
import org.hibernate.type.Type;

public abstract class SqlNativeQuery {

    private static final Logger LOG = Logger.getLogger(SqlNativeQuery.class);
    /**
     * Maps a column alias to a Hibernate type; a null type leaves that column's type to Hibernate.
     * Used instead of scalarsTable whenever it is non-null.
     */
    private Map<String, Type> scalarsMap;
    /**
     * Rows of {alias, type} or just {alias}, read only while scalarsMap is null.
     */
    private Object[][] scalarsTable;

    protected SqlNativeQuery() {
    }

    protected SqlNativeQuery(Map<String, Type> scalars) {
        scalarsMap = scalars;
    }

    protected SqlNativeQuery(Object[][] scalars) {
        scalarsTable = scalars;
    }

    /*
     helper methods
     */
    private static SQLQuery addLimits(SQLQuery sqlQuery, int firstResult, int maxResults) {
        // Zero or a negative value leaves that bound off, so list(0, 0) returns every row, while
        // list(20, 10) skips 20 rows and returns at most 10.
        if (firstResult > 0) {
            sqlQuery.setFirstResult(firstResult);
        }
        if (maxResults > 0) {
            sqlQuery.setMaxResults(maxResults);
        }
        return sqlQuery;
    }

    public final int executeUpdate() throws HibernateException {
        Session session = null;
        Transaction transaction = null;
        try {
            session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            int result = executeUpdate(session);
            transaction.commit();
            return result;
        } catch (HibernateException he) {
            // A failed rollback is only logged, so the caller still receives the original
            // exception and not the rollback error.
            try {
                if (transaction != null) {
                    transaction.rollback();
                }
            } catch (HibernateException he1) {
                LOG.error(he1.getMessage(), he1);
            }
            throw he;
        }
    }

    public final int executeUpdate(Session session) throws HibernateException {
        SQLQuery sqlQuery = generateBaseQuery(session);
        // addScalars runs on this path as well. The returned int is the row count Hibernate
        // reports for the statement.
        return addScalars(sqlQuery).executeUpdate();
    }

    public final <T> List<T> list(Class<T> resultBean, int firstResult, int maxResults) throws HibernateException {
        Session session = null;
        Transaction transaction = null;
        try {
            session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            List<T> result = list(session, resultBean, firstResult, maxResults);
            transaction.commit();
            return result;
        } catch (HibernateException he) {
            try {
                if (transaction != null) transaction.rollback();
            } catch (HibernateException he1) {
                LOG.error(he1.getMessage(), he1);
            }
            throw he;
        }
    }

    public final List<Map<String, Object>> list(int firstResult, int maxResults) throws HibernateException {
        Session session = null;
        Transaction transaction = null;
        try {
            session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            List<Map<String, Object>> result = list(session, firstResult, maxResults);
            transaction.commit();
            return result;
        } catch (HibernateException he) {
            try {
                if (transaction != null) transaction.rollback();
            } catch (HibernateException he1) {
                LOG.error(he1.getMessage(), he1);
            }
            throw he;
        }
    }

    public final <T> List<T> list(Session session, Class<T> resultBean, int firstResult, int maxResults) throws HibernateException {
        SQLQuery sqlQuery = generateBaseQuery(session);
        // aliasToBean fills resultBean through setters named after each column alias, so the SQL
        // aliases must match the bean's property names. Declared scalars fix the Java types handed
        // to those setters.
        sqlQuery.setResultTransformer(Transformers.aliasToBean(resultBean));
        // The limits are set before list executes, so Hibernate applies paging when the statement
        // runs.
        return addScalars(addLimits(sqlQuery, firstResult, maxResults)).list();
    }

    public final List<Map<String, Object>> list(Session session, int firstResult, int maxResults) throws HibernateException {
        SQLQuery sqlQuery = generateBaseQuery(session);
        // Each row becomes a map keyed by column alias.
        sqlQuery.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
        return addScalars(addLimits(sqlQuery, firstResult, maxResults)).list();
    }

    /*
     getters and setters
     */
    public final void setScalars(Map<String, Type> scalars) {
        // Setting one form does not clear the other, and a non-null map hides the table in
        // addScalars.
        this.scalarsMap = scalars;
    }

    public final void setScalars(Object[][] scalars) {
        this.scalarsTable = scalars;
    }

    /**
     * No transformer is set here, so the raw row comes back: a single value for one column, an
     * Object[] for several, null when no row matches. A NonUniqueResultException is a
     * HibernateException, so more than one row triggers the rollback below.
     */
    public final Object uniqueResult() throws HibernateException, NonUniqueResultException {
        Session session = null;
        Transaction transaction = null;
        try {
            session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            Object result = uniqueResult(session);
            transaction.commit();
            return result;
        } catch (HibernateException he) {
            try {
                if (transaction != null) transaction.rollback();
            } catch (HibernateException he1) {
                LOG.error(he1.getMessage(), he1);
            }
            throw he;
        }
    }

    public final <T> T uniqueResult(Class<T> resultBean) throws HibernateException, NonUniqueResultException {
        Session session = null;
        Transaction transaction = null;
        try {
            session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            T result = uniqueResult(session, resultBean);
            transaction.commit();
            return result;
        } catch (HibernateException he) {
            try {
                if (transaction != null) transaction.rollback();
            } catch (HibernateException he1) {
                LOG.error(he1.getMessage(), he1);
            }
            throw he;
        }
    }

    public final Object uniqueResult(Session session) throws HibernateException, NonUniqueResultException {
        SQLQuery sqlQuery = generateBaseQuery(session);
        return addScalars(sqlQuery).uniqueResult();
    }

    public final <T> T uniqueResult(Session session, Class<T> resultBean) throws HibernateException, NonUniqueResultException {
        SQLQuery sqlQuery = generateBaseQuery(session);
        sqlQuery.setResultTransformer(Transformers.aliasToBean(resultBean));
        // The cast checks the transformed bean against resultBean; a null result from an empty
        // query passes through as null.
        return resultBean.cast(addScalars(sqlQuery).uniqueResult());
    }

    /*
     abstract methods
     */
    protected abstract SQLQuery generateBaseQuery(Session session) throws HibernateException;

    /**
     * Once any scalar is declared, Hibernate returns only the declared columns, so a declaration
     * must name every column the caller reads.
     */
    private SQLQuery addScalars(SQLQuery sqlQuery) {
        if (scalarsMap != null) {
            for (String columnAlias : scalarsMap.keySet()) {
                // A null type falls back to addScalar(alias), and Hibernate then derives the type
                // from the result metadata.
                if (scalarsMap.get(columnAlias) != null) {
                    sqlQuery.addScalar(columnAlias, scalarsMap.get(columnAlias));
                } else {
                    sqlQuery.addScalar(columnAlias);
                }
            }
        } else if (scalarsTable != null) {
            for (Object[] scalar : scalarsTable) {
                String columnAlias = null;
                Type columnType = null;
                // Entries are read by position: element 0 is the alias when it is a String, and
                // element 1 is the type when present and a Type. So {"total", type} declares a
                // typed scalar and {"name"} an untyped one. A first element that is not a String
                // leaves the alias null.
                if (scalar[0] instanceof String) {
                    columnAlias = (String) scalar[0];
                }
                if (scalar.length > 1 && scalar[1] instanceof Type) {
                    columnType = (Type) scalar[1];
                }
                if (columnType != null) {
                    sqlQuery.addScalar(columnAlias, columnType);
                } else {
                    sqlQuery.addScalar(columnAlias);
                }
            }
        }
        // Logs the SQL text after the scalars are added; the same text is logged whatever result
        // mapping follows.
        LOG.debug("sql native Query:" + sqlQuery.getQueryString());
        return sqlQuery;
    }
}
