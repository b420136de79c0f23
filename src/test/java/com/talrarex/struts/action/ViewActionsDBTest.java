/*
 * Builds a schema with Hibernate tables for the view, search-variable and operation panel
 * entities, plus a plain-SQL document class table holding one row. UserSettingsService is stubbed
 * over the static settings map, so settings saved by one action are read back by the next.
 * PositionFinder always returns the same two positions. The tests run the actions directly or
 * through ProgramDb.struts, then read the request, the response or the saved rows. The settings
 * map and the tables are shared by all tests of the class.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.operationPanel.OperationPanelParametersTable;
import com.talrarex.database.operationPanel.OperationPanelTable;
import com.talrarex.struts.action.operationPanel.ShowOperationPanelElementsViewAction;
import com.talrarex.struts.form.SearchPositionForm;
import com.talrarex.struts.form.UserViewConfForm;
import com.talrarex.util.operationPanel.OperationPanelView;
import com.talrarex.util.ProgramDb;
import com.talrarex.util.JobRunner;
import com.valdador.plugin.framework.ModuleAccessor;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.user.UserSettingsService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The 002 actions of a user's views: saving the advanced search as a view of his own, his operation panel, his view
 * settings, and the short lists of the structure that the forms choose from.
 */
@SuppressWarnings("unchecked")
public class ViewActionsDBTest {

	private static ProgramDb db;
	/**
	 * Lives for the whole class, so a key left by one test is seen by the others; the prefix test
	 * removes its own key in a finally block.
	 */
	private static final Map<String, String> settings = new HashMap<>();

