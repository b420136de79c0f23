/*
 * Sets up a schema with the engine and rights scripts, starts one sample process whose comment
 * variable is "urgent", and searches for it with ProcessData. The engine is configured, the data
 * source bound and Hibernate initialised before the process is created, and the search then reads
 * what the engine wrote. search() passes the sample_process definition from the engine's XPDL
 * interface together with the values to match, and value() picks a named variable out of a result.
 */
package com.talrarex.util.workflowData;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.talrarex.database.TestSchema;
import com.talrarex.database.hibernate.DatabaseVendor;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.AdvanceSearchResult;

/**
 * ProcessData's search (as the planned tasks run it, as the administrator) finds the shipped sample process, run
 * through the engine into its tables, by a process variable, and shows the variables asked for.
 */
public class ProcessDataSearchDBTest {

    private static final String SCHEMA = "test_s3search_engine";
    private static String processId;

    @BeforeClass
    public static void configure() throws Exception {
        TestSchema.create(SCHEMA, "src/main/resources/sql/10-shark.sql", "src/main/resources/sql/20-rights.sql");
        Shark.configure(TestSchema.sharkProperties(SCHEMA));
        TestSchema.bindDataSource(SCHEMA);
        HibernateUtil.init(null, new org.hibernate.dialect.PostgreSQLDialect(), DatabaseVendor.PostgreSQL, null);
        SharkTransaction t = Shark.getInstance().createTransaction();
        try {
            SharkConnection c = Shark.getInstance().getSharkConnection();
            c.connect(t, "tester", "", "PlusWorkflow", null);
            WfProcess p = c.createProcess(t, "sample", "sample_process");
            // The context is set before start, so the process runs with comment = "urgent".
            p.set_process_context(t, Collections.singletonMap("comment", "urgent"));
            p.start(t);
            t.commit();
            // The key is read once the transaction has committed; the test compares it with the id
            // of the process the search finds.
            processId = p.key();
        } finally {
            t.release();
        }
    }

    @AfterClass
    public static void drop() throws Exception {
        Shark.configure(new Properties());
        TestSchema.drop(SCHEMA);
    }

    private static ArrayList<AdvanceSearchResult> search(String comment) throws Exception {
        WorkflowProcess wp = Shark.getInstance().getAdminInterface().getPackageAdministration().getXMLInterface()
                .getPackageById("sample").getWorkflowProcess("sample_process");
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("procDefId", "sample_process");
        values.put("comment", comment);
        // The first list holds comment and the second procInitiator; a result carries values for
        // both, and the test reads each of them back.
        return new ProcessData().search(new ArrayList<String>(Arrays.asList("comment")), new ArrayList<String>(Arrays.asList("procInitiator")),
                values, wp);
    }

    @Test
    public void findsTheSampleProcessByAVariable() throws Exception {
        // "urg*" ends in a wildcard and matches "urgent", while "routine" matches nothing and
        // gives an empty list.
        ArrayList<AdvanceSearchResult> found = search("urg*");
        assertEquals(1, found.size());
        assertEquals(processId, found.get(0).getProcessId());
        assertEquals("tester", value(found.get(0), "procInitiator"));
        assertEquals("urgent", value(found.get(0), "comment"));
        assertEquals(0, search("routine").size());
    }

    /**
     * Linear lookup by name that returns null when the result has no such variable, so the
     * equality check then fails.
     */
    private static String value(AdvanceSearchResult result, String name) {
        for (AdvanceSearchResult.AdvanceVariable v : result.getAlVariables()) {
            if (v.getName().equals(name)) {
                return v.getValue();
            }
        }
        return null;
    }
}
