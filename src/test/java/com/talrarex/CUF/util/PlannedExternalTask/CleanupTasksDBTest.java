/*
 * Runs the process and user clean-up tasks through ScheduledTasksTest.run against a schema started
 * once for the whole class, then checks what the workflow engine, the index table and the
 * structure beans hold afterwards. The process tests start sample processes with
 * CufDb.startSample, close one by terminating it, and pass a range start two minutes or one day in
 * the past. The user tests put dynamic proxies from proxy in place of the structure beans; these
 * answer lookups from fixed Position and OrganizationalUnit objects and record the first argument
 * of each delete call, so the order of deletions can be asserted.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;

import com.talrarex.CUF.CufDb;
import com.talrarex.database.TestSchema;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.util.TestBeans;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The 008 clean-up tasks, run as the scheduled-task runner starts them, on the engine stand-in's database. */
public class CleanupTasksDBTest {

	/**
	 * Created by CufDb.start and dropped by CufDb.stop; indexRows and the index-row test also open
	 * plain JDBC connections to it.
	 */
	private static final String SCHEMA = "test_r5t8b_cleanup";
	/**
	 * Set in start only so that stop can hand it back to CufDb.stop; the tests reach the data
	 * through Shark and JDBC.
	 */
	private static SessionFactory sf;

	@BeforeClass
	public static void start() throws Exception {
		sf = CufDb.start(SCHEMA, new String[] { "hbm/ScheduledTasksTable.hbm.xml", "hbm/ScheduledTasksParametersTable.hbm.xml",
				"hbm/ScheduledTaskHistory.hbm.xml", "hbm/ProcessTypesTable.hbm.xml" }, com.talrarex.database.scheduledTasks.ScheduledTaskCategory.class,
				com.talrarex.database.workflow.activities.ActivityStatus.class);
		// Sets the engine's default administrator name before any task runs; the double quotes are
		// part of the value as written.
		Shark.getInstance().getProperties().setProperty("DEFAULT_ADMINISTRATOR_USERNAME", "\"admin\"");
	}

	@AfterClass
	public static void stop() throws Exception {
		CufDb.stop(SCHEMA, sf);
	}

