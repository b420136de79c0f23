package com.talrarex.database.variableDistinguish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talrarex.database.hibernate.DatabaseVendor;
import com.talrarex.database.hibernate.HibernateUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.PostgreSQLDialect;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The distinctions of a view kept through VariableDistinguishDB in the program's PostgreSQL (the
 * database .ci/run starts), in a schema of their own that the test drops again.
 */
public class VariableDistinguishDBTest {

    private static final String URL = "jdbc:postgresql://127.0.0.1:5432/plusworkflow";
    private static final String SCHEMA = "test_variable_distinguish";

    private static SessionFactory sessionFactory;

    @BeforeClass
    public static void connect() throws Exception {
        Connection c;
        try {
            c = DriverManager.getConnection(URL, "plusworkflow", "plusworkflow");
        } catch (Exception e) {
            Assume.assumeNoException("PostgreSQL is not running", e);
            return;
        }
        try (Statement s = c.createStatement()) {
            s.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
            s.execute("CREATE SCHEMA " + SCHEMA);
        } finally {
            c.close();
        }
        Configuration cfg = new Configuration().addAnnotatedClass(VariableDistinguishTable.class)
                .setProperty("hibernate.connection.url", URL + "?currentSchema=" + SCHEMA)
                .setProperty("hibernate.connection.username", "plusworkflow")
                .setProperty("hibernate.connection.password", "plusworkflow")
                .setProperty("hibernate.dialect", PostgreSQLDialect.class.getName())
                .setProperty("hibernate.default_schema", SCHEMA)
                .setProperty("hibernate.hbm2ddl.auto", "create")
                .setProperty("hibernate.current_session_context_class", "thread");
        sessionFactory = cfg.buildSessionFactory();
        HibernateUtil.init(sessionFactory, new PostgreSQLDialect(), DatabaseVendor.PostgreSQL, cfg);
    }

    @AfterClass
    public static void drop() throws Exception {
        if (sessionFactory == null) {
            return;
        }
        sessionFactory.close();
        try (Connection c = DriverManager.getConnection(URL, "plusworkflow", "plusworkflow"); Statement s = c.createStatement()) {
            s.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
        }
    }

    @Test
    public void viewListsOnlyItsOwnDistinctions() {
        long red = VariableDistinguishDB.addVariableDistinguish(
                new VariableDistinguishTable("7", "", "amount", "Kwota", "red", null, null, "[]", null));
        VariableDistinguishDB.addVariableDistinguish(new VariableDistinguishTable("8", "", "amount", "Kwota", "blue", null, null, "[]", null));

        List<VariableDistinguishTable> view7 = VariableDistinguishDB.getAllVariablesDistinguish("7");
        assertEquals(1, view7.size());
        assertEquals("red", view7.get(0).getColor());
        assertEquals(2, VariableDistinguishDB.getAllVariablesDistinguish(null).size());

        VariableDistinguishDB.deleteVariableDistinguish(VariableDistinguishDB.getVariablesDistinguishById(red));
        assertNull(VariableDistinguishDB.getVariablesDistinguishById(red));
        assertEquals(0, VariableDistinguishDB.getAllVariablesDistinguish("7").size());
    }
}
