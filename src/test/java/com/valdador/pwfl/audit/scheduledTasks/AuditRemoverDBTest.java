/*
 * Runs AuditRemover's two static deletions against a real pm_audits table in a schema made for
 * this class, then reads the table back over JDBC. The rows go in through plain JDBC before any
 * session exists. Each deletion runs inside a transaction begun on the factory's current session,
 * and that transaction is committed before the check reads the table over a separate connection.
 * The service that the deletions use is installed as a named bean only for the length of the test.
 */
package com.valdador.pwfl.audit.scheduledTasks;

import static org.junit.Assert.assertEquals;

import com.talrarex.database.TestSchema;
import com.valdador.pwfl.audit.dao.AuditDaoImpl;
import com.valdador.pwfl.audit.service.AuditServiceImpl;
import com.valdador.pwfl.util.TestBeans;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The scheduled task that removes stored audits (pm_audits), run as the scheduler runs it: the audits started
 * before a date, then those of one user. The audit service's transaction is the current session's, as its
 * transactional proxy opens it.
 */
public class AuditRemoverDBTest {

    private static final String SCHEMA = "test_audit_remover";
    private static SessionFactory sessionFactory;

    @BeforeClass
    public static void setUp() throws Exception {
        TestSchema.create(SCHEMA);
        // The "create" mode builds pm_audits from the Audit mapping, which the raw inserts below
        // need.
        Configuration cfg = TestSchema.configuration(SCHEMA, "create").addResource("hbm/Audit.hbm.xml");
        sessionFactory = TestSchema.sessionFactory(cfg);
        // Start times are parsed in the JVM's default time zone and stored as epoch milliseconds,
        // the same form in which the cutoff string is compared later.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String[][] audits = {{"jkowalski", "2026-01-01 10:00:00"}, {"anowak", "2026-02-01 10:00:00"}, {"jkowalski", "2026-03-01 10:00:00"}};
        try (Connection c = DriverManager.getConnection(TestSchema.url(SCHEMA), TestSchema.USER, TestSchema.PASSWORD);
                Statement s = c.createStatement()) {
            for (int i = 0; i < audits.length; i++) {
                // Ids are 1 to 3 in array order, so remaining(), which orders by id, lists the
                // users in insertion order.
                s.execute("insert into pm_audits (id, userid, audittype, auditstarted) values (" + (i + 1) + ", '" + audits[i][0]
                        + "', 'AUDIT_LOG_IN', " + f.parse(audits[i][1]).getTime() + ")");
            }
        }
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // A null factory means setUp failed before building it, so the schema drop is skipped
        // along with the close.
        if (sessionFactory != null) {
            sessionFactory.close();
            TestSchema.drop(SCHEMA);
        }
    }

    /**
     * The rows are read on a new connection, so only what has been committed shows up. The user
     * ids are joined with commas in id order, and an empty table gives "".
     */
    private static String remaining() throws Exception {
        StringBuilder users = new StringBuilder();
        try (Connection c = DriverManager.getConnection(TestSchema.url(SCHEMA), TestSchema.USER, TestSchema.PASSWORD);
                Statement s = c.createStatement(); ResultSet rs = s.executeQuery("select userid from pm_audits order by id")) {
            while (rs.next()) {
                users.append(users.length() > 0 ? "," : "").append(rs.getString(1));
            }
        }
        return users.toString();
    }

    /**
     * If task throws, commit is never reached and the exception propagates out of the test.
     */
    private static void inTransaction(Runnable task) {
        Session session = sessionFactory.getCurrentSession();
        session.beginTransaction();
        task.run();
        session.getTransaction().commit();
    }

    @Test
    public void auditsBeforeTheDateThenThoseOfTheUserAreRemoved() throws Exception {
        AuditServiceImpl service = new AuditServiceImpl();
        service.setDao(new AuditDaoImpl());
        // The deletions take no service argument, so the bean installed here under auditService is
        // the one they reach; closing TestBeans removes it again.
        try (TestBeans beans = TestBeans.install("auditService", service)) {
            // With the cutoff at 2026-01-15 only row 1 (jkowalski, Jan 1) is older, which leaves
            // rows 2 and 3: anowak and jkowalski.
            inTransaction(() -> AuditRemover.deleteAudits("2026-01-15 00:00:00"));
            assertEquals("anowak,jkowalski", remaining());
            // All of anowak's audits go (only row 2), so jkowalski's row 3 is the one left.
            inTransaction(() -> AuditRemover.deleteAuditsForUser("anowak"));
            assertEquals("jkowalski", remaining());
        }
    }
}
