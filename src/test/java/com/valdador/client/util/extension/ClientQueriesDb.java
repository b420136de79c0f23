package com.valdador.client.util.extension;

import com.talrarex.database.TestSchema;
import com.valdador.pwfl.search.sql.SQLFinderImpl;
import com.valdador.pwfl.util.QueryExecutorImpl;
import com.valdador.pwfl.util.TestBeans;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;

import org.hibernate.SessionFactory;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The database of the client's purchase-request and invoice jobs for one test class: a TestSchema with the
 * table of named queries (pm_cust_queries) that the jobs read their SQL from, the program's SQLFinder over it
 * in SpringContext (with any other beans given), and a Hibernate transaction per test ({@link #begin()},
 * {@link #end()}).
 */
public final class ClientQueriesDb implements AutoCloseable {

    private final String schema;
    private final SessionFactory sessionFactory;
    private final TestBeans beans;

    private ClientQueriesDb(String schema, Object... moreBeans) throws Exception {
        this.schema = schema;
        TestSchema.create(schema);
        sql("create table pm_cust_queries (name varchar(100) primary key, sqlquery text, sqlquery_count text)");
        sessionFactory = TestSchema.configuration(schema, "none").buildSessionFactory();
        QueryExecutorImpl executor = new QueryExecutorImpl();
        executor.setSessionFactory(sessionFactory);
        SQLFinderImpl finder = new SQLFinderImpl();
        ReflectionTestUtils.setField(finder, "qe", executor);
        Object[] all = Arrays.copyOf(new Object[] { "sqlFinder", finder }, 2 + moreBeans.length);
        System.arraycopy(moreBeans, 0, all, 2, moreBeans.length);
        beans = TestBeans.install(all);
    }

    /** Opens the schema; the beans are given as name, bean, name, bean, ... */
    public static ClientQueriesDb open(String schema, Object... moreBeans) throws Exception {
        return new ClientQueriesDb(schema, moreBeans);
    }

    /** Stores a named query as the jobs' Tools.getQueryFromDB reads it. */
    public void query(String name, String sql) throws Exception {
        try (Connection c = connect(); PreparedStatement p = c.prepareStatement("insert into pm_cust_queries values (?, ?, null)")) {
            p.setString(1, name);
            p.setString(2, sql);
            p.executeUpdate();
        }
    }

    public void sql(String statement) throws Exception {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            s.execute(statement);
        }
    }

    public void begin() {
        sessionFactory.getCurrentSession().beginTransaction();
    }

    public void end() {
        if (sessionFactory.getCurrentSession().getTransaction().isActive()) {
            sessionFactory.getCurrentSession().getTransaction().rollback();
        }
    }

    private Connection connect() throws Exception {
        return DriverManager.getConnection(TestSchema.url(schema), TestSchema.USER, TestSchema.PASSWORD);
    }

    @Override
    public void close() throws Exception {
        beans.close();
        sessionFactory.close();
        TestSchema.drop(schema);
    }
}
