/*
 * Starts a schema with the view and view-variable tables plus two SQL scripts, then writes by
 * plain JDBC one process definition "umowa" with two processes, 10_umowa and 11_umowa, whose
 * variable kontrahent is "Firma Alfa" and "Firma Beta". Three views are saved for the tests:
 * admin's view filtering definition umowa and kontrahent "*Beta", jan's private view, and admin's
 * view matching "FIRMA A*". Every request gets a newly built controller from mvc() and runs as
 * session user admin.
 */
package com.valdador.pwfl.web.controller.api.workflow.activity.finder;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.util.ProgramDb;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.AdvanceProcessSearchDBHelper;
import com.valdador.pwfl.search.AdvanceProcessSearchService;
import com.valdador.pwfl.search.ViewVariablesToSearchModelMapper;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.controller.ActivityViewFinderController;
import com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.results.converter.ActivityViewFinderResultConverter;
import com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.search.mapper.ActivityViewSearchModelMapper;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * POST activities/find/byView/{viewId}: the processes that a saved view selects (and the body's
 * filters), paged, for a user who may open the view; 403 for another's private view, 400 without the page.
 */
public class ActivityViewFinderControllerDBTest {

	private static ProgramDb db;
	private static Long viewId;
	private static Long othersViewId;
	private static Long ignoreCaseViewId;

	@BeforeClass
	public static void start() throws Exception {
		db = ProgramDb.start("test_finder", new Class<?>[] { UserSearchViewTable.class, AdvanceSearchVariableTable.class },
				new String[0], new String[] { "src/main/resources/sql/10-shark.sql", "src/main/resources/sql/20-rights.sql" });
		// A connection of the data source the application code reads, closed with the statement at
		// the end of the block.
		try (Connection c = DataSourceFactory.getDataSource().getConnection(); Statement s = c.createStatement()) {
			s.execute("insert into processdefinitions (oid, name, packageid, processdefinitionid, processdefinitionname, processdefinitionversion)"
					+ " values (1, 'umowy#1#umowa', 'umowy', 'umowa', 'Umowa', '1')");
			// Both processes refer to definition oid 1 and carry its pdefname; they differ in
			// owner, name and times.
			s.execute("insert into processes (oid, id, processdefinition, pdefname, resourcerequesterid, state, name, created, started)"
					+ " values (10, '10_umowa', 1, 'umowy#1#umowa', 'admin', 1000000, 'Umowa A', 1000, 1000),"
					+ " (11, '11_umowa', 1, 'umowy#1#umowa', 'jan', 1000000, 'Umowa B', 2000, 2000)");
			// One kontrahent value per process, the variable the views filter on.
			s.execute("insert into processdata (process, variabledefinitionid, variablevaluevchar, ordno)"
					+ " values (10, 'kontrahent', 'Firma Alfa', 0), (11, 'kontrahent', 'Firma Beta', 0)");
		}
		// save returns the generated key; its string form ties each variable row below to this
		// view.
		viewId = (Long) db.save(new UserSearchViewTable("Contracts", "", "private", "advanceSearch", "admin", null));
		String id = viewId.toString();
		// Restricts the view to definition umowa; it is not marked "on" like the next two rows,
		// and the result's values hold only those marked rows, procName first and kontrahent
		// second, as the first test asserts.
		db.save(new AdvanceSearchVariableTable(id, "procDefId", "umowa", "", "", "0", "", ""));
		db.save(new AdvanceSearchVariableTable(id, "procName", "", "", "asc", "1", "on", ""));
		// "*Beta" matches "Firma Beta" only, so the view selects 11_umowa alone.
		db.save(new AdvanceSearchVariableTable(id, "kontrahent", "*Beta", "", "", "2", "on", ""));
		// Saved as jan's private view, so admin is refused with 403.
		othersViewId = (Long) db.save(new UserSearchViewTable("Jan's", "", "private", "advanceSearch", "jan", null));
		ignoreCaseViewId = (Long) db.save(new UserSearchViewTable("Alfa", "", "private", "advanceSearch", "admin", null));
		// Its last argument "on" is set on no other row; the second test expects this upper-case
		// pattern to match "Firma Alfa".
		db.save(new AdvanceSearchVariableTable(ignoreCaseViewId.toString(), "kontrahent", "FIRMA A*", "", "", "1", "on", "on"));
	}

