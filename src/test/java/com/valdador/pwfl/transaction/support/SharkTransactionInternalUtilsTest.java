/*
 * Checks that SharkTransactionInternalUtils maps a process key, and a pair of process and activity
 * keys, to the oid column of the engine's rows, reading through the current Shark transaction. The
 * class setup creates a schema from the shipped Shark SQL script and points Shark at it. Teardown
 * resets Shark's configuration and drops the schema. The oid helper reads the expected values over
 * a plain JDBC connection, outside any Shark transaction.
 */
package com.valdador.pwfl.transaction.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talrarex.database.TestSchema;
import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.SharkTransactionManagerImpl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The engine keys of a process and its activity, read in the Shark transaction, with the engine
 * stand-in keeping its state in the program's PostgreSQL (the database .ci/run starts), in a schema
 * of its own that the test drops again.
 */
public class SharkTransactionInternalUtilsTest {

    private static final String SCHEMA = "test_shark_keys";

    private static SharkTransactionTemplate template;

    @BeforeClass
    public static void configure() throws Exception {
        // The schema is built from the SQL script under src/main/resources, so its tables are the
        // ones the program itself uses for Shark.
        TestSchema.create(SCHEMA, "src/main/resources/sql/10-shark.sql");
        Shark.configure(TestSchema.sharkProperties(SCHEMA));
        template = new SharkTransactionTemplate(new SharkTransactionManagerImpl());
    }

    @AfterClass
    public static void drop() throws Exception {
        // Shark's configuration is reset to empty properties before the schema is dropped.
        Shark.configure(new Properties());
        TestSchema.drop(SCHEMA);
    }

    private static long oid(String table, String id) throws Exception {
        // A separate JDBC connection reads only committed rows, so the expected oids are those
        // written by the first, already committed transaction.
        try (Connection c = DriverManager.getConnection(TestSchema.url(SCHEMA), TestSchema.USER, TestSchema.PASSWORD);
                Statement s = c.createStatement(); ResultSet rs = s.executeQuery("select oid from " + table + " where id = '" + id + "'")) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    public void keysOfWrittenRowsAndNoneBeforeTheCommit() throws Exception {
        WfProcess p = template.execute((st, status) -> {
            SharkConnection c = Shark.getInstance().getSharkConnection();
            c.connect(st, "tester", "", "PlusWorkflow", null);
            WfProcess created = c.createProcess(st, "sample", "sample_process");
            c.disconnect(st);
            created.start(st);
            // Inside the creating transaction no object id is found for the new process, so null
            // comes back.
            assertNull(SharkTransactionInternalUtils.getProcessObjectId(created.key(st), (ExtendedSharkTransaction) st));
            return created;
        });
        // The first open activity of the started process is fetched after the creating transaction
        // committed.
        WfActivity review = p.get_activities_in_state("open").get_next_n_sequence(0)[0];
        template.execute((st, status) -> {
            ExtendedSharkTransaction est = (ExtendedSharkTransaction) st;
            // Both expected values come from JDBC by the string keys, and the utility must return
            // the same numbers as boxed Longs.
            assertEquals(Long.valueOf(oid("processes", p.key())), SharkTransactionInternalUtils.getProcessObjectId(p.key(), est));
            assertEquals(Long.valueOf(oid("activities", review.key())),
                    SharkTransactionInternalUtils.getActivityObjectId(p.key(), review.key(), est));
            return null;
        });
    }
}
