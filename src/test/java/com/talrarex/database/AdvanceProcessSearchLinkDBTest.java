/*
 * Builds the engine's tables from the two SQL scripts, binds the program's pool and a Hibernate
 * factory that changes no tables ("none"), then inserts one process definition, one process and
 * one activity by hand. The search runs twice on these rows: filtering by process definition id
 * alone yields a process row, and adding a task name yields an activity row. Each result's search
 * link is checked. The teardown closes the factory and drops the schema.
 */
package com.talrarex.database;

import static org.junit.Assert.assertEquals;

import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Vector;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.Test;

/**
 * The rows of a saved search view (DBManagement.AdavanceProcessSearch, shown by views/searchUserViewResult.jsp)
 * link to what they found: a process to its history, an activity to its task.
 */
public class AdvanceProcessSearchLinkDBTest {

    private static final String SCHEMA = "test_search_result_links";
    /**
     * Held statically so the teardown can close it, even though it is built inside the test.
     */
    private static SessionFactory sessionFactory;

    @AfterClass
    public static void drop() throws Exception {
        if (sessionFactory != null) {
            sessionFactory.close();
        }
        TestSchema.drop(SCHEMA);
    }

    /**
     * One search criterion; active is set to "on", as a checked form box submits it.
     */
    private static AdvanceVariableForm field(String name, String value) {
        AdvanceVariableForm f = new AdvanceVariableForm();
        f.setName(name);
        f.setValue(value);
        f.setActive("on");
        return f;
    }

    @Test
    public void eachRowLinksToItsProcessOrTask() throws Exception {
        // The schema comes only from these scripts, which is why the Hibernate configuration below
        // uses "none".
        TestSchema.create(SCHEMA, "src/main/resources/sql/10-shark.sql", "src/main/resources/sql/20-rights.sql");
        DataSource pool = TestSchema.bindPool(SCHEMA);
        sessionFactory = TestSchema.sessionFactory(TestSchema.configuration(SCHEMA, "none"));
        try (Connection c = pool.getConnection(); Statement s = c.createStatement()) {
            // The definition's name 'umowy#1#umowa' is what the process row carries in pdefname,
            // and its id 'umowa' is what the procDefId criterion matches.
            s.execute("insert into processdefinitions (oid, name, packageid, processdefinitionid, processdefinitionname, processdefinitionversion)"
                    + " values (1, 'umowy#1#umowa', 'umowy', 'umowa', 'Umowa', '1')");
            s.execute("insert into processes (oid, id, processdefinition, pdefname, resourcerequesterid, state, name, created, started)"
                    + " values (10, '10_umowa', 1, 'umowy#1#umowa', 'admin', 1000000, 'Umowa A', 1000, 1000)");
            // The activity points at the process both by oid 10 and by id '10_umowa'; its name
            // 'Review' is what the taskName criterion matches.
            s.execute("insert into activities (oid, id, activitydefinitionid, process, processid, state, name, activated) values (20, '20_umowa_review', 'review', 10, '10_umowa', 1000001, 'Review', 1000)");
        }
        List<AdvanceSearchResult> processes = new DBManagement().AdavanceProcessSearch(
                new AdvanceVariableForm[] { field("procDefId", "umowa") }, "admin", 0, 0, 0, null, new Vector<Object>(), false);
        // A process row links to the history page keyed by the process id, here '10_umowa'.
        assertEquals("/ShowProcessHistory.do?ProcessId=10_umowa", processes.get(0).getSearchLink());
        List<AdvanceSearchResult> tasks = new DBManagement().AdavanceProcessSearch(
                new AdvanceVariableForm[] { field("procDefId", "umowa"), field("taskName", "Review") }, "admin", 0, 0, 0, null, new Vector<Object>(), false);
        // An activity row links to its task page with both keys: process '10_umowa' and activity
        // '20_umowa_review'.
        assertEquals("/ProcesActivity.do?processKey=10_umowa&activityId=20_umowa_review", tasks.get(0).getSearchLink());
    }
}
