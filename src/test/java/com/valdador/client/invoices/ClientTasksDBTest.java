/*
 * Runs the client's invoice automatic tasks and helpers against a schema started by CufDb, with a
 * stored query named "invoice" over a small fk_invoices table. The process, activity and finder
 * services are JobRunner proxies installed as beans. Process variables live in the static process
 * map: getProcessContext hands out a copy and setProcessContext replaces the map's contents, so
 * whatever a task writes back is what the test checks. acceptActivity calls are collected in
 * accepted. start runs once first, clear empties both collections before each test, and stop
 * closes the beans and the schema.
 */
package com.valdador.client.invoices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talrarex.CUF.CufDb;
import com.talrarex.CUF.database.queryDataChooser.QueryDataChooser;
import com.talrarex.CUF.util.extension.CUFHibernateUtil;
import com.talrarex.util.JobRunner;
import com.valdador.client.invoices.plannedTasks.BookingTools;
import com.valdador.pwfl.util.QueryExecutorImpl;
import com.valdador.pwfl.search.sql.SQLFinderImpl;
import com.valdador.pwfl.client.servlets.InvoicesTools;
import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.Shark;
import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The client's invoice jobs of 002 on a schema of their own: the automatic tasks that copy a stored query's row
 * into the process (as the tool agent calls them), the task that books accepted invoices (as the scheduled-task
 * runner starts it), the export to the bookkeeping system up to its web service, and the cost centre of the
 * logged-in user (/invoices/mpk).
 */
@SuppressWarnings("unchecked")
public class ClientTasksDBTest {

	private static final String SCHEMA = "test_client_tasks";
	private static SessionFactory sf;
	private static TestBeans beans;
	/**
	 * Process variables shared by every proxy and test; because the service hands out copies, a
	 * task's edits reach this map only when it writes them back.
	 */
	private static final Map<String, Object> process = new HashMap<>();
	/**
	 * Every acceptance the activity service receives, in call order.
	 */
	private static final List<AcceptationDefinition> accepted = new ArrayList<>();

	@BeforeClass
	public static void start() throws Exception {
		sf = CufDb.start(SCHEMA, QueryDataChooser.class);
		// Two invoices, one with booked 'TAK' and one with a null booked column, plus one
		// user-to-cost-centre row for the /invoices/mpk test.
		sql("create table fk_invoices (nr varchar(20), contractor varchar(50), booked varchar(10))",
				"insert into fk_invoices values ('FV/1', 'Acme', 'TAK'), ('FV/2', 'Beta', null)",
				"create table pm_cust_mpkusers (username varchar(50), mpk varchar(20))",
				"insert into pm_cust_mpkusers values ('anna', 'MPK-500')");
		// The stored query takes one string parameter, nr, bound to the ? in both the row query
		// and the count query, and the tasks look it up by its name.
		QueryDataChooser q = new QueryDataChooser();
		q.setName("invoice");
		q.setQuery("select contractor, booked from fk_invoices where nr = ?");
		q.setCountQuery("select count(*) from fk_invoices where nr = ?");
		q.setParameters("nr:string");
		// The query is committed in a session of its own, so the tasks, which read it later, find
		// it stored.
		org.hibernate.Session s = CUFHibernateUtil.getSession();
		s.beginTransaction();
		s.save(q);
		s.getTransaction().commit();
		s.close();
		QueryExecutorImpl executor = new QueryExecutorImpl();
		executor.setSessionFactory(sf);
		SQLFinderImpl finder = new SQLFinderImpl();
		// The finder's qe field is set by reflection to an executor on this schema's session
		// factory, so the tasks' SQL runs here.
		ReflectionTestUtils.setField(finder, "qe", executor);
		// a1 of p1 carries the booking definition and a2 of p2 a different one; the finder lists
		// a2 first, so the booking task has to pick its activity by definition.
		Activity booking = activity("a1", "p1", "booking");
		Activity other = activity("a2", "p2", "approval");
		// The dataSource bean points at the same schema and credentials as the JDBC helper below.
		org.postgresql.ds.PGSimpleDataSource ds = new org.postgresql.ds.PGSimpleDataSource();
		ds.setUrl(com.talrarex.database.TestSchema.url(SCHEMA));
		ds.setUser(com.talrarex.database.TestSchema.USER);
		ds.setPassword(com.talrarex.database.TestSchema.PASSWORD);
		beans = TestBeans.install(JobRunner.runnerBeans("sqlFinder", finder, "dataSource", ds,
				"processService", JobRunner.proxy(ProcessService.class, (m, a) -> {
					// Only three methods are answered; any other call throws
					// UnsupportedOperationException naming the method.
					switch (m) {
					case "getProcess":
						// The returned process answers getProcessId with the id it was fetched by,
						// the outer call's a[0], and null to everything else.
						return JobRunner.proxy(com.valdador.pwfl.workflow.process.Process.class, (pm, pa) -> "getProcessId".equals(pm) ? a[0] : null);
					case "getProcessContext":
						return new HashMap<>(process);
					case "setProcessContext":
						process.clear();
						// The second argument replaces the whole map rather than merging into it,
						// so variables a task leaves out are gone afterwards.
						process.putAll((Map<String, Object>) a[1]);
						return null;
					default:
						throw new UnsupportedOperationException(m);
					}
				}),
				"activityFinder", JobRunner.proxy(ActivityFinder.class, (m, a) -> "bufor".equals(a[0]) ? Arrays.asList(other, booking) : new ArrayList<>()),
				"activityService", JobRunner.proxy(ActivityService.class, (m, a) -> {
					switch (m) {
					case "getActivityContext":
						// Only activity a1 of process p1 has a context, which is a copy of the
						// process map; any other pair gets null.
						return "p1".equals(a[0]) && "a1".equals(a[1]) ? new HashMap<>(process) : null;
					case "acceptActivity":
						accepted.add((AcceptationDefinition) a[0]);
						return null;
					default:
						return null;
					}
				})));
		// The buffer user's name comes from this Shark property and must be the user the activity
		// finder answers for.
		Shark.getInstance().getProperties().setProperty("Bufor.username", "bufor");
	}

