/*
 * Fills a fresh test schema with the virtual table pf_osoby_ksiegujace_inwestycje and registers
 * its datasource under JNDI and as the bean "dataSource", then configures Shark with only the test
 * package. The single test creates and starts one process inside a Shark transaction, commits it
 * and only afterwards reads the process context, so the automatic tool activities are expected to
 * have written their variables by then. tearDown undoes setUp in reverse: Shark's package list,
 * the beans, the session factory and last the schema.
 */
package com.talrarex.util.extension.procesfaktur;

import static org.junit.Assert.assertEquals;

import com.talrarex.database.TestSchema;
import com.valdador.pwfl.util.TestBeans;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * The automatic tasks of the invoice process run by the engine stand-in's tool agent, as tool activities of a
 * test package (src/test/resources/xpdl/procesfaktur-test.xpdl): an investment invoice of company 01 gets the
 * booking persons of the virtual table pf_osoby_ksiegujace_inwestycje and the status of a substantively approved
 * invoice; the reinvoicing info task then keeps the variables as they are.
 */
public class ProcesFakturAutomaticTasksDBTest {

    private static final String SCHEMA = "test_procesfaktur_tasks";
    private static SessionFactory sessionFactory;
    private static TestBeans beans;

    @BeforeClass
    public static void setUp() throws Exception {
        TestSchema.create(SCHEMA, "src/main/resources/sql/50-virtualtables.sql");
        PGSimpleDataSource ds = TestSchema.bindDataSource(SCHEMA);
        Configuration cfg = TestSchema.configuration(SCHEMA, "create").addResource("hbm/ProcessTypesTable.hbm.xml");
        sessionFactory = TestSchema.sessionFactory(cfg);
        beans = TestBeans.install("dataSource", ds);
        // A plain JDBC connection outside Hibernate; with JDBC's default auto-commit each insert
        // is visible to the process at once, and try-with-resources closes statement and
        // connection.
        try (Connection c = DriverManager.getConnection(TestSchema.url(SCHEMA), TestSchema.USER, TestSchema.PASSWORD);
                Statement s = c.createStatement()) {
            // row_count 3 must equal the number of rows inserted below.
            s.execute("insert into vt_tables (id, row_count) values ('pf_osoby_ksiegujace_inwestycje', 3)");
            s.execute("insert into vt_columns (table_id, id, position) values ('pf_osoby_ksiegujace_inwestycje', 'symbol_spolki', 0), "
                    + "('pf_osoby_ksiegujace_inwestycje', 'login', 1)");
            // Rows 0 and 2 belong to company 01, so the expected booking persons are their two
            // logins joined by ";" in row order; row 1 of company 02 must be left out.
            String[][] rows = {{"01", "jkowalski"}, {"02", "anowak"}, {"01", "pzielinski"}};
            for (int r = 0; r < rows.length; r++) {
                // Each row index r gets one vt_values entry per column, keyed by table id, row,
                // column id.
                s.execute("insert into vt_values values ('pf_osoby_ksiegujace_inwestycje', " + r + ", 'symbol_spolki', '" + rows[r][0] + "'), "
                        + "('pf_osoby_ksiegujace_inwestycje', " + r + ", 'login', '" + rows[r][1] + "')");
            }
        }
        Properties p = new Properties();
        p.setProperty("PackagesToLoad", "classpath:xpdl/procesfaktur-test.xpdl");
        Shark.configure(p);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Empty properties clear the package list so later test classes do not load this package.
        Shark.configure(new Properties());
        if (beans != null) {
            beans.close();
        }
        if (sessionFactory != null) {
            sessionFactory.close();
        }
        TestSchema.drop(SCHEMA);
    }

    @Test
    public void investmentInvoiceGetsTheCompanysBookingPersonsAndIsApproved() throws Exception {
        SharkTransaction t = Shark.getInstance().createTransaction();
        WfProcess p;
        try {
            SharkConnection c = Shark.getInstance().getSharkConnection();
            c.connect(t, "tester", "", "PlusWorkflow", null);
            p = c.createProcess(t, "kopex", "proces_faktur");
            p.start(t);
            t.commit();
        } finally {
            // Released in finally so a failed start or commit does not leave the transaction open.
            t.release();
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> variables = p.process_context();
        assertEquals("jkowalski;pzielinski", variables.get("osoby_ksiegujace"));
        // The buffer copy must equal the main variable, which shows the reinvoicing info task left
        // it as it was.
        assertEquals("jkowalski;pzielinski", variables.get("osoby_ksiegujace_zm_buf"));
        assertEquals("Zatwierdzona merytorycznie", variables.get("status"));
        // After the automatic tasks the first open activity must be the booking one.
        assertEquals("Booking", p.get_activities_in_state("open").get_next_n_sequence(0)[0].name());
    }
}
