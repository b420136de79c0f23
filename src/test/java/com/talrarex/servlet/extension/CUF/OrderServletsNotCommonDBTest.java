/*
 * Runs the invoice form's order servlets against a test schema and a Shark engine loaded with an
 * orders package, with a dataSource bean installed. startProcess creates and starts a process as
 * user tester and answers the process key and the key of its first open activity. variable reads
 * one context variable in its own transaction. Each test calls a servlet through
 * CufStoredSettingsServletsDBTest.call with a user name or null and name-value parameters. It then
 * checks the variables of the order's process, of another order's process and of the invoice
 * process.
 */
package com.talrarex.servlet.extension.CUF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.CUF.CufDb;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.util.TestBeans;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Part 008's order servlets of the invoice form, on the engine stand-in: each finds the order's process by its number
 * (nr_zamowienia) and writes into it and into the invoice process.
 */
public class OrderServletsNotCommonDBTest {

	private static final String SCHEMA = "test_orders";
	private static SessionFactory sf;
	private static TestBeans beans;

	@BeforeClass
	public static void start() throws Exception {
		sf = CufDb.start(SCHEMA, new String[] { "hbm/ProcessTypesTable.hbm.xml" });
		java.util.Properties shark = com.talrarex.database.TestSchema.sharkProperties(SCHEMA);
		shark.setProperty("PackagesToLoad", "classpath:xpdl/orders-test.xpdl");
		shark.setProperty("DEFAULT_ADMINISTRATOR_USERNAME", "\"admin\"");
		shark.setProperty("DEFAULT_ADMINISTRATOR_PASSWORD", "\"\"");
		shark.setProperty("SchedulerToolAgent.sharkUsername", "\"admin\"");
		shark.setProperty("SchedulerToolAgent.sharkPassword", "\"\"");
		Shark.configure(shark);
		beans = TestBeans.install("dataSource", DataSourceFactory.getDataSource());
	}

	@AfterClass
	public static void stop() throws Exception {
		if (beans != null) {
			beans.close();
		}
		CufDb.stop(SCHEMA, sf);
	}

	/** Starts a process of the orders package with that context; its id and the id of its open activity. */
	private static String[] startProcess(String processDefId, Map<String, Object> context) throws Exception {
		// The transaction is released in finally whether the commit runs or an exception leaves it
		// uncommitted.
		SharkTransaction t = Shark.getInstance().createTransaction();
		try {
			SharkConnection c = Shark.getInstance().getSharkConnection();
			c.connect(t, "tester", "", "PlusWorkflow", null);
			WfProcess p = c.createProcess(t, "zamowienia", processDefId);
			p.set_process_context(t, context);
			p.start(t);
			t.commit();
			// Keys are read after the commit. Index 0 of the open activities assumes the process
			// has at least one.
			return new String[] { p.key(), p.get_activities_in_state("open").get_next_n_sequence(0)[0].key() };
		} finally {
			t.release();
		}
	}

	/**
	 * Reads through the execution administration, not through a user connection.
	 */
	private static Object variable(String processId, String name) throws Exception {
		SharkTransaction t = Shark.getInstance().createTransaction();
		try {
			return Shark.getInstance().getAdminInterface().getExecutionAdministration().getProcess(t, processId).process_context(t).get(name);
		} finally {
			t.release();
		}
	}

