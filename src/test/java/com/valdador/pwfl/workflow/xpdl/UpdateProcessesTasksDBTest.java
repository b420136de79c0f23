package com.valdador.pwfl.workflow.xpdl;

import static org.junit.Assert.assertEquals;

import com.talrarex.database.TestSchema;
import com.talrarex.database.hibernate.DatabaseVendor;
import com.talrarex.database.hibernate.HibernateUtil;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The scheduled task that moves the processes of one package version to another, run as the scheduler runs it
 * (the task method with its parameters), on the engine stand-in keeping its processes in the program's tables:
 * a sample process started on version 1 of the sample package is moved to version 2.
 */
public class UpdateProcessesTasksDBTest {

    private static final String SCHEMA = "test_update_processes";
    private static String processId;

    @BeforeClass
    public static void setUp() throws Exception {
        TestSchema.create(SCHEMA, "src/main/resources/sql/10-shark.sql");
        Shark.configure(TestSchema.sharkProperties(SCHEMA));
        TestSchema.bindDataSource(SCHEMA);
        HibernateUtil.init(null, new org.hibernate.dialect.PostgreSQLDialect(), DatabaseVendor.PostgreSQL, null);
        SharkTransaction t = Shark.getInstance().createTransaction();
        try {
            SharkConnection c = Shark.getInstance().getSharkConnection();
            c.connect(t, "tester", "", "PlusWorkflow", null);
            WfProcess p = c.createProcess(t, "sample", "sample_process");
            p.start(t);
            t.commit();
            processId = p.key();
        } finally {
            t.release();
        }
        try (InputStream in = UpdateProcessesTasksDBTest.class.getResourceAsStream("/xpdl/sample.xpdl")) {
            Shark.getInstance().getEngine().loadPackage(in.readAllBytes());
        }
    }

    @AfterClass
    public static void tearDown() throws Exception {
        Shark.configure(new Properties());
        TestSchema.drop(SCHEMA);
    }

    /** The package version of the process: as the engine has it, and as its tables have it. */
    private static String version() throws Exception {
        String engine = Shark.getInstance().getAdminInterface().getExecutionAdministration().getProcess(processId).manager().version();
        try (Connection c = DriverManager.getConnection(TestSchema.url(SCHEMA), TestSchema.USER, TestSchema.PASSWORD);
                PreparedStatement ps = c.prepareStatement("select pd.processdefinitionversion from processes p "
                        + "join processdefinitions pd on pd.oid = p.processdefinition where p.id = ?")) {
            ps.setString(1, processId);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return engine + "/" + rs.getString(1);
            }
        }
    }

    @Test
    public void processesOfTheBaseVersionAreMovedToTheNewVersionUnlessSimulated() throws Exception {
        UpdateProcessesTasks.updateAllProcessesForVerToVer("sample", "1", "2", "1", true, false);
        assertEquals("1/1", version());

        UpdateProcessesTasks.updateAllProcessesForVerToVer("sample", "1", "2", "1", false, false);
        assertEquals("2/2", version());
    }
}
