/*
 * Runs the ExternalDBSync Sync task through TaskRunner with four text parameters: a stored
 * connection name, a stored query name, a target table and the key columns. start stores a
 * connection named erp and a query named kontrahenci, then rebuilds the CUF session factory so
 * that later sessions see them. The tests read the target tables directly through the program's
 * data source. The schema is set up once for the class, and each test writes to its own target
 * table.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import static org.junit.Assert.assertEquals;

import com.talrarex.CUF.CufDb;
import com.talrarex.CUF.database.externalDBConf.ExternalDBConf;
import com.talrarex.CUF.database.externalDBConf.ExternalDBConfManager;
import com.talrarex.CUF.database.queryDataChooser.QueryDataChooser;
import com.talrarex.CUF.database.queryDataChooser.QueryDataChooserManager;
import com.talrarex.database.TestSchema;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.util.TestBeans;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The planned task that copies the rows of a named query run on an outside database into a table of the program's
 * database, run as the scheduler runs it; the outside database is the test schema itself, reached through its
 * stored connection settings.
 */
public class ExternalDBSyncDBTest {

	/**
	 * The schema that start creates and stop drops.
	 */
	private static final String SCHEMA = "test_external_db_sync";
	private static SessionFactory sf;
	private static TestBeans beans;
	/**
	 * Kept so that the first test can change the saved query's SQL and update its stored row
	 * between two runs.
	 */
	private static QueryDataChooser query;

	@BeforeClass
	public static void start() throws Exception {
		sf = CufDb.start(SCHEMA, ExternalDBConf.class, QueryDataChooser.class);
		// The task is given the program's data source, which is the one the tests read the target
		// tables through.
		beans = TestBeans.install(TaskRunner.runnerBeans("dataSource", DataSourceFactory.getDataSource()));
		ExternalDBConf conf = new ExternalDBConf();
		conf.setExternalDBConfName("erp");
		conf.setUrl(TestSchema.url(SCHEMA));
		conf.setDriver("org.postgresql.Driver");
		conf.setLogin(TestSchema.USER);
		conf.setPassword(TestSchema.PASSWORD);
		ExternalDBConfManager.save(conf);
		query = new QueryDataChooser();
		query.setName("kontrahenci");
		// Two rows with the columns kod and nazwa, which rows() reads back as kod=nazwa pairs.
		query.setQuery("select 'K1' as kod, 'Alfa' as nazwa union all select 'K2', 'Beta'");
		QueryDataChooserManager.save(query);
		// as when the program reloads its CUF settings: the next session comes from a factory built anew
		com.talrarex.CUF.util.extension.CUFHibernateUtil.initSessionFactory();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (beans != null) {
			beans.close();
		}
		CufDb.stop(SCHEMA, sf);
	}

	@Test
	public void syncReplacesTheRowsOfTheNamedTableWithThoseOfTheOutsideQuery() throws Exception {
		// Parameters in order: connection name, query name, target table and key column; the table
		// is read unquoted as kontrahenci_erp, which PostgreSQL folds to lower case.
		TaskRunner.run(ExternalDBSync.class, "Sync", "erp", "kontrahenci", "Kontrahenci_ERP", "kod");
		// rows() orders by kod, so the expected list does not depend on insert order.
		assertEquals(java.util.Arrays.asList("K1=Alfa", "K2=Beta"), rows());
		query.setQuery("select 'K3' as kod, 'Gamma' as nazwa");
		// Updating the stored row is what makes the second run fetch the changed SQL; changing the
		// object alone would not be enough.
		QueryDataChooserManager.update(query);
		TaskRunner.run(ExternalDBSync.class, "Sync", "erp", "kontrahenci", "Kontrahenci_ERP", "kod");
		assertEquals("the rows of the earlier run are gone", java.util.Arrays.asList("K3=Gamma"), rows());
	}

	@Test
	public void syncStoresBigIntegersAndDoublesWhole() throws Exception {
		QueryDataChooser stock = new QueryDataChooser();
		stock.setName("stany");
		// The int8 and float8 columns catch a task that narrows either type: 5000000000 is above
		// the int range, and 1234567.891 has more significant digits than a float keeps.
		stock.setQuery("select 'K1' as kod, 5000000000::int8 as ilosc, 1234567.891::float8 as kwota");
		QueryDataChooserManager.save(stock);
		TaskRunner.run(ExternalDBSync.class, "Sync", "erp", "stany", "Stany_ERP", "kod");
		try (Connection c = DataSourceFactory.getDataSource().getConnection(); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("select ilosc, kwota from stany_erp")) {
			assertEquals(true, rs.next());
			// Both values are joined into one string so a single failure shows both; for example,
			// 5000000000 narrowed to int would read back as 705032704.
			assertEquals("5000000000 1234567.891", rs.getLong(1) + " " + rs.getDouble(2));
		}
	}

	@Test
	public void syncTakesCriteriaWithASpaceAfterTheComma() throws Exception {
		QueryDataChooser offices = new QueryDataChooser();
		offices.setName("oddzialy");
		offices.setQuery("select 'O1' as kod, 'Gdansk' as miasto union all select 'O2', 'Opole'");
		QueryDataChooserManager.save(offices);
		// The key is given as two columns with a space after the comma, so both kod and miasto
		// must be taken as key columns.
		TaskRunner.run(ExternalDBSync.class, "Sync", "erp", "oddzialy", "Oddzialy_ERP", "kod, miasto");
		offices.setQuery("select 'O1' as kod, 'Gdansk' as miasto");
		QueryDataChooserManager.update(offices);
		// On the second run the query returns only O1, and the read-back expects O1 to remain and
		// O2 to be gone.
		TaskRunner.run(ExternalDBSync.class, "Sync", "erp", "oddzialy", "Oddzialy_ERP", "kod, miasto");
		List<String> rows = new ArrayList<String>();
		try (Connection c = DataSourceFactory.getDataSource().getConnection(); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("select kod, miasto from oddzialy_erp order by kod")) {
			while (rs.next()) {
				rows.add(rs.getString(1) + "=" + rs.getString(2));
			}
		}
		assertEquals("the second run kept the row it found and dropped the other", java.util.Arrays.asList("O1=Gdansk"), rows);
	}

	/**
	 * Reads kontrahenci_erp ordered by kod as kod=nazwa strings, opening and closing a new
	 * connection on every call.
	 */
	private static List<String> rows() throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection c = DataSourceFactory.getDataSource().getConnection(); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("select kod, nazwa from kontrahenci_erp order by kod")) {
			while (rs.next()) {
				rows.add(rs.getString(1) + "=" + rs.getString(2));
			}
		}
		return rows;
	}
}
