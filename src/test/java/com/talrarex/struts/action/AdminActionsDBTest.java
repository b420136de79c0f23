/*
 * Tests administration and archive actions against a database schema whose pm_rights rows are
 * written by WebFixtures. The class setup creates the schema once and grants "jan" two rights, and
 * the class teardown drops it. Each test runs an action with a request for a given user name and
 * compares the forward it returns. Services the actions need are proxies installed with TestBeans
 * for the length of a try block.
 */
package com.talrarex.struts.action;

import static com.talrarex.struts.action.WebFixtures.mapping;
import static com.talrarex.struts.action.WebFixtures.request;
import static com.talrarex.struts.action.WebFixtures.stub;
import static org.junit.Assert.assertEquals;

import com.talrarex.database.TestSchema;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.workflow.process.ProcessDataService;
import com.valdador.pwfl.workflow.process.ProcessDocumentClass;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** 001's administration and archive actions, gated by the rights the program keeps in pm_rights. */
public class AdminActionsDBTest {

	/**
	 * One schema name shared by setup, grants and drop, so the rights written in setUp are the
	 * ones the actions read.
	 */
	private static final String SCHEMA = "admin_actions_001_test";

	@BeforeClass
	public static void setUp() throws Exception {
		WebFixtures.rightsSchema(SCHEMA);
		// jan's only rights are the calendar right and the right on link set 1; the tests use a
		// user without them, "ola", or the administrator "admin" for contrast.
		WebFixtures.grant(SCHEMA, "jan", "system.workflow.calendar");
		WebFixtures.grant(SCHEMA, "jan", "system.archive.links.1");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		TestSchema.drop(SCHEMA);
	}

	@Test
	public void rightsAdminOpensForAdministratorsOnly() throws Exception {
		RightsAdminAction action = new RightsAdminAction();
		// The same action gives three outcomes: the administrator gets the page, jan (no
		// administration right) goes to "welcome", and a request without a user name goes to
		// "disconnect".
		assertEquals("showRights", action.execute(mapping("showRights", "welcome", "disconnect"), null, request("admin"),
				new MockHttpServletResponse()).getName());
		assertEquals("welcome", action.execute(mapping("showRights", "welcome", "disconnect"), null, request("jan"),
				new MockHttpServletResponse()).getName());
		assertEquals("disconnect", action.execute(mapping("showRights", "welcome", "disconnect"), null, request(null),
				new MockHttpServletResponse()).getName());
	}

	@Test
	public void calendarOpensWithTheCalendarRight() throws Exception {
		CalendarAction action = new CalendarAction();
		// jan holds system.workflow.calendar and gets the calendar, while "ola", who holds
		// nothing, is sent to "welcome".
		assertEquals("showCalendar", action.execute(mapping("showCalendar", "welcome"), null, request("jan"),
				new MockHttpServletResponse()).getName());
		assertEquals("welcome", action.execute(mapping("showCalendar", "welcome"), null, request("ola"),
				new MockHttpServletResponse()).getName());
	}

	@Test
	public void linksListsOnlyTheDocumentSetsTheUserHoldsARightTo() throws Exception {
		// The service returns links 1 and 2 for getAll and null for any other call; which links
		// remain depends only on the action's rights check.
		LinkService links = stub(LinkService.class, (p, m, a) -> m.getName().equals("getAll")
				? Arrays.asList(new Link(1L), new Link(2L)) : null);
		try (TestBeans beans = TestBeans.install("linkService", links)) {
			List<Long> ids = new LinksAction().getLinks("jan").stream().map(Link::getId).collect(Collectors.toList());
			// jan holds system.archive.links.1 only, so link 2 is dropped; the administrator keeps
			// both.
			assertEquals(Collections.singletonList(1L), ids);
			assertEquals(Arrays.asList(1L, 2L), new LinksAction().getLinks("admin").stream().map(Link::getId)
					.collect(Collectors.toList()));
			assertEquals("showLinks", new LinksAction().execute(mapping("showLinks"), null, request("jan"),
					new MockHttpServletResponse()).getName());
		}
	}

	@Test
	public void processDocumentClassesAreListedOnlyForSelectedClassesOfTheProcess() throws Exception {
		ProcessDocumentClass pdc = new ProcessDocumentClass();
		// Only the process type "proc_a" has a class list; any other type makes the stub return
		// null.
		ProcessService processes = stub(ProcessService.class, (p, m, a) -> m.getName().equals("getProcessDefDocumentClasses")
				&& "proc_a".equals(a[0]) ? Collections.singletonList(pdc) : null);
		// The stored process data is "selected" for proc_a and "all" for every other type, which
		// decides whether the action lists the process's own classes.
		ProcessDataService data = stub(ProcessDataService.class, (p, m, a) -> m.getName().equals("getProcessData")
				? ("proc_a".equals(a[0]) ? "selected" : "all") : null);
		try (TestBeans beans = TestBeans.install("processService", processes, "processDataService", data)) {
			MockHttpServletRequest selected = request("admin");
			selected.setParameter("procTypeId", "proc_a");
			assertEquals("showProcessDocumentClasses", new ProcessDocumentClassAction().execute(
					mapping("showProcessDocumentClasses", "welcome", "disconnect"), null, selected, new MockHttpServletResponse()).getName());
			// For "selected" the list is the one the process service gave for proc_a.
			assertEquals(Collections.singletonList(pdc), selected.getAttribute("alProcessDocClasses"));

			MockHttpServletRequest all = request("admin");
			all.setParameter("procTypeId", "proc_b");
			new ProcessDocumentClassAction().execute(mapping("showProcessDocumentClasses", "welcome", "disconnect"), null, all,
					new MockHttpServletResponse());
			// For proc_b the kind "all" is passed to the view and the list is expected to be empty
			// rather than null.
			assertEquals("all", all.getAttribute("processDocClassType"));
			assertEquals(Collections.emptyList(), all.getAttribute("alProcessDocClasses"));

			// jan has no administration right, so the same action sends him to "welcome".
			assertEquals("welcome", new ProcessDocumentClassAction().execute(mapping("showProcessDocumentClasses", "welcome",
					"disconnect"), null, request("jan"), new MockHttpServletResponse()).getName());
		}
	}

	@Test
	public void processProtectionPassesTheProcessOnToItsView() throws Exception {
		MockHttpServletRequest request = request("admin");
		request.setParameter("procTypeId", "proc_a");
		assertEquals("showProcessProtections", new ProcessProtectionAction().execute(mapping("showProcessProtections"), null,
				request, new MockHttpServletResponse()).getName());
		// The procTypeId parameter must come back as a request attribute of the same name for the
		// protections view.
		assertEquals("proc_a", request.getAttribute("procTypeId"));
		// ProcessesAction is expected to answer "showProcesses" even for a request without a user
		// name.
		assertEquals("showProcesses", new ProcessesAction().execute(mapping("showProcesses"), null, request(null),
				new MockHttpServletResponse()).getName());
	}
}
