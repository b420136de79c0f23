/*
 * Drives the ExternalDBConfManagement tasks for add, update, delete and delete-all through
 * JobRunner.runTask, against a schema mapped only for ExternalDBConf. After each step the test
 * reads every stored row back with a Hibernate criteria query. The single test runs the tasks in
 * order, so each assertion depends on all the steps before it.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import static org.junit.Assert.assertEquals;

import com.talrarex.CUF.CufDb;
import com.talrarex.CUF.database.externalDBConf.ExternalDBConf;
import com.talrarex.CUF.util.extension.CUFHibernateUtil;
import com.talrarex.util.JobRunner;
import com.valdador.pwfl.util.TestBeans;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The scheduled tasks that keep the outside databases' connections of the forms: adding, changing and removing them by name. */
public class ExternalDbConfTasksDBTest {

	private static final String SCHEMA = "test_external_db";
	private static SessionFactory sf;
	private static TestBeans beans;

	@BeforeClass
	public static void start() throws Exception {
		sf = CufDb.start(SCHEMA, ExternalDBConf.class);
		beans = TestBeans.install(JobRunner.runnerBeans());
	}

	@AfterClass
	public static void stop() throws Exception {
		if (beans != null) {
			beans.close();
		}
		CufDb.stop(SCHEMA, sf);
	}

	/** Name to "url login" of every stored configuration. */
	@SuppressWarnings("unchecked")
	private static Map<String, String> stored() {
		org.hibernate.Session s = CUFHibernateUtil.getSession();
		try {
			// The TreeMap keeps names sorted, so the printed key set comes out in a stable order.
			Map<String, String> all = new TreeMap<>();
			for (ExternalDBConf c : (List<ExternalDBConf>) s.createCriteria(ExternalDBConf.class).list()) {
				all.put(c.getExternalDBConfName(), c.getUrl() + " " + c.getLogin());
			}
			return all;
		} finally {
			// Closing in finally keeps a failing query from leaving the session open.
			s.close();
		}
	}

	@Test
	public void configurationsAreAddedOnceChangedByNameAndRemoved() throws Exception {
		// Each comma list holds two items, and the nth item of every list belongs to the nth
		// configuration; the parameters are name, URL, driver, login and password, as the later
		// checks show.
		JobRunner.runTask(ExternalDBConfManagement.class, "AddExternalDBConf", "erp,crm",
				"jdbc:sqlserver://erp$databaseName=fk,jdbc:postgresql://crm/crm", "d1,d2", "fk,crm", "p1,p2");
		// Adding erp a second time is expected to leave a single erp entry.
		JobRunner.runTask(ExternalDBConfManagement.class, "AddExternalDBConf", "erp", "jdbc:sqlserver://erp$databaseName=fk", "d1", "fk", "p1");
		// Two names but only one item in each other list: this call is expected to add nothing,
		// since the count stays at 2.
		JobRunner.runTask(ExternalDBConfManagement.class, "AddExternalDBConf", "bad,list", "u", "d", "l", "p");
		Map<String, String> all = stored();
		assertEquals(2, all.size());
		assertEquals("jdbc:sqlserver://erp;databaseName=fk fk", all.get("erp"));
		// The update finds crm by name and replaces its URL and login.
		JobRunner.runTask(ExternalDBConfManagement.class, "UpdateExternalDBConf", "crm", "jdbc:postgresql://crm2/crm", "d2", "crm2", "p3");
		assertEquals("jdbc:postgresql://crm2/crm crm2", stored().get("crm"));
		JobRunner.runTask(ExternalDBConfManagement.class, "DeleteExternalDBConf", "erp");
		assertEquals("[crm]", stored().keySet().toString());
		JobRunner.runTask(ExternalDBConfManagement.class, "DeleteAllExternalDBConf");
		assertEquals(0, stored().size());
	}
}