	@AfterClass
	public static void stop() throws Exception {
		if (db != null) {
			db.close();
		}
	}

	/**
	 * Builds the controller anew on each call with fresh collaborators set by field name, so no
	 * state carries from one request to the next.
	 */
	private static MockMvc mvc() {
		ActivityViewFinderController controller = new ActivityViewFinderController();
		ReflectionTestUtils.setField(controller, "advanceProcessSearchService", new AdvanceProcessSearchService());
		ReflectionTestUtils.setField(controller, "activityViewFinderResultConverter", new ActivityViewFinderResultConverter());
		ReflectionTestUtils.setField(controller, "viewService", new ViewService());
		ReflectionTestUtils.setField(controller, "messageHelper", new MessageHelperBean());
		ReflectionTestUtils.setField(controller, "advanceProcessSearchDBHelper", new AdvanceProcessSearchDBHelper());
		ReflectionTestUtils.setField(controller, "viewVariablesToSearchModelMapper", new ViewVariablesToSearchModelMapper());
		ReflectionTestUtils.setField(controller, "activityViewSearchModelMapper", new ActivityViewSearchModelMapper());
		return MockMvcBuilders.standaloneSetup(controller).build();
	}

	/**
	 * Sends start as given with a limit of 10, as user admin.
	 */
	private static MvcResult find(Long view, String start) throws Exception {
		return mvc().perform(post("/activities/find/byView/" + view).param("start", start).param("limit", "10")
				.sessionAttr("username", "admin").accept(MediaType.APPLICATION_JSON)).andReturn();
	}

	@Test
	public void theViewsProcessesArePagedForAUserWhoMayOpenIt() throws Exception {
		// Worked example: of the two processes only 11_umowa has a kontrahent matching "*Beta", so
		// total is 1 and its row carries "Umowa B" and "Firma Beta".
		MvcResult ok = find(viewId, "0");
		assertEquals(200, ok.getResponse().getStatus());
		JsonNode found = new ObjectMapper().readTree(ok.getResponse().getContentAsString());
		assertEquals(1, found.get("total").asInt());
		JsonNode row = found.get("data").get(0);
		assertEquals("11_umowa", row.get("processId").asText());
		assertEquals("umowa", row.get("processDefinitionId").asText());
		assertEquals("Umowa B", row.get("values").get(0).get("value").asText());
		assertEquals("Firma Beta", row.get("values").get(1).get("value").asText());

		// the body's filters: a process header, and a variable in place of the view's own filter
		MvcResult filtered = mvc().perform(post("/activities/find/byView/" + viewId).param("start", "0").param("limit", "10")
				.sessionAttr("username", "admin").contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON)
				.content("{\"processCriteria\":[{\"id\":\"processName\",\"value\":\"Umowa*\"}],"
						+ "\"variableCriteria\":[{\"id\":\"kontrahent\",\"values\":[\"Firma Alfa\"]}]}")).andReturn();
		// Worked example: "Umowa*" keeps both processes and kontrahent "Firma Alfa" keeps only
		// process 10, so the first row is 10_umowa.
		assertEquals("10_umowa", new ObjectMapper().readTree(filtered.getResponse().getContentAsString()).get("data").get(0).get("processId").asText());

		assertEquals(403, find(othersViewId, "0").getResponse().getStatus());
		// Without start and limit the request is refused with 400.
		assertEquals(400, mvc().perform(post("/activities/find/byView/" + viewId).sessionAttr("username", "admin")
				.accept(MediaType.APPLICATION_JSON)).andReturn().getResponse().getStatus());
	}

	@Test
	public void aViewSavedWithIgnoreCaseFindsTheValueInAnyCase() throws Exception {
		// "FIRMA A*" matches "Firma Alfa" only when case is ignored and never matches "Firma
		// Beta", so exactly 10_umowa is found.
		JsonNode found = new ObjectMapper().readTree(find(ignoreCaseViewId, "0").getResponse().getContentAsString());
		assertEquals(1, found.get("total").asInt());
		assertEquals("10_umowa", found.get("data").get(0).get("processId").asText());
	}
}