	@Test
	public void deleteFinishedProcessesDeletesTheClosedProcessesAndKeepsTheOpenOnes() throws Exception {
		// The range start is two minutes (120000 ms) back, in the text form the task takes, so
		// both processes started below fall after it.
		String from = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 120000));
		String open = CufDb.startSample(null)[0];
		String done = CufDb.startSample(null)[0];
		// Terminating inside an explicit transaction and committing stores the closed state before
		// the task looks at the processes; release runs even when commit throws.
		SharkTransaction t = Shark.getInstance().createTransaction();
		try {
			ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
			ea.connect(t, "admin", "", "PlusWorkflow", null);
			ea.getProcess(t, done).terminate(t);
			t.commit();
		} finally {
			t.release();
		}
		// Lets more than one second pass between closing the process and running the task, so the
		// two times do not share the same second of the formatted timestamps.
		Thread.sleep(1100);
		// Every task parameter is passed as a string, with the process type first and the range
		// start second; assertTrue requires the runner to report success.
		assertTrue(ScheduledTasksTest.run(DeleteFinishedProcesses.class, "DeleteProcesses", "sample_process", from, "0", "TRUE", "00:05:00"));
		ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
		// A new connection without a transaction, because the transaction above has been released.
		ea.connect("admin", "", "PlusWorkflow", null);
		// getProcess on a deleted id must throw BaseException; reaching fail means the closed
		// process survived the task.
		try {
			ea.getProcess(done);
			fail("the closed process is still there");
		} catch (org.enhydra.shark.api.client.wfbase.BaseException expected) {
			// deleted
		}
		// The process that was never terminated is left untouched and still running.
		assertEquals("open.running", ea.getProcess(open).state());
	}

	@Test
	public void deleteFinishedProcessesKeepsAProcessThatFinishedAfterTheEndOfItsRange() throws Exception {
		// the range ends a day ago, a minute after its start; a window of two days must not reach today
		String from = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 86460000L));
		String done = CufDb.startSample(null)[0];
		ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
		ea.connect("admin", "", "PlusWorkflow", null);
		// Closed without an explicit transaction and without a wait, unlike the first test.
		ea.getProcess(done).terminate();
		// The range starts 86460000 ms back, which is one day and one minute; the trailing 2880 is
		// the two-day window counted in minutes (2 × 1440).
		assertTrue(ScheduledTasksTest.run(DeleteFinishedProcesses.class, "DeleteProcesses", "sample_process", from, "1", "TRUE", "00:05:00", "TRUE", "2880"));
		// The process finished after its range, so the task leaves it in its terminated state.
		assertEquals("closed.terminated", ea.getProcess(done).state());
	}

	@Test
	public void deleteFinishedProcessesRemovesTheIndexRowsOfTheDeletedProcessOnly() throws Exception {
		String from = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 120000));
		String open = CufDb.startSample(null)[0];
		String done = CufDb.startSample(null)[0];
		// Plain JDBC to the test schema, outside Shark and Hibernate, creates an index table named
		// after the process type and gives it one row for each process.
		try (Connection c = DriverManager.getConnection(TestSchema.url(SCHEMA), TestSchema.USER, TestSchema.PASSWORD);
				Statement s = c.createStatement()) {
			// "if not exists" allows the test to run again on a schema that already has the table.
			s.execute("create table if not exists pm_idx_sample_process (processid varchar(100))");
			s.execute("insert into pm_idx_sample_process (processid) values ('" + open + "'), ('" + done + "')");
		}
		ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
		ea.connect("admin", "", "PlusWorkflow", null);
		ea.getProcess(done).terminate();
		Thread.sleep(1100);
		// the index rows are deleted on the program's data source
		try (TestBeans beans = TestBeans.install("dataSource", DataSourceFactory.getDataSource())) {
			assertTrue(ScheduledTasksTest.run(DeleteFinishedProcesses.class, "DeleteProcesses", "sample_process", from, "0", "TRUE", "00:05:00"));
		}
		// Only the open process's row may remain; indexRows filters on the two ids, so rows left
		// by other runs do not count.
		assertEquals(Arrays.asList(open), indexRows(open, done));
	}

	/**
	 * Reads every processid in the index table and keeps those listed in processIds, in the order
	 * the table returns them; ids missing from the table add nothing, so the result can be empty.
	 */
	private static List<String> indexRows(String... processIds) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection c = DriverManager.getConnection(TestSchema.url(SCHEMA), TestSchema.USER, TestSchema.PASSWORD);
				Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("select processid from pm_idx_sample_process")) {
			while (rs.next()) {
				if (Arrays.asList(processIds).contains(rs.getString(1))) {
					rows.add(rs.getString(1));
				}
			}
		}
		return rows;
	}

	@Test
	public void deleteUsersDeletesAllButAdminAndTheListedUsersWithTheOthersStructure() throws Exception {
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		uga.createGroup("Kadry", "HR");
		uga.createUser("Kadry", "jan", "x", "Jan", "Nowak", "");
		uga.createUser("Kadry", "ewa", "x", "Ewa", "Lis", "");
		// The units get ids 1 and 2, which the proxied get and getOrganizationalUnit lookups below
		// compare against.
		OrganizationalUnit janUnit = new OrganizationalUnit("Finanse", "FIN");
		janUnit.setId(1L);
		OrganizationalUnit ewaUnit = new OrganizationalUnit("Kadry", "HR");
		ewaUnit.setId(2L);
		Position janPos = position(10L, "KSG", janUnit);
		Position ewaPos = position(20L, "KDR", ewaUnit);
		// jan's superior, who also directs his unit, stays with him
		Position boss = position(30L, "DYR", janUnit);
		janPos.setHigherPosition(boss);
		janUnit.setDirectorPosition(boss);
		List<Object> deleted = new ArrayList<Object>();
		// Each bean is a proxy: the position finder answers findByUserName for each user, answers
		// get for id 10 with the kept user's position, 30 with boss and any other id with the
		// other position, and answers getAll with all three; any other method answers null.
		try (com.valdador.pwfl.util.TestBeans beans = com.valdador.pwfl.util.TestBeans.install(
				"positionFinder", proxy(com.valdador.pwfl.administration.structure.PositionFinder.class, (m, a) ->
						m.equals("findByUserName") ? ("jan".equals(a[0]) ? Arrays.asList(janPos) : "ewa".equals(a[0]) ? Arrays.asList(ewaPos) : Collections.emptyList())
						: m.equals("get") ? (Long.valueOf(10L).equals(a[0]) ? janPos : Long.valueOf(30L).equals(a[0]) ? boss : ewaPos)
						: m.equals("getAll") ? Arrays.asList(janPos, ewaPos, boss) : null),
				"organizationalUnitFinder", proxy(com.valdador.pwfl.administration.structure.OrganizationalUnitFinder.class, (m, a) ->
						m.equals("getAll") ? Arrays.asList(janUnit, ewaUnit) : m.equals("get") ? (Long.valueOf(1L).equals(a[0]) ? janUnit : ewaUnit) : null),
				"structureService", proxy(com.valdador.pwfl.administration.structure.StructureService.class, (m, a) -> {
					// Id 1 yields the kept user's unit; any other id yields the other unit.
					if (m.equals("getOrganizationalUnit")) {
						return Long.valueOf(1L).equals(a[0]) ? janUnit : ewaUnit;
					}
					// Every call whose name starts with delete records its first argument, so
					// deleted keeps the calls in the order they were made.
					if (m.startsWith("delete")) {
						deleted.add(a[0]);
					}
					return null;
				}),
				"userService", proxy(com.valdador.pwfl.administration.user.UserService.class, (m, a) -> null))) {
			// The listed user is passed as the one to keep.
			assertTrue(ScheduledTasksTest.run(DeleteUsers.class, "deleteUsersAnyDB", "jan"));
		}
		// Compared as sets, so the order in which getAllUsers lists the users does not matter.
		assertEquals(new java.util.HashSet<String>(Arrays.asList("admin", "jan")), new java.util.HashSet<String>(Arrays.asList(uga.getAllUsers())));
		// Exactly two deletes are expected: first the position with symbol KDR, then unit id 2;
		// the kept user's position, its superior and their unit are not deleted.
		assertEquals("only the structure of the deleted user goes", Arrays.asList("KDR", 2L), deleted);
		assertFalse(uga.doesUserExist("ewa"));
	}

	@Test
	public void deleteAllKeepsAdminsStructureAndDeletesTheOthers() throws Exception {
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		uga.createGroup("Sprzedaz", "Sales");
		uga.createUser("Sprzedaz", "ola", "x", "Ola", "Kot", "");
		OrganizationalUnit adminUnit = new OrganizationalUnit("Zarzad", "ZAR");
		adminUnit.setId(3L);
		OrganizationalUnit olaUnit = new OrganizationalUnit("Sprzedaz", "SPR");
		olaUnit.setId(4L);
		Position adminPos = position(40L, "ADM", adminUnit);
		Position olaPos = position(50L, "HAN", olaUnit);
		List<Object> deleted = new ArrayList<Object>();
		try (com.valdador.pwfl.util.TestBeans beans = com.valdador.pwfl.util.TestBeans.install(
				"positionFinder", proxy(com.valdador.pwfl.administration.structure.PositionFinder.class, (m, a) ->
						m.equals("findByUserName") ? ("admin".equals(a[0]) ? Arrays.asList(adminPos) : Collections.emptyList())
						: m.equals("get") ? (Long.valueOf(40L).equals(a[0]) ? adminPos : olaPos)
						: m.equals("getAll") ? Arrays.asList(adminPos, olaPos) : null),
				"organizationalUnitFinder", proxy(com.valdador.pwfl.administration.structure.OrganizationalUnitFinder.class, (m, a) ->
						m.equals("getAll") ? Arrays.asList(adminUnit, olaUnit) : m.equals("get") ? (Long.valueOf(3L).equals(a[0]) ? adminUnit : olaUnit) : null),
				"structureService", proxy(com.valdador.pwfl.administration.structure.StructureService.class, (m, a) -> {
					if (m.startsWith("delete")) {
						deleted.add(a[0]);
					}
					return null;
				}),
				"userService", proxy(com.valdador.pwfl.administration.user.UserService.class, (m, a) -> null))) {
			// deleteAll is run with no further parameter.
			assertTrue(ScheduledTasksTest.run(DeleteUsers.class, "deleteAll"));
		}
		// The expected order is the other user's position symbol first and then its unit's symbol;
		// nothing linked to admin through findByUserName is deleted.
		assertEquals("admin's position and unit stay, the others go", Arrays.asList("HAN", "SPR"), deleted);
		assertFalse(uga.doesUserExist("ola"));
	}

	/**
	 * Uses the symbol for both constructor arguments and links the position to its unit; the id is
	 * what the proxied get lookups compare against.
	 */
	private static Position position(Long id, String symbol, OrganizationalUnit unit) {
		Position p = new Position(symbol, symbol);
		p.setId(id);
		p.setOrganizationalUnit(unit);
		return p;
	}

	/**
	 * Gets the method name rather than the Method object, so the lambdas branch on plain names;
	 * args is null for methods without parameters, as with any Proxy handler.
	 */
	private interface Answer {
		Object answer(String method, Object[] args);
	}

	/**
	 * Calls declared by Object are answered with null without reaching answer; every other call is
	 * passed to it by method name.
	 */
	private static Object proxy(Class<?> type, Answer answer) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(p, m, a) -> m.getDeclaringClass() == Object.class ? null : answer.answer(m.getName(), a));
	}
}