	private static Map<String, Object> order(String number) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("nr_zamowienia", number);
		return m;
	}

	@Test
	public void changeOrderStatusSetsTheStatusInTheOrdersProcessAndTheOrderInTheInvoice() throws Exception {
		String[] order = startProcess("zamowienie", order("Z1"));
		// The second order, Z9, must stay untouched, which shows the servlet matches orders by
		// their number.
		String[] other = startProcess("zamowienie", order("Z9"));
		String[] invoice = startProcess("faktura", new HashMap<String, Object>());
		// param3 and param4 are the invoice's activity and process ids.
		String answer = CufStoredSettingsServletsDBTest.call(new ChangeOrderStatusNotCommon(), null, "param", "Z1", "param2", "podpiete",
				"param3", invoice[1], "param4", invoice[0], "param5", "Z1", "param6", "100", "param7", "Alfa", "param8", "K1",
				"param9", "pen", "param10", "2", "param11", "50", "param12", "100", "dest", "status");
		assertTrue(answer, answer.contains("status"));
		assertEquals("podpiete", variable(order[0], "status_podpiecia_zamowienia"));
		assertNotEquals("podpiete", variable(other[0], "status_podpiecia_zamowienia"));
		assertEquals("Z1", variable(invoice[0], "nr_zamowienia"));
		assertEquals("pen", variable(invoice[0], "towar"));
	}

	@Test
	public void updateWartZamSetsTheOrdersValueInItsProcessAndTable() throws Exception {
		// The orders table gets two rows, and the Z8 row must keep 1, so only the named order's
		// row is changed.
		try (Connection c = DataSourceFactory.getDataSource().getConnection(); Statement s = c.createStatement()) {
			s.execute("create table orders (nr_zamowienia varchar(20), wartosc_zamowienia varchar(20))");
			s.execute("insert into orders values ('Z2', '1'), ('Z8', '1')");
		}
		String[] order = startProcess("zamowienie", order("Z2"));
		String[] invoice = startProcess("faktura", new HashMap<String, Object>());
		String answer = CufStoredSettingsServletsDBTest.call(new UpdateWartZamNotCommon(), null, "param", invoice[1], "param1", invoice[0],
				"param2", "Z2", "param3", "250.00", "param4", "orders", "dest", "wartosc");
		assertTrue(answer, answer.contains("wartosc"));
		assertEquals("250.00", variable(order[0], "wartosc_zamowienia"));
		try (Connection c = DataSourceFactory.getDataSource().getConnection(); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("select nr_zamowienia, wartosc_zamowienia from orders order by 1")) {
			rs.next();
			assertEquals("250.00", rs.getString(2));
			rs.next();
			assertEquals("1", rs.getString(2));
		}
	}

	@Test
	public void dynamicTableFillsTheOrdersSupplierIntoRowsWithoutOneAndAnswersTheOrdersTable() throws Exception {
		Map<String, Object> ctx = order("Z3");
		ctx.put("nazwa", "Alfa");
		ctx.put("kod_dostawcy", "K1");
		// The leading semicolon leaves the first row's supplier empty, so the order's nazwa Alfa
		// can fill it as Alfa;Beta.
		ctx.put("nazwa_tab", ";Beta");
		ctx.put("kod_dostawcy_tab", ";K2");
		ctx.put("towar", "pen;ink");
		ctx.put("ilosc", "2;5");
		ctx.put("cena_jednostkowa", "1;2");
		ctx.put("wartosc_pozycji", "2;10");
		String[] order = startProcess("zamowienie", ctx);
		// A short pause makes the invoice process start later than the order's.
		Thread.sleep(5);
		// the invoice that carries the order already: the order's own process, started first, is the one read
		Map<String, Object> inv = new HashMap<String, Object>(ctx);
		inv.put("nazwa", "Faktura");
		String[] invoice = startProcess("faktura", inv);
		String answer = CufStoredSettingsServletsDBTest.call(new DynamicTable(), "tester", "param", "Z3", "param1", "supplier", "param2", invoice[0]);
		assertTrue(answer, answer.contains("Alfa;Beta") && answer.contains("K1;K2") && answer.contains("pen;ink"));
		assertEquals("Alfa;Beta", variable(order[0], "nazwa_tab"));
		assertEquals("Alfa;Beta", variable(invoice[0], "nazwa_tab"));
	}

	@Test
	public void dynamicTableReadsAndChangesNothingForAUserWithoutATaskOfTheProcess() throws Exception {
		Map<String, Object> ctx = order("Z4");
		ctx.put("nazwa", "Alfa");
		ctx.put("kod_dostawcy", "K1");
		ctx.put("nazwa_tab", ";Beta");
		ctx.put("towar", "pen;ink");
		String[] order = startProcess("zamowienie", ctx);
		String[] invoice = startProcess("faktura", new HashMap<String, Object>(ctx));
		// The user jan has no task of these processes, so nothing is read or written.
		String answer = CufStoredSettingsServletsDBTest.call(new DynamicTable(), "jan", "param", "Z4", "param1", "supplier", "param2", invoice[0]);
		assertFalse(answer, answer.contains("Alfa;Beta"));
		assertEquals(";Beta", variable(order[0], "nazwa_tab"));
		assertEquals(";Beta", variable(invoice[0], "nazwa_tab"));
		// In search mode with the row ;;pen;;;, the answer must not reveal the pen row either.
		String search = CufStoredSettingsServletsDBTest.call(new DynamicTable(), "jan", "param1", "search", "param2", invoice[0], "param3", ";;pen;;;");
		assertFalse(search, search.contains("pen"));
	}
}
