/*
 * Runs the file sync task through JobRunner against a schema made once in start(), then reads the
 * target table back over a separate JDBC connection to check what the task left there. start()
 * registers the list configuration "waluty" that every test syncs into, so all tests share one
 * table. The first two tests compare the sorted table rows with the file's rows. The third passes
 * a chooser name to the sync and then queries that chooser by name.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import static org.junit.Assert.assertEquals;

import com.talrarex.CUF.database.dataFileSync.ListConf;
import com.talrarex.CUF.util.extension.CUFHibernateUtil;
import com.talrarex.database.TestSchema;
import com.talrarex.util.ProgramDb;
import com.talrarex.util.JobRunner;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.TestBeans;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * The scheduled task that keeps a table of the program's database in step with a data file, and the forms' data
 * chooser it can make over that table.
 */
public class DataFileSyncDBTest {

	/**
	 * The same schema name is given to ProgramDb.start and to the JDBC URL in rows(), so rows()
	 * reads the tables the task wrote.
	 */
	private static final String SCHEMA = "test_data_file_sync";
	private static ProgramDb db;
	private static TestBeans beans;

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		// Adds the QueryDataChooser entity and the ListConf mapping to the schema; the chooser
		// test later looks up its query by name.
		db = ProgramDb.start(SCHEMA, new Class<?>[] { com.talrarex.CUF.database.queryDataChooser.QueryDataChooser.class },
				new String[] { "hbm/ListConf.hbm.xml" }, new String[0]);
		PlatformTransactionManager tm = SpringContext.getBean(PlatformTransactionManager.class);
		// The runner beans get a transaction manager, a TransactionWrapper around that same
		// manager, and the data source. They stay installed until stop() closes them.
		beans = TestBeans.install(JobRunner.runnerBeans("transactionManager", tm, "transactionWrapper", new TransactionWrapper(tm),
				"dataSource", com.valdador.pwfl.database.DataSourceFactory.getDataSource()));
		CUFHibernateUtil.initSessionFactory();
		// Every sync names the list "waluty". That config maps it to table "waluty" with two
		// varchar columns, kod and nazwa, and criteria "kod".
		ListConf currencies = new ListConf();
		currencies.setListName("waluty");
		currencies.setTableName("waluty");
		currencies.setColumns("kod;nazwa");
		currencies.setColumnsTypes("varchar;varchar");
		currencies.setCriteria("kod");
		db.save(currencies);
	}

	@AfterClass
	public static void stop() throws Exception {
		CUFHibernateUtil.initSessionFactory();
		// The null checks let stop() run even if start() failed before these fields were set.
		if (beans != null) {
			beans.close();
		}
		if (db != null) {
			db.close();
		}
	}

	/**
	 * Parameter types for the five-argument Sync call: list name, file path, separator, a boolean
	 * flag and the encoding.
	 */
	private static final Class<?>[] TYPES = { String.class, String.class, String.class, boolean.class, String.class };

	/**
	 * Returns each row as "kod=nazwa" sorted by kod, so the row (EUR, Euro) gives "EUR=Euro" and
	 * the list prints as "[EUR=Euro, USD=Dolar]" whatever the insert order.
	 */
	private static List<String> rows() throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection c = DriverManager.getConnection(TestSchema.url(SCHEMA), TestSchema.USER, TestSchema.PASSWORD);
				Statement s = c.createStatement(); ResultSet rs = s.executeQuery("select kod, nazwa from waluty order by kod")) {
			while (rs.next()) {
				rows.add(rs.getString(1) + "=" + rs.getString(2));
			}
		}
		return rows;
	}

	@Test
	public void theTableTakesTheFilesRowsAndLaterFollowsItsChanges() throws Exception {
		File csv = dir.newFile("waluty.csv");
		Files.write(csv.toPath(), "kod;nazwa\nEUR;Euro\nUSD;Dolar\n".getBytes(StandardCharsets.UTF_8));
		JobRunner.runTask(DataFileSync.class, "Sync", TYPES, "waluty", csv.getPath(), "semicolon", true, "UTF-8");
		assertEquals("[EUR=Euro, USD=Dolar]", rows().toString());
		// The second file renames EUR, drops USD and adds GBP, and the assertion expects the table
		// to match that file exactly rather than keep USD.
		Files.write(csv.toPath(), "kod;nazwa\nEUR;Euro wspolne\nGBP;Funt\n".getBytes(StandardCharsets.UTF_8));
		JobRunner.runTask(DataFileSync.class, "Sync", TYPES, "waluty", csv.getPath(), "semicolon", true, "UTF-8");
		assertEquals("[EUR=Euro wspolne, GBP=Funt]", rows().toString());
	}

	@Test
	public void aBlankLineAndAPipeSeparatorLoseNoRows() throws Exception {
		File csv = dir.newFile("waluty-pipe.csv");
		// The separator is passed literally as "|" rather than as a word such as "semicolon", and
		// an empty line sits between the two data rows.
		Files.write(csv.toPath(), "kod|nazwa\nEUR|Euro\n\nUSD|Dolar\n".getBytes(StandardCharsets.UTF_8));
		JobRunner.runTask(DataFileSync.class, "Sync", TYPES, "waluty", csv.getPath(), "|", true, "UTF-8");
		assertEquals("[EUR=Euro, USD=Dolar]", rows().toString());
	}

	@Test
	public void theSyncMakesADataChooserThatFindsTheRowsByAnyColumn() throws Exception {
		File csv = dir.newFile("kursy.csv");
		Files.write(csv.toPath(), "kod;nazwa\nCHF;Frank\nJPY;Jen\n".getBytes(StandardCharsets.UTF_8));
		// This eight-argument form of Sync also takes a second boolean, the chooser name
		// "waluty_dc" and an empty string, with ";" as the separator.
		JobRunner.runTask(DataFileSync.class, "Sync", new Class<?>[] { String.class, String.class, String.class, boolean.class, boolean.class,
				String.class, String.class, String.class }, "waluty", csv.getPath(), ";", false, true, "UTF-8", "waluty_dc", "");
		// The query "fran" appears only in the lowercase of "Frank", so exactly one row, CHF, is
		// expected back from the chooser named "waluty_dc".
		List<java.util.Map<String, String>> found = new com.talrarex.CUF.util.DataChoosers.ExecuteQueryDataChooser().getDataChooserResult(0, 10,
				null, null, java.util.Collections.singletonMap("GetDataChooserContentServlet_parameter_query", "fran"),
				java.util.Collections.singletonMap("NameForQuery", "waluty_dc"));
		assertEquals(1, found.size());
		// If the row's values contain "CHF", "CHF" is compared with itself. Otherwise the whole
		// row's toString is compared, so the failure message shows the row that came back.
		assertEquals("CHF", found.get(0).values().contains("CHF") ? "CHF" : found.get(0).toString());
	}
}