	@AfterClass
	public static void stop() throws Exception {
		// beans is still null if start failed before installing them.
		if (beans != null) {
			beans.close();
		}
		CufDb.stop(SCHEMA, sf);
	}

	@Before
	public void clear() {
		process.clear();
		accepted.clear();
	}

	/**
	 * Builds an Activity whose three id getters answer the given values and whose other methods
	 * answer null.
	 */
	private static Activity activity(String id, String processId, String definition) {
		return JobRunner.proxy(Activity.class, (m, a) -> m.equals("getActivityId") ? id : m.equals("getProcessId") ? processId
				: m.equals("getActivityDefinitionId") ? definition : null);
	}

	/**
	 * Runs each statement in turn on a direct JDBC connection outside Hibernate;
	 * try-with-resources closes the statement and the connection.
	 */
	private static void sql(String... statements) throws Exception {
		try (Connection c = DriverManager.getConnection(com.talrarex.database.TestSchema.url(SCHEMA), com.talrarex.database.TestSchema.USER,
				com.talrarex.database.TestSchema.PASSWORD); Statement s = c.createStatement()) {
			for (String statement : statements) {
				s.execute(statement);
			}
		}
	}

	@Test
	public void theInvoiceTaskCopiesTheFirstRowOfTheStoredQueryIntoTheProcess() throws Exception {
		process.put("nr", "FV/1");
		// input maps process variable nr to the query parameter. In output, "value" copies a
		// column into the variable of that name, while an empty string, as for booked, leaves the
		// variable unset, so for FV/1 only contractor is written.
		com.valdador.client.invoices.automatictasks.GetDataFromDB.execute(JobRunner.in("queryId", "invoice"),
				JobRunner.in("processId", "p1"), JobRunner.in("input", "{\"nr\":\"value\"}"),
				JobRunner.in("output", "{\"contractor\":\"value\",\"booked\":\"\"}"));
		assertEquals("Acme", process.get("contractor"));
		assertEquals(false, process.containsKey("booked"));
	}

