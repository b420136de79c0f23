/*
 * Runs the chooser against a real PostgreSQL schema of its own. A table of four rows, two of them
 * identical, is created once for the class. The data source bean the chooser reads is installed
 * over that schema, and both are removed when the class ends.
 */
package com.talrarex.CUF.util.DataChoosers;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.postgresql.ds.PGSimpleDataSource;

import com.talrarex.database.TestSchema;
import com.valdador.pwfl.util.TestBeans;

/**
 * The internal-database data chooser as a form's chooser calls it: the columns, table and condition
 * of its custom keys make the query; rows come back as column to value, paged, and counted.
 */
public class GetDataFromIDBDBTest {

	private static final String SCHEMA = "test_h006_idb";
	private static TestBeans beans;

	@BeforeClass
	public static void create() throws Exception {
		TestSchema.create(SCHEMA);
		PGSimpleDataSource ds = new PGSimpleDataSource();
		ds.setUrl(TestSchema.url(SCHEMA));
		ds.setUser(TestSchema.USER);
		ds.setPassword(TestSchema.PASSWORD);
		// The Gdansk rows are Alfa/111 twice and Gamma/333, so a query of nazwa and nip under the
		// condition gives two distinct rows; the Gdynia row shows that the condition is applied.
		try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
			s.execute("create table kontrahenci (nazwa varchar(50), nip varchar(20), miasto varchar(30))");
			s.execute("insert into kontrahenci values ('Alfa', '111', 'Gdansk'), ('Beta', '222', 'Gdynia'), "
					+ "('Gamma', '333', 'Gdansk'), ('Alfa', '111', 'Gdansk')");
		}
		// The chooser gets its connection from the bean named dataSource, so the installed beans
		// must stay until the class ends.
		beans = TestBeans.install("dataSource", (DataSource) ds);
	}

	@AfterClass
	public static void drop() throws Exception {
		// beans is still null when create failed before installing them; the schema is dropped
		// either way.
		if (beans != null) {
			beans.close();
		}
		TestSchema.drop(SCHEMA);
	}

	/**
	 * nrOfMappings says how many queryN keys name columns, here query1 and query2; condition
	 * carries the where and order by clauses, which put Alfa before Gamma.
	 */
	private static Map<String, String> keys() {
		Map<String, String> custom = new HashMap<>();
		custom.put("nrOfMappings", "2");
		custom.put("query1", "nazwa");
		custom.put("query2", "nip");
		custom.put("tableName", "kontrahenci");
		custom.put("condition", "where miasto = 'Gdansk' order by nazwa");
		return custom;
	}

	@Test
	public void distinctRowsOfTheMappedColumnsArePagedAndCounted() {
		GetDataFromIDB chooser = new GetDataFromIDB();
		// First row 0 with page size 10 gives both distinct Gdansk rows, ordered by nazwa, each a
		// map keyed by column name.
		List<Map<String, String>> rows = chooser.getDataChooserResult(0, 10, null, null, new HashMap<>(), keys());
		assertEquals(2, rows.size());
		assertEquals("Alfa", rows.get(0).get("nazwa"));
		assertEquals("111", rows.get(0).get("nip"));
		assertEquals("Gamma", rows.get(1).get("nazwa"));

		// Starting at row 1 skips Alfa and leaves only Gamma, while the count ignores paging and
		// equals the two distinct rows.
		assertEquals(1, chooser.getDataChooserResult(1, 10, null, null, new HashMap<>(), keys()).size());
		assertEquals(2, chooser.getDataChooserResultSize(new HashMap<>(), keys()));
	}
}
