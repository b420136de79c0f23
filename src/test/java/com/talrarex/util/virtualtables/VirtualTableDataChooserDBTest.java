/*
 * Fills a virtual table directly through SQL and queries it with the PaymentWay data chooser.
 * setUp creates the schema from the virtual-table script, binds it as the data source and
 * initialises Hibernate for PostgreSQL before inserting rows, and tearDown drops the schema. The
 * single test calls the chooser twice with different typed text.
 */
package com.talrarex.util.virtualtables;

import static org.junit.Assert.assertEquals;

import com.talrarex.database.TestSchema;
import com.talrarex.database.hibernate.DatabaseVendor;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.extension.procesfaktur.datachoosers.PaymentWay;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The payment-way data chooser over its virtual table: rows of the company only, matched by the typed filter. */
public class VirtualTableDataChooserDBTest {
	private static final String SCHEMA = "test_virtual_tables";

	@BeforeClass
	public static void setUp() throws Exception {
		TestSchema.create(SCHEMA, "src/main/resources/sql/50-virtualtables.sql");
		TestSchema.bindDataSource(SCHEMA);
		HibernateUtil.init(null, null, DatabaseVendor.PostgreSQL, null);
		try (Connection c = DriverManager.getConnection(TestSchema.url(SCHEMA), TestSchema.USER, TestSchema.PASSWORD);
				Statement s = c.createStatement()) {
			// One table entry with row_count 3, its three columns at positions 0 to 2, and one
			// vt_values row per cell keyed by table, row index and column id.
			s.execute("insert into vt_tables (id, row_count) values ('pf_sposoby_platnosci', 3)");
			s.execute("insert into vt_columns (table_id, id, position) values ('pf_sposoby_platnosci', 'symbol_spolki', 0), "
					+ "('pf_sposoby_platnosci', 'symbol_platnosci', 1), ('pf_sposoby_platnosci', 'opis', 2)");
			// Two rows carry A in the first column and one carries B; the values are spliced into
			// SQL literals, so none of them may contain a quote.
			String[][] rows = { { "A", "PRZELEW", "przelew" }, { "A", "GOTOWKA", "gotówka" }, { "B", "PRZELEW", "przelew B" } };
			for (int r = 0; r < rows.length; r++) {
				s.execute("insert into vt_values values ('pf_sposoby_platnosci', " + r + ", 'symbol_spolki', '" + rows[r][0] + "'), "
						+ "('pf_sposoby_platnosci', " + r + ", 'symbol_platnosci', '" + rows[r][1] + "'), "
						+ "('pf_sposoby_platnosci', " + r + ", 'opis', '" + rows[r][2] + "')");
			}
		}
	}

	@AfterClass
	public static void tearDown() throws Exception {
		TestSchema.drop(SCHEMA);
	}

	@Test
	public void choosesTheCompanysRowsThatMatchTheFilter() {
		Map<String, String> criteria = new HashMap<String, String>();
		criteria.put("symbol_spolki", "A");
		criteria.put("GetDataChooserContentServlet_parameter_query", "prze");
		// With A and "prze", row 0 matches; row 2 also holds "prze" text but carries B, so the
		// result has one row.
		List<Map<String, String>> result = new PaymentWay().getDataChooserResult(0, 10, null, null, criteria, new HashMap<String, String>());
		assertEquals(1, result.size());
		assertEquals("przelew", result.get(0).get("opis"));

		criteria.put("GetDataChooserContentServlet_parameter_query", "");
		// Empty typed text no longer narrows the rows, which leaves both A rows.
		assertEquals(2, new PaymentWay().getDataChooserResult(0, 10, null, null, criteria, new HashMap<String, String>()).size());
	}
}
