/*
 * Checks the getJsonValues servlet against a PostgreSQL schema built from the virtual-tables SQL
 * script and filled with one two-row table. The helper values calls the servlet with a table id
 * and keeps the values array of its JSON answer. The test checks the rows, their row numbers and
 * an unknown table id. The schema is created once before the test, bound as data source with
 * Hibernate initialised, and dropped after.
 */
package com.talrarex.servlet.virtualtables;

import static org.junit.Assert.assertEquals;

import com.talrarex.database.TestSchema;
import com.talrarex.database.hibernate.DatabaseVendor;
import com.talrarex.database.hibernate.HibernateUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** The values grid's servlet of the virtual-table screens answers the rows of a table under "values". */
public class GetJsonValuesDBTest {

    /**
     * Names the schema for its creation, the JDBC connection for the inserts, and its drop.
     */
    private static final String SCHEMA = "test_vt_values_servlet";

    @BeforeClass
    public static void setUp() throws Exception {
        TestSchema.create(SCHEMA, "src/main/resources/sql/50-virtualtables.sql");
        // The schema is bound as the data source and Hibernate is initialised for PostgreSQL
        // before the servlet runs, so the servlet's queries go to this schema.
        TestSchema.bindDataSource(SCHEMA);
        HibernateUtil.init(null, null, DatabaseVendor.PostgreSQL, null);
        try (Connection c = DriverManager.getConnection(TestSchema.url(SCHEMA), TestSchema.USER, TestSchema.PASSWORD);
                Statement s = c.createStatement()) {
            // The table declares row_count 2 to match the two rows of values below; its columns
            // code and rate sit at positions 0 and 1.
            s.execute("insert into vt_tables (id, row_count) values ('currencies', 2)");
            s.execute("insert into vt_columns (table_id, id, position) values ('currencies', 'code', 0), ('currencies', 'rate', 1)");
            // No column list is given, so the values follow vt_values' column order: table id, row
            // number, column id, value; rows 0 and 1 each get a code and a rate.
            s.execute("insert into vt_values values ('currencies', 0, 'code', 'EUR'), ('currencies', 0, 'rate', '4.3'), "
                    + "('currencies', 1, 'code', 'USD'), ('currencies', 1, 'rate', '3.9')");
        }
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestSchema.drop(SCHEMA);
    }

    private static JSONArray values(String tableId) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setParameter("tableId", tableId);
        MockHttpServletResponse response = new MockHttpServletResponse();
        new getJsonValues().doGet(request, response);
        // Parses the whole response as one JSON object and returns only its values array.
        return new JSONObject(response.getContentAsString()).getJSONArray("values");
    }

    @Test
    public void rowsOfTheTableWithTheirRowNumbers() throws Exception {
        JSONArray rows = values("currencies");
        assertEquals(2, rows.length());
        // Row 1 carries its row number as id next to one field per column: id 1, code USD.
        assertEquals(1, rows.getJSONObject(1).getInt("id"));
        assertEquals("USD", rows.getJSONObject(1).getString("code"));
        // A table id with no definition gives an empty array rather than an error.
        assertEquals(0, values("unknown").length());
    }
}