	@Test
	public void theUtilsTaskTakesItsCriteriaFromTheProcessAndRefusesBadJson() throws Exception {
		process.put("nr", "FV/2");
		// Here every output column marked "value" is copied, and FV/2's null booked column arrives
		// as an empty string rather than null.
		com.valdador.client.utils.GetDataFromDB.execute(JobRunner.in("queryId", "invoice"), JobRunner.in("processId", "p1"),
				JobRunner.in("input", "{\"nr\":\"value\"}"), JobRunner.in("output", "{\"contractor\":\"value\",\"booked\":\"value\"}"));
		assertEquals("Beta", process.get("contractor"));
		assertEquals("", process.get("booked"));
		try {
			// Input that is not JSON is refused with IllegalArgumentException, and the message
			// ends with the text it got.
			com.valdador.client.utils.GetDataFromDB.execute(JobRunner.in("queryId", "invoice"), JobRunner.in("processId", "p1"),
					JobRunner.in("input", "nr"), JobRunner.in("output", "{}"));
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().endsWith(": nr"));
		}
	}

	@Test
	public void bookingAcceptsTheBufferUsersTasksOfTheDefinitionWhoseInvoiceIsFound() throws Exception {
		process.put("nr", "FV/1");
		// The arguments are the query, the definition to look for, the action name, then the input
		// and output JSON. Only a1 carries the booking definition, so only a1 is accepted, with
		// bufor as executor and booked = TAK read from FV/1's row.
		JobRunner.runTask(BookingTools.class, "checkBookingInFK", "invoice", "booking", "booked", "{\"nr\":\"value\"}",
				"{\"booked\":\"value\"}");
		assertEquals(1, accepted.size());
		AcceptationDefinition a = accepted.get(0);
		assertEquals("a1", a.getActivityId());
		assertEquals("bufor", a.getExecutor());
		assertEquals("booked", a.getActionName());
		assertEquals("TAK", a.getContextMap().get("booked"));
	}

	@Test
	public void aNumberOfTheTaskIsACriterionAsItsText() throws Exception {
		Map<String, Object> context = new HashMap<>();
		context.put("kwota", 150.0);
		// A Double in the context becomes its Java text, so 150.0 is matched as the string
		// "150.0".
		assertEquals("150.0", com.valdador.client.utils.DBTools.GetCriteriaFromJSON("{\"kwota\":\"value\"}", context).get("kwota"));
	}

	@Test
	public void aNumberOfADatedMaskCountsInTheSequenceOfItsYear() throws Exception {
		List<String> sequences = new ArrayList<>();
		// The output parameter starts out null, and the task writes the generated number into it.
		org.enhydra.shark.api.internal.toolagent.AppParameter number = JobRunner.in("o_number", null);
		// Every sequence is said to exist and each next value is 7, and the name of every sequence
		// asked for is recorded.
		try (TestBeans numbering = TestBeans.install("sequenceService", JobRunner.proxy(com.valdador.pwfl.database.sequence.SequenceService.class,
				(m, a) -> m.equals("sequenceExist") ? (Object) true : m.equals("getNextSequenceValue") && sequences.add((String) a[0]) ? 7L : null))) {
			com.valdador.client.utils.GenerateNumber.execute(JobRunner.in("i_id", "FV"), JobRunner.in("i_mask", "FV/<yyyy>/<NNN>"), number);
		}
		// In the mask FV/<yyyy>/<NNN>, <yyyy> becomes the current year and <NNN> pads 7 to 007,
		// drawn from a sequence named after the id and the year joined by an underscore, one per
		// year.
		assertEquals("FV/" + java.time.Year.now() + "/007", number.the_value);
		assertEquals(Arrays.asList("FV_" + java.time.Year.now()), sequences);
	}

	@Test
	public void theExportReadsTheInvoiceAndFailsWithoutTheBookkeepingService() throws Exception {
		// The decree lines are parallel semicolon lists with two entries each, so the export reads
		// both lines and gets as far as the web service client, which fails with a
		// MalformedURLException as its cause because no service address is set.
		process.put("konto", "401;402");
		process.put("nr_mpk", "M1;M2");
		process.put("opis_pozycji", "a;b");
		process.put("stawka_vat", "23;8");
		process.put("kwota_czastkowa", "100;50");
		process.put("vat", "23;4");
		process.put("kwota_brutto_tabdekr", "123;54");
		process.put("rodzaj", "K;K");
		process.put("odliczenie", "T;T");
		process.put("kwota_netto_w_walucie", 150.0);
		process.put("kwota_brutto_w_walucie", 177.0);
		try {
			com.valdador.client.invoices.automatictasks.ExportData.execute(JobRunner.in("transaction", null),
					JobRunner.in("processId", "p1"), JobRunner.in("activityId", "a1"));
			fail("no OPTIMA.wsdl is set");
		} catch (RuntimeException e) {
			// the web service client has no service to call
			assertTrue(e.getCause() instanceof java.net.MalformedURLException);
		}
		// With vat cut to one entry, the second decree line has no VAT, and the export fails with
		// ArrayIndexOutOfBoundsException.
		process.put("vat", "23");
		try {
			com.valdador.client.invoices.automatictasks.ExportData.execute(JobRunner.in("transaction", null),
					JobRunner.in("processId", "p1"), JobRunner.in("activityId", "a1"));
			fail("a decree line without its VAT");
		} catch (ArrayIndexOutOfBoundsException e) {
			// the second line has no VAT
		}
	}

	@Test
	public void theCostCentreOfTheLoggedInUserIsAnswered() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		MockHttpSession session = new MockHttpSession();
		session.setAttribute("username", "anna");
		request.setSession(session);
		// The lookup runs in the factory's current session, so a transaction is opened here and
		// rolled back at the end.
		sf.getCurrentSession().beginTransaction();
		try {
			assertEquals("MPK-500", new InvoicesTools().getMPKForCurrentUser(request));
			session.setAttribute("username", "piotr");
			// A user without a row in pm_cust_mpkusers gets an empty string, not null.
			assertEquals("", new InvoicesTools().getMPKForCurrentUser(request));
		} finally {
			sf.getCurrentSession().getTransaction().rollback();
		}
	}
}
