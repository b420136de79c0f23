/*
 * Seeds an engine schema directly with SQL: one contract definition and two processes, 10_umowa
 * started by admin and 11_umowa by jan, each with a kontrahent variable. It then runs
 * DBManagement's advanced search with forms built by field and form. A Hibernate-mapped
 * CommentsTable in the same schema is filled and read back through SharkClientFunctions. The
 * class-level session factory and the transactionManager bean are shared by all tests and closed
 * before the schema is dropped.
 */
package com.talrarex.database;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.orm.hibernate4.HibernateTransactionManager;

import com.talrarex.CUF.util.extension.SharkClientFunctions;
import com.talrarex.database.hibernate.SpringOrThreadSessionContext;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.valdador.pwfl.util.TestBeans;

/**
 * The advanced process search over the engine's tables (two contracts of one process definition, one started by
 * jan) and the comments of a process read through SharkClientFunctions.
 */
public class AdvanceProcessSearchDBTest {

    private static final String SCHEMA = "test_s3search";

    private static SessionFactory sessionFactory;
    private static TestBeans beans;

    @BeforeClass
    public static void create() throws Exception {
        // The schema is built from the engine and rights SQL scripts, and its data source is bound
        // before DBManagement runs.
        TestSchema.create(SCHEMA, "src/main/resources/sql/10-shark.sql", "src/main/resources/sql/20-rights.sql");
        TestSchema.bindDataSource(SCHEMA);
        try (Connection c = DriverManager.getConnection(TestSchema.url(SCHEMA), TestSchema.USER, TestSchema.PASSWORD);
                Statement s = c.createStatement()) {
            // Both processes share the definition umowy#1#umowa and the same state, and differ in
            // id, starter, name, timestamps and kontrahent value.
            s.execute("insert into processdefinitions (oid, name, packageid, processdefinitionid, processdefinitionname, processdefinitionversion)"
                    + " values (1, 'umowy#1#umowa', 'umowy', 'umowa', 'Umowa', '1')");
            s.execute("insert into processes (oid, id, processdefinition, pdefname, resourcerequesterid, state, name, created, started)"
                    + " values (10, '10_umowa', 1, 'umowy#1#umowa', 'admin', 1000000, 'Umowa A', 1000, 1000),"
                    + " (11, '11_umowa', 1, 'umowy#1#umowa', 'jan', 1000000, 'Umowa B', 2000, 2000)");
            s.execute("insert into processdata (process, variabledefinitionid, variablevaluevchar, ordno)"
                    + " values (10, 'kontrahent', 'Firma Alfa', 0), (11, 'kontrahent', 'Firma Beta', 0)");
        }
        // The create setting builds only the CommentsTable table on top of the SQL schema. The
        // session context is set to SpringOrThreadSessionContext, under which the comment lookup
        // reads.
        Configuration cfg = TestSchema.configuration(SCHEMA, "create", CommentsTable.class)
                .setProperty("hibernate.current_session_context_class", SpringOrThreadSessionContext.class.getName());
        sessionFactory = TestSchema.sessionFactory(cfg);
        HibernateTransactionManager tm = TestSchema.transactionManager(sessionFactory);
        // Registers the transaction manager as the transactionManager bean.
        beans = TestBeans.install("transactionManager", tm);
    }

    @AfterClass
    public static void drop() throws Exception {
        if (beans != null) {
            beans.close();
        }
        if (sessionFactory != null) {
            sessionFactory.close();
        }
        TestSchema.drop(SCHEMA);
    }

    /**
     * The name is used as both name and view name. A shown field is marked active with "on", and a
     * hidden one has active null.
     */
    private static AdvanceVariableForm field(String name, String value, boolean shown) {
        AdvanceVariableForm f = new AdvanceVariableForm();
        f.setName(name);
        f.setViewname(name);
        f.setValue(value);
        f.setActive(shown ? "on" : null);
        return f;
    }

    /**
     * The order of shown fields sets the order of result variables: procName at index 0 and
     * kontrahent at index 1.
     */
    private static AdvanceVariableForm[] form(String contractor) {
        return new AdvanceVariableForm[] { field("procDefId", "umowa", false), field("procName", "", true),
                field("kontrahent", contractor, true) };
    }

    @Test
    public void findsTheProcessByAVariableAndCountsIt() {
        DBManagement dbm = new DBManagement();
        Vector<Object> count = new Vector<Object>();
        // The pattern *Beta matches only Firma Beta, so just 11_umowa is found.
        ArrayList<AdvanceSearchResult> found = dbm.AdavanceProcessSearch(form("*Beta"), "admin", 0, 0, 0, null, count, false);
        assertEquals(1, found.size());
        assertEquals("11_umowa", found.get(0).getProcessId());
        assertEquals("Umowa B", found.get(0).getAlVariables().get(0).getValue());
        assertEquals("Firma Beta", found.get(0).getAlVariables().get(1).getValue());
        Vector<Object> all = new Vector<Object>();
        // This call returns no rows, yet it leaves a String at position 0 of all.
        // getSizeAdavanceProcessSearch takes that String and counts both contracts.
        assertEquals(0, dbm.AdavanceProcessSearch(form(""), "admin", 1, 0, 0, null, all, true).size());
        assertEquals(2, dbm.getSizeAdavanceProcessSearch(form(""), "admin", (String) all.get(0)));
    }

    @Test
    public void aUserWithoutTheSystemRightSeesOnlyHisProcesses() {
        // With the same empty form that lets admin count two processes, jan gets only the one he
        // started.
        ArrayList<AdvanceSearchResult> found = new DBManagement().AdavanceProcessSearch(form(""), "jan", 0, 0, 0, "procName", new Vector<Object>(), false);
        assertEquals(1, found.size());
        assertEquals("11_umowa", found.get(0).getProcessId());
    }

    @Test
    public void commentsOfAnActivity() {
        Session s = sessionFactory.openSession();
        s.beginTransaction();
        // Two comments on a1 with timestamps 20 and 5, and one on a2 with timestamp 10.
        for (String[] c : new String[][] { { "a1", "druga", "20" }, { "a2", "inna", "10" }, { "a1", "pierwsza", "5" } }) {
            CommentsTable t = new CommentsTable();
            t.setProcessId("10_umowa");
            t.setActivityId(c[0]);
            t.setUserId("admin");
            t.setComment(c[1]);
            t.setTimestamp(Long.valueOf(c[2]));
            s.save(t);
        }
        s.getTransaction().commit();
        s.close();
        // Looking up A1 still finds both a1 comments, and the one with timestamp 5 comes first
        // even though it was saved last.
        List<CommentsTable> comments = SharkClientFunctions.getCommentsFromActivity("A1", "10_umowa");
        assertEquals(2, comments.size());
        assertEquals("pierwsza", comments.get(0).getComment());
    }
}
