/*
 * Creates a fresh schema with the VariableDistinguishTable table and gives its session factory to
 * HibernateUtil. The test then adds, lists and deletes distinctions only through the static
 * VariableDistinguishDB methods. Nothing is rolled back, so counts assume this test is the only
 * writer in the schema.
 */
package com.talrarex.database.variableDistinguish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talrarex.database.TestSchema;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The distinctions of a view kept through VariableDistinguishDB in the program's PostgreSQL (the
 * database .ci/run starts), in a schema of their own that the test drops again.
 */
public class VariableDistinguishDBTest {

    private static final String SCHEMA = "test_variable_distinguish";

    private static SessionFactory sessionFactory;

    @BeforeClass
    public static void connect() throws Exception {
        TestSchema.create(SCHEMA);
        Configuration cfg = TestSchema.configuration(SCHEMA, "create", VariableDistinguishTable.class);
        // TestSchema.sessionFactory also initialises HibernateUtil with this factory.
        sessionFactory = TestSchema.sessionFactory(cfg);
    }

    @AfterClass
    public static void drop() throws Exception {
        if (sessionFactory == null) {
            return;
        }
        sessionFactory.close();
        TestSchema.drop(SCHEMA);
    }

    @Test
    public void viewListsOnlyItsOwnDistinctions() {
        // The two rows differ in the first argument, which the listing below filters on: "7" red,
        // "8" blue.
        long red = VariableDistinguishDB.addVariableDistinguish(
                new VariableDistinguishTable("7", "", "amount", "Kwota", "red", null, null, "[]", null));
        VariableDistinguishDB.addVariableDistinguish(new VariableDistinguishTable("8", "", "amount", "Kwota", "blue", null, null, "[]", null));

        List<VariableDistinguishTable> view7 = VariableDistinguishDB.getAllVariablesDistinguish("7");
        assertEquals(1, view7.size());
        assertEquals("red", view7.get(0).getColor());
        // A null view lists every row, so both views' distinctions count: 2.
        assertEquals(2, VariableDistinguishDB.getAllVariablesDistinguish(null).size());

        // Deletion takes the entity loaded by id. Afterwards that id reads as null and view "7"
        // lists nothing.
        VariableDistinguishDB.deleteVariableDistinguish(VariableDistinguishDB.getVariablesDistinguishById(red));
        assertNull(VariableDistinguishDB.getVariablesDistinguishById(red));
        assertEquals(0, VariableDistinguishDB.getAllVariablesDistinguish("7").size());
    }
}
