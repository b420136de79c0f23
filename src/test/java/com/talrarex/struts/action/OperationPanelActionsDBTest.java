/*
 * Starts a database with the operation panel tables and runs the save and delete actions as anna.
 * The save helper posts a form of type report|12. Without a source it adds an element; with source
 * ChangePanelParameter and a parameterId it changes that element. One test has anna add, change
 * and remove an element on her own panel. The other tries the same three calls against jan's panel
 * and expects each to end on the welcome forward, leaving jan's element as it was. Both tests
 * share the database, and anna's test counts every parameter row, so jan's elements are removed in
 * a finally block.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.database.operationPanel.OperationPanelMethods;
import com.talrarex.database.operationPanel.OperationPanelParametersTable;
import com.talrarex.database.operationPanel.OperationPanelTable;
import com.talrarex.struts.action.operationPanel.DeleteOperationPanelParameterAction;
import com.talrarex.struts.action.operationPanel.SaveOperationPanelParametersAction;
import com.talrarex.struts.form.operationPanel.OperationPanelParametersForm;
import com.talrarex.util.operationPanel.OperationPanelView;
import com.talrarex.util.ProgramDb;
import com.valdador.pwfl.administration.user.UserSettingsService;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** A user's operation panel: adding an element (SaveOperationPanelParameters.do), changing it, removing it (DeleteOperationPanelParameter.do). */
public class OperationPanelActionsDBTest {

	private static ProgramDb db;

	@BeforeClass
	public static void start() throws Exception {
		db = ProgramDb.start("operation_panel_test", new Class<?>[] { OperationPanelTable.class, OperationPanelParametersTable.class },
				new String[0], new String[0], "userSettingsService", ProgramDb.idle(UserSettingsService.class));
	}

	@AfterClass
	public static void stop() throws Exception {
		if (db != null) {
			db.close();
		}
	}

	@SuppressWarnings("unchecked")
	private static List<OperationPanelView> save(String panelId, String source, String parameterId, String name) throws Exception {
		OperationPanelParametersForm form = new OperationPanelParametersForm();
		form.setPanelId(panelId);
		// The first test shows the action splitting this value into element type report and
		// parameter 12.
		form.setTypeParameter("report|12");
		form.setName(name);
		form.setIsCounted(Boolean.TRUE);
		form.setPosition(1L);
		MockHttpServletRequest request = ProgramDb.request("anna");
		// A null source means an add; any source also sets parameterId to the given id.
		if (source != null) {
			request.setParameter("source", source);
			request.setParameter("parameterId", parameterId);
		}
		assertEquals("showOperationPanelTable", new SaveOperationPanelParametersAction()
				.execute(ProgramDb.mapping("showOperationPanelTable", "welcome"), form, request, new MockHttpServletResponse()).getName());
		// Each listed page must come with a page size of 20.
		assertEquals(20, request.getAttribute("pageSize"));
		return (List<OperationPanelView>) request.getAttribute("alOperationPanelParams");
	}

	@Test
	public void anotherUsersPanelElementIsNeitherChangedNorRemovedAndHisPanelGetsNoNewOne() throws Exception {
		// Jan's panel and element are made directly through OperationPanelMethods, so anna is the
		// only user who goes through the actions.
		OperationPanelMethods.addOperationPanel("Jan's", "", "jan");
		OperationPanelTable jans = OperationPanelMethods.getFirstOperationPanelForUser("jan");
		OperationPanelMethods.addOperationPanelParameters(jans.getId(), "Tasks", "task", "", Boolean.FALSE, 1L);
		Long parameterId = OperationPanelMethods.getAllOperationPanelParametersForOperationPanel(jans.getId()).get(0).getId();
		try {
			OperationPanelParametersForm form = new OperationPanelParametersForm();
			form.setPanelId(jans.getId().toString());
			form.setTypeParameter("report|12");
			form.setName("Changed");
			MockHttpServletRequest request = ProgramDb.request("anna");
			request.setParameter("source", "ChangePanelParameter");
			request.setParameter("parameterId", parameterId.toString());
			// Anna's change to jan's element ends on welcome, and the stored name is still Tasks.
			assertEquals("welcome", new SaveOperationPanelParametersAction()
					.execute(ProgramDb.mapping("showOperationPanelTable", "welcome"), form, request, new MockHttpServletResponse()).getName());
			assertEquals("Tasks", OperationPanelMethods.getOperationPanelParameters(parameterId).getName());

			// With no source the same form would be an add to jan's panel; the count below shows
			// nothing was added.
			request = ProgramDb.request("anna");
			assertEquals("welcome", new SaveOperationPanelParametersAction()
					.execute(ProgramDb.mapping("showOperationPanelTable", "welcome"), form, request, new MockHttpServletResponse()).getName());

			request = ProgramDb.request("anna");
			request.setParameter("parameterId", parameterId.toString());
			assertEquals("welcome", new DeleteOperationPanelParameterAction()
					.execute(ProgramDb.mapping("showOperationPanelTable", "welcome"), null, request, new MockHttpServletResponse()).getName());
			// One element left means neither the add nor the delete reached jan's panel.
			assertEquals(1, OperationPanelMethods.getAllOperationPanelParametersForOperationPanel(jans.getId()).size());
		} finally {
			// Runs even when an assertion fails, so the other test, whichever order JUnit picks,
			// finds no leftover parameter rows.
			for (OperationPanelParametersTable p : OperationPanelMethods.getAllOperationPanelParametersForOperationPanel(jans.getId())) {
				OperationPanelMethods.deleteOperationPanelParameters(p.getId());
			}
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void anElementIsAddedWithItsTypeAndParameterChangedAndRemoved() throws Exception {
		OperationPanelMethods.addOperationPanel("Mine", "", "anna");
		// Anna has no other panel in this database, so the first one is the panel just added.
		String panelId = OperationPanelMethods.getFirstOperationPanelForUser("anna").getId().toString();

		List<OperationPanelView> shown = save(panelId, null, null, "Costs");
		assertEquals(1, shown.size());
		assertEquals("report", shown.get(0).getElementType());
		assertEquals("12", shown.get(0).getParams());
		// Taking row 0 of all parameter rows works only because this add is the only row at this
		// point.
		String parameterId = db.all(OperationPanelParametersTable.class).get(0).getId().toString();

		// Same panel and type with source ChangePanelParameter and the id just read, so the row is
		// renamed rather than joined by a second: the list still has one entry.
		shown = save(panelId, "ChangePanelParameter", parameterId, "Costs 2026");
		assertEquals(1, shown.size());
		assertEquals("Costs 2026", shown.get(0).getName());

		MockHttpServletRequest request = ProgramDb.request("anna");
		request.setParameter("parameterId", parameterId);
		assertEquals("showOperationPanelTable", new DeleteOperationPanelParameterAction()
				.execute(ProgramDb.mapping("showOperationPanelTable", "welcome"), null, request, new MockHttpServletResponse()).getName());
		assertTrue(((List<OperationPanelView>) request.getAttribute("alOperationPanelParams")).isEmpty());
		// The table check shows the row is deleted, not just hidden from the list.
		assertTrue(db.all(OperationPanelParametersTable.class).isEmpty());
	}
}