	@BeforeClass
	public static void start() throws Exception {
		db = ProgramDb.start("test_view_actions", new Class<?>[] { UserSearchViewTable.class, AdvanceSearchVariableTable.class,
				OperationPanelTable.class, OperationPanelParametersTable.class }, new String[0], new String[0],
				"userSettingsService", JobRunner.proxy(UserSettingsService.class, (m, a) -> {
					// setUserSetting merges its second argument's map into the shared settings.
					if (m.equals("setUserSetting")) {
						settings.putAll((Map<String, String>) a[1]);
					}
					// getSettings hands out a copy, so the action cannot change the stored map
					// behind the stub.
					return m.equals("getSettings") ? new HashMap<>(settings) : null;
				}),
				"moduleAccessor", new ModuleAccessor(null),
				"organizationalUnitFinder", ProgramDb.idle(com.valdador.pwfl.administration.structure.OrganizationalUnitFinder.class),
				"positionFinder", JobRunner.proxy(PositionFinder.class, (m, a) -> Arrays.asList(
						new Position("Kierownik dzialu zakupow i logistyki", "KDZ"), new Position("Radca", "RADCA_PRAWNY_ZESPOLU_UMOW_1"))));

		// the document classes' table as the archive keeps it, read by the panel's plain SQL
		try (java.sql.Connection c = java.sql.DriverManager.getConnection(com.talrarex.database.TestSchema.url(db.schema),
				com.talrarex.database.TestSchema.USER, com.talrarex.database.TestSchema.PASSWORD); java.sql.Statement s = c.createStatement()) {
			// Only id, name and description are filled; the other columns just have to exist.
			s.execute("create table pm_docclasses (id bigint primary key, name varchar(100), description varchar(100), expiration varchar(20),"
					+ " expiration_type varchar(20), directoryid bigint, encoding boolean, compressing boolean, index_path varchar(100),"
					+ " indexing boolean, cipher_algorithm varchar(20), key_length bigint, orderid bigint)");
			// Id 5 is the params of the panel's "docclass" element, and "Faktury zakupu" is the
			// name the panel is expected to show for it.
			s.execute("insert into pm_docclasses (id, name, description) values (5, 'Faktury zakupu', 'Faktury od dostawcow')");
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		if (db != null) {
			db.close();
		}
	}

	/** The advanced search form's view name and rows (name, value, …) as the page posts them to /SaveAdvanceSearchForm.do. */
	private static MockHttpServletRequest searchForm(MockHttpServletRequest request, String name, String... namesAndValues) {
		request.setParameter("searchViewName", name);
		// Pairs are read by integer division, so a trailing odd value is ignored: four strings
		// give rows 0 and 1. Every row is given position "1".
		for (int i = 0; i < namesAndValues.length / 2; i++) {
			request.setParameter("variable[" + i + "].name", namesAndValues[2 * i]);
			request.setParameter("variable[" + i + "].value", namesAndValues[2 * i + 1]);
			request.setParameter("variable[" + i + "].position", "1");
		}
		return request;
	}

	@Test
	public void theSearchIsSavedAsANewViewAndThenOverwritesItsNamedVariables() throws Exception {
		MockHttpServletResponse response = ProgramDb.struts("/SaveAdvanceSearchForm.do",
				searchForm(ProgramDb.request("anna"), "Faktury", "procName", "FV*", "", "x"));
		// The first save is the only one that makes a view row, so get(0) is that view.
		UserSearchViewTable view = db.all(UserSearchViewTable.class).get(0);
		// The redirect carries the id of the newly saved view.
		assertEquals("/UseUserSearchViewVariables.do?viewId=" + view.getId(), response.getRedirectedUrl());
		assertEquals("anna", view.getUserName());
		assertEquals("private", view.getAccessLevelName());
		MockHttpServletRequest again = ProgramDb.request("anna");
		again.setParameter("viewId", String.valueOf(view.getId()));
		// Sending the saved viewId makes this save update the same view instead of adding one, so
		// the count stays 1 and the name is replaced.
		ProgramDb.struts("/SaveAdvanceSearchForm.do", searchForm(again, "Faktury 2027", "procName", "FV/2027*", "procDescr", ""));
		assertEquals(1, db.all(UserSearchViewTable.class).size());
		assertEquals("Faktury 2027", db.all(UserSearchViewTable.class).get(0).getViewName());
		Map<String, String> values = new HashMap<>();
		// Keyed by variable name, so rows with the same name collapse to one entry.
		for (AdvanceSearchVariableTable v : db.all(AdvanceSearchVariableTable.class)) {
			values.put(v.getName(), v.getValue());
		}
		// Two distinct names remain, and procName holds the second save's value rather than "FV*".
		assertEquals(2, values.size());
		assertEquals("FV/2027*", values.get("procName"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theOperationPanelShowsTheFirstPanelOfTheUserWithItsElements() throws Exception {
		// The panel belongs to "jan", the same user the request is made for.
		OperationPanelTable panel = new OperationPanelTable("Moj panel", "", "jan");
		db.save(panel);
		db.save(new OperationPanelParametersTable(panel, "Faktury", "docclass", "5", false, 1L));
		db.save(new OperationPanelParametersTable(panel, "Koszty", "report", "12", false, 2L));
		MockHttpServletRequest request = ProgramDb.request("jan");
		assertEquals("showOperationPanelView", new ShowOperationPanelElementsViewAction()
				.execute(ProgramDb.mapping("showOperationPanelView", "welcome"), null, request, new MockHttpServletResponse()).getName());
		assertEquals("Moj panel", request.getAttribute("operationPanelName"));
		List<OperationPanelView> elements = (List<OperationPanelView>) request.getAttribute("alOperationPanelParams");
		assertEquals(2, elements.size());
		assertEquals("docclass", elements.get(0).getElementType());
		// The docclass element shows the class's name looked up by id 5 in pm_docclasses, not its
		// own label "Faktury".
		assertEquals("Faktury zakupu", elements.get(0).getElementViewName());
		// The report element's params come back unchanged as "12".
		assertEquals("12", elements.get(1).getParams());
	}

	@Test
	public void changedViewSettingsAreStoredWithTheTaskListAsDefaultViewAndShownBack() throws Exception {
		UserViewConfForm form = new UserViewConfForm();
		form.setLanguage("en");
		form.setPageSize("50");
		MockHttpServletRequest request = ProgramDb.request("anna");
		// With "change" set, the action stores the form's values and forwards to "showMessage".
		request.setParameter("change", "1");
		assertEquals("showMessage", new ShowViewSettingsAction()
				.execute(ProgramDb.mapping("showMessage", "showUserViewConf"), form, request, new MockHttpServletResponse()).getName());
		assertEquals("50", settings.get("pageSize"));
		// defaultView is stored as "task" even though the form never set it.
		assertEquals("task", settings.get("defaultView"));
		UserViewConfForm shown = new UserViewConfForm();
		MockHttpServletRequest view = ProgramDb.request("anna");
		// Without "change", the same action loads the stored settings into the empty form and
		// forwards to "showUserViewConf".
		assertEquals("showUserViewConf", new ShowViewSettingsAction()
				.execute(ProgramDb.mapping("showMessage", "showUserViewConf"), shown, view, new MockHttpServletResponse()).getName());
		assertEquals("en", shown.getLanguage());
		assertEquals("task", shown.getDefaultView());
		assertEquals("pl;en", view.getAttribute("supportedLangs"));
	}

	@Test
	public void aDefaultViewOfOnlyTheDocumentClassPrefixIsShownWithoutAName() throws Exception {
		// Put straight into the stub's map to reach the display path with a value holding only the
		// prefix.
		settings.put("defaultView", "docclass_");
		try {
			UserViewConfForm shown = new UserViewConfForm();
			assertEquals("showUserViewConf", new ShowViewSettingsAction().execute(ProgramDb.mapping("showMessage", "showUserViewConf"), shown,
					ProgramDb.request("anna"), new MockHttpServletResponse()).getName());
			// The bare prefix leaves no class name, so the shown name is empty.
			assertEquals("", shown.getDefaultViewName());
		} finally {
			settings.remove("defaultView");
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theShortPositionsListBreaksTooLongNamesAndSymbols() throws Exception {
		MockHttpServletRequest request = ProgramDb.request("anna");
		request.setParameter("type", "positionList");
		request.setParameter("filtering", "true");
		// The positionFinder stub returns the same two positions whatever it is asked.
		assertEquals("showShortOrgStructDataList", new GetOrgStructDataListAction()
				.execute(ProgramDb.mapping("showShortOrgStructDataList", "disconnect"), new SearchPositionForm(), request,
						new MockHttpServletResponse()).getName());
		List<Position> positions = (List<Position>) request.getAttribute("PositionsList");
		// The name gets "<br>" after its first 22 characters: "Kierownik dzialu zakup" + "<br>" +
		// "ow i logistyki".
		assertEquals("Kierownik dzialu zakup<br>ow i logistyki", positions.get(0).getName());
		// The symbol is likewise split after 22 characters, with "- " inserted before "MOW_1",
		// while the short name "Radca" is left as it was.
		assertEquals("RADCA_PRAWNY_ZESPOLU_U- MOW_1", positions.get(1).getSymbol());
		assertEquals("Radca", positions.get(1).getName());
		// The "true" string parameter comes back as a Boolean attribute.
		assertEquals(Boolean.TRUE, request.getAttribute("filtering"));
	}
}
