/*
 * Runs the old-distinction conversion task and the distinction controller against a PostgreSQL
 * schema created for this class and dropped after it. The table is built from
 * VariableDistinguishTable in "create" mode. Neither test rolls back, so the two tests use
 * different view ids, 7 and 9. This keeps one test's rows out of the other's counts.
 */
package com.valdador.pwfl.web.support.distinction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talrarex.database.TestSchema;
import com.talrarex.database.variableDistinguish.VariableDistinguishDB;
import com.talrarex.database.variableDistinguish.VariableDistinguishTable;
import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.web.controller.api.useraccount.DistinctionController;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * The scheduled task that converts the distinctions of views kept in the old form (a value, or a range of two
 * values) into the conditions the distinction comparators read, run as the scheduler runs it; and the
 * controller of the distinction screen.
 */
public class DistinctionTasksDBTest {

    private static final String SCHEMA = "test_distinction_tasks";
    private static SessionFactory sessionFactory;

    @BeforeClass
    public static void connect() throws Exception {
        TestSchema.create(SCHEMA);
        // In "create" mode the table for VariableDistinguishTable is built from the entity when
        // the factory starts.
        Configuration cfg = TestSchema.configuration(SCHEMA, "create", VariableDistinguishTable.class);
        sessionFactory = TestSchema.sessionFactory(cfg);
    }

    @AfterClass
    public static void drop() throws Exception {
        // The schema is dropped only when the factory was built; if connect failed, there is
        // nothing to close.
        if (sessionFactory != null) {
            sessionFactory.close();
            TestSchema.drop(SCHEMA);
        }
    }

    @Test
    public void oldRangeBecomesTwoConditionsAndAnEmptyOneIsDeleted() {
        // The last two constructor arguments hold the old form: "10" and "20" make a range of two
        // values.
        long range = VariableDistinguishDB.addVariableDistinguish(
                new VariableDistinguishTable("7", "", "amount", "Kwota", "red", null, null, "10", "20"));
        // An empty first value with a null second one is the old form the task deletes.
        long empty = VariableDistinguishDB.addVariableDistinguish(
                new VariableDistinguishTable("7", "", "amount", "Kwota", "blue", null, null, "", null));
        // TestBeans.install() is called with no beans around the task.
        try (TestBeans beans = TestBeans.install()) {
            DistinctionTasks.convertOldDistinctionValues();
        }

        VariableDistinguishTable converted = VariableDistinguishDB.getVariablesDistinguishById(range);
        String json = converted.getVariableValue();
        // After conversion the second value is cleared, and the first holds JSON.
        assertNull(converted.getVariableValue2());
        assertTrue(json, json.contains("SystemBasicDistinctionComparator"));
        // The range becomes two conditions: ge on one bound and le on the other, with 20 appearing
        // as a value.
        assertTrue(json, json.contains("\"ge\"") && json.contains("\"le\"") && json.contains("\"20\""));
        assertNull(VariableDistinguishDB.getVariablesDistinguishById(empty));
        // Only the converted range remains for view 7, because the empty row was removed.
        assertEquals(1, VariableDistinguishDB.getAllVariablesDistinguish("7").size());
    }

    /** The distinction screen adds a distinction of a view and reads it back (/distinction/add, /distinction/{id}). */
    @Test
    public void distinctionAddedThroughTheControllerIsReadBack() throws Exception {
        // standaloneSetup builds MockMvc around just this controller, without a web application
        // context.
        MockMvc mvc = MockMvcBuilders.standaloneSetup(new DistinctionController()).build();
        mvc.perform(MockMvcRequestBuilders.post("/distinction/add").contentType(MediaType.APPLICATION_JSON)
                .content("{\"viewId\":9,\"variableId\":\"status\",\"variableName\":\"Status\",\"color\":\"green\",\"conditions\":[]}"));
        List<VariableDistinguishTable> stored = VariableDistinguishDB.getAllVariablesDistinguish("9");
        assertEquals(1, stored.size());
        // The id of the stored row, read back through VariableDistinguishDB, addresses the GET.
        String json = mvc.perform(MockMvcRequestBuilders.get("/distinction/" + stored.get(0).getId()).accept(MediaType.APPLICATION_JSON))
                .andReturn().getResponse().getContentAsString();
        assertTrue(json, json.contains("\"variableId\":\"status\"") && json.contains("\"color\":\"green\""));
    }
}
