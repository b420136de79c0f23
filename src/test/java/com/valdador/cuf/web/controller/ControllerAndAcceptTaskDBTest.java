package com.valdador.cuf.web.controller;

import static org.junit.Assert.assertEquals;

import com.talrarex.CUF.util.PlannedExternalTask.AcceptActivity;
import com.talrarex.util.JobRunner;
import com.valdador.cuf.search.hibernate.HibernateFinder;
import com.valdador.cuf.search.hibernate.HibernateQueryDefinition;
import com.valdador.cuf.security.RightChecker;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The 006 document classes' controller that lists only the classes the user may add documents to (POST
 * cuf/documentclass/protected), and the scheduled task that accepts a task of a process for its assignee.
 */
public class ControllerAndAcceptTaskDBTest {

	/**
	 * Builds a detached class with the given id and name and an empty description.
	 */
	private static DocumentClass docClass(long id, String name) {
		DocumentClass dc = new DocumentClass(id);
		dc.setName(name);
		dc.setDescription("");
		return dc;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theProtectedClassesAreTheOnesTheUserMayAddToSortedByName() {
		// Collects every query the controller hands to the finder, so the test can check the type
		// it asked for.
		List<HibernateQueryDefinition> asked = new ArrayList<>();
		ProtectedDocumentClassController controller = new ProtectedDocumentClassController();
		// Every finder call answers the same three classes, total 3, in the order Umowy, Tajne,
		// Faktury, as a modifiable list rather than a fixed one.
		ReflectionTestUtils.setField(controller, "finder", JobRunner.proxy(HibernateFinder.class, (m, a) -> {
			asked.add((HibernateQueryDefinition) a[0]);
			return new CountedResult<DocumentClass>(3, new ArrayList<>(Arrays.asList(docClass(1, "Umowy"), docClass(2, "Tajne"), docClass(3, "Faktury"))));
		}));
		// The right checker answers true for every class id except 2, so only Tajne is refused.
		ReflectionTestUtils.setField(controller, "rightChecker", JobRunner.proxy(RightChecker.class, (m, a) -> (Long) a[0] != 2L));
		CountedResult<DocumentClass> result = controller.find(new MockHttpServletRequest(), new HibernateQueryDefinition());
		assertEquals(DocumentClass.class, asked.get(0).getType());
		// Tajne (id 2) is dropped and the two left are ordered by name, Faktury before Umowy,
		// although the finder gave Umowy first.
		assertEquals(2, result.getData().size());
		assertEquals("Faktury", result.getData().get(0).getName());
		assertEquals("Umowy", result.getData().get(1).getName());
	}

	@Test
	public void aTaskNotYetOpenIsOpenedAndAcceptedForItsOnlyAssigneeWithTheGivenVariables() throws Throwable {
		// the program's database (PostgreSQL), which the acceptor's activity manager asks for its dialect once
		com.talrarex.database.TestSchema.create("test_accept");
		// The data source points at the new schema and is bound in DataSourceFactory, which is
		// where the acceptor's code looks it up.
		org.postgresql.ds.PGSimpleDataSource ds = new org.postgresql.ds.PGSimpleDataSource();
		ds.setUrl(com.talrarex.database.TestSchema.url("test_accept"));
		ds.setUser(com.talrarex.database.TestSchema.USER);
		ds.setPassword(com.talrarex.database.TestSchema.PASSWORD);
		com.valdador.pwfl.database.DataSourceFactory.bindDataSource(ds);
		com.talrarex.database.hibernate.HibernateUtil.init(null, null, com.talrarex.database.hibernate.DatabaseVendor.PostgreSQL, null);
		// The calls list records every service call without a case of its own as "method
		// firstArgument"; accepted keeps each acceptance handed to the service.
		List<String> calls = new ArrayList<>();
		List<AcceptationDefinition> accepted = new ArrayList<>();
		// The activity answers false to isOpen and null to every other call, so the task must open
		// it before accepting.
		Activity notOpen = JobRunner.proxy(Activity.class, (m, a) -> m.equals("isOpen") ? false : null);
		try (TestBeans beans = TestBeans.install(JobRunner.runnerBeans("activityService", JobRunner.proxy(ActivityService.class, (m, a) -> {
			switch (m) {
			case "getActivity":
				// The activity is found only for process "p1" and activity "a1"; any other pair
				// gives null, so the spaces around " p1 " below must be trimmed.
				return "p1".equals(a[0]) && "a1".equals(a[1]) ? notOpen : null;
			case "getAssignments":
				// A single assignee, so the task has exactly one user to act for.
				return Arrays.asList("jan");
			case "acceptActivity":
				accepted.add((AcceptationDefinition) a[0]);
				return null;
			default:
				// openActivity has no case of its own and lands here; with assignee jan it is
				// recorded as "openActivity jan".
				calls.add(m + " " + a[0]);
				return null;
			}
		})))) {
			// The last argument reads decyzja=tak;uwagi=a\;b;zle at run time: the escaped
			// semicolon stays inside the value "a;b", and "zle", which has no '=', gives no entry.
			JobRunner.runTask(AcceptActivity.class, "acceptActivity", "a1", " p1 ", "zatwierdz", "null", "", "decyzja=tak;uwagi=a\\;b;zle");
		}
		com.talrarex.database.TestSchema.drop("test_accept");
		// Exactly one extra call was made: the not-yet-open activity was opened for jan before
		// acceptance.
		assertEquals(Arrays.asList("openActivity jan"), calls);
		AcceptationDefinition def = accepted.get(0);
		assertEquals("jan", def.getExecutor());
		assertEquals("p1", def.getProcessId());
		assertEquals("zatwierdz", def.getActionName());
		assertEquals("tak", def.getContextMap().get("decyzja"));
		assertEquals("a;b", def.getContextMap().get("uwagi"));
		// Two entries only, since the "zle" part carries no key=value pair.
		assertEquals(2, def.getContextMap().size());
	}

	@Test
	public void onlyTheTasksOfTheGivenVersionStartedWithinTheGivenDatesAreAccepted() throws Throwable {
		com.talrarex.database.TestSchema.create("test_accept_filter");
		// The tables are created over plain JDBC, holding only the columns the task's query reads.
		try (java.sql.Connection c = java.sql.DriverManager.getConnection(com.talrarex.database.TestSchema.url("test_accept_filter"),
				com.talrarex.database.TestSchema.USER, com.talrarex.database.TestSchema.PASSWORD); java.sql.Statement st = c.createStatement()) {
			// Definition 1 is version 1 and definition 2 is version 2 of sample_process; process
			// 10 runs version 1, and processes 20, 30 and 40 run version 2; activated holds epoch
			// milliseconds.
			st.execute("create table processdefinitions(objectid bigint, processdefinitionid varchar(100), processdefinitionversion varchar(20));"
					+ "create table processes(objectid bigint, processdefinition bigint, name varchar(254));"
					+ "create table activities(id varchar(100), processid varchar(100), process bigint, name varchar(254), activitydefinitionid varchar(90), activated bigint);"
					+ "insert into processdefinitions values (1, 'sample_process', '1'), (2, 'sample_process', '2');"
					+ "insert into processes values (10, 1, 'x'), (20, 2, 'x'), (30, 2, 'x'), (40, 2, 'x');"
					// 2026-03-01, 2025-01-01, 2026-03-01 and 2027-01-01 (UTC noon)
					+ "insert into activities values ('a1', 'p1', 10, 'Review', 'review', 1772366400000), ('a2', 'p2', 20, 'Review', 'review', 1735732800000),"
					+ " ('a3', 'p3', 30, 'Review', 'review', 1772366400000), ('a4', 'p4', 40, 'Review', 'review', 1798804800000)");
		}
		// Hibernate's current state is saved so the finally block can restore it after the session
		// factory is switched to this schema.
		Object[] hibernate = com.talrarex.database.TestSchema.hibernateUtilState();
		com.talrarex.database.TestSchema.sessionFactory(com.talrarex.database.TestSchema.configuration("test_accept_filter", "none"));
		List<String> accepted = new ArrayList<>();
		Activity notOpen = JobRunner.proxy(Activity.class, (m, a) -> m.equals("isOpen") ? false : null);
		try (TestBeans beans = TestBeans.install(JobRunner.runnerBeans("activityService", JobRunner.proxy(ActivityService.class, (m, a) -> {
			switch (m) {
			case "getActivity":
				// Every activity is found, not open and assigned to jan, so only the task's query
				// decides which ones get accepted.
				return notOpen;
			case "getAssignments":
				return Arrays.asList("jan");
			case "acceptActivity":
				// Only the ids are kept, in the order the acceptances arrive.
				accepted.add(((AcceptationDefinition) a[0]).getActivityId());
				return null;
			default:
				return null;
			}
		})))) {
			// The explicit parameter types pick the overload with ten strings and an int. The
			// arguments give the process definition, activity definition review, action zatwierdz,
			// five empty strings, the start and end of the date range, and version 2.
			JobRunner.runTask(AcceptActivity.class, "acceptActivitiesWithoutActions", new Class<?>[] { String.class, String.class, String.class,
					String.class, String.class, String.class, String.class, String.class, String.class, String.class, int.class },
					"sample_process", "review", "zatwierdz", "", "", "", "", "", "2026/01/01 00:00", "2026/12/31 23:59", 2);
		} finally {
			com.talrarex.database.TestSchema.restoreHibernateUtil(hibernate);
			com.talrarex.database.TestSchema.drop("test_accept_filter");
		}
		// a1 belongs to version 1, a2 was activated before the range and a4 after it, so a3 is the
		// only task of version 2 started within the dates.
		assertEquals(Arrays.asList("a3"), accepted);
	}
}
