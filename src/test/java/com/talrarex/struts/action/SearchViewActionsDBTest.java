/*
 * Runs the report and sharing actions for saved search views against a schema that
 * `ProgramDb.start` creates with the four view tables mapped. The class-level setup seeds the data
 * once: three views, one private to anna and two of jan's (one public, one private), four field
 * rows for anna's Invoices view, and one share of that view. None of the tests saves data itself.
 * Each test builds a mock request for a session user and calls `execute` on a new action with a
 * mapping of the forwards it may take. It then checks the forward name and the request attributes
 * or form that the action filled.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.ReportVariableTable;
import com.talrarex.database.UserSearchViewProtectionTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.variableDistinguish.VariableDistinguishTable;
import com.talrarex.struts.action.reports.AddNewReportAction;
import com.talrarex.struts.action.reports.ShowViewVariablesAction;
import com.talrarex.struts.form.UserViewForm;
import com.talrarex.util.ProgramDb;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The saved search views as the report and sharing pages use them: the views a new report can use (AddNewReport.do),
 * a view's fields as report fields (ShowViewVariables.do), a view's shares (ViewUserViewsProtection.do,
 * ProtectionUserViews.do), its fields offered for distinction (GetViewVariableList.do).
 */
public class SearchViewActionsDBTest {

	/**
	 * Shared by every test and closed once in `stop`.
	 */
	private static ProgramDb db;
	/**
	 * Generated key of anna's Invoices view, kept as text because the actions read it from the
	 * viewId request parameter and the field rows reference it.
	 */
	private static String invoicesId;

	@BeforeClass
	public static void start() throws Exception {
		// Only the four table classes are mapped, so the schema holds just the views, their
		// fields, their shares and the distinction table.
		db = ProgramDb.start("search_view_actions_test", new Class<?>[] { UserSearchViewTable.class, AdvanceSearchVariableTable.class,
				UserSearchViewProtectionTable.class, VariableDistinguishTable.class }, new String[0], new String[0]);
		// `save` returns the generated key, and its text form is what the field rows and the
		// requests below carry.
		invoicesId = db.save(new UserSearchViewTable("Invoices", "", "private", "advanceSearch", "anna", null)).toString();
		db.save(new UserSearchViewTable("Everyone's", "All open", "public", "advanceSearch", "jan", null));
		db.save(new UserSearchViewTable("Jan's own", "", "private", "advanceSearch", "jan", null));
		// The seventh argument is "on" only for procName and comment. The tests expect exactly
		// these two fields as report and distinction fields, in the order given by the fifth
		// argument (1, then 2), so procDefId and decision are left out.
		db.save(new AdvanceSearchVariableTable(invoicesId, "procDefId", "sample_process", "", "", "0", "", ""));
		db.save(new AdvanceSearchVariableTable(invoicesId, "procName", "", "", "asc", "1", "on", ""));
		db.save(new AdvanceSearchVariableTable(invoicesId, "comment", "", "", "", "2", "on", ""));
		db.save(new AdvanceSearchVariableTable(invoicesId, "decision", "", "", "", "3", "", ""));
		// The protection row needs the view id as a long, so the text key is parsed back. It
		// shares Invoices with "accounting".
		db.save(new UserSearchViewProtectionTable(Long.parseLong(invoicesId), "accounting", "true"));
	}

	@AfterClass
	public static void stop() throws Exception {
		// `db` stays null if `start` failed before assigning it, so there is nothing to close.
		if (db != null) {
			db.close();
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aNewReportMayUseTheUsersOwnAndThePublicViews() throws Exception {
		MockHttpServletRequest request = ProgramDb.request("anna");
		// The mapping also offers "disconnect", so the assertion proves the action took its normal
		// forward.
		assertEquals("showAddingNewReport", new AddNewReportAction()
				.execute(ProgramDb.mapping("showAddingNewReport", "disconnect"), null, request, new MockHttpServletResponse()).getName());
		List<String> names = new ArrayList<String>();
		// anna gets her own Invoices and jan's public view but not jan's private one. The list
		// holds view objects, so only the names are compared.
		for (UserSearchViewTable view : (List<UserSearchViewTable>) request.getAttribute("alUserViews")) {
			names.add(view.getViewName());
		}
		// Sorting makes the check independent of the order in which the views were read.
		java.util.Collections.sort(names);
		assertEquals(java.util.Arrays.asList("Everyone's", "Invoices"), names);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theShownFieldsOfAViewBecomeReportFieldsNamedAfterTheProcessVariables() throws Exception {
		MockHttpServletRequest request = ProgramDb.request("anna");
		request.setParameter("viewId", invoicesId);
		new ShowViewVariablesAction().execute(ProgramDb.mapping("showViewVariables"), null, request, new MockHttpServletResponse());
		// The count is 2, not 4, because only the two fields marked "on" become report fields.
		assertEquals(2, request.getAttribute("VariableCount"));
		List<ReportVariableTable> fields = (List<ReportVariableTable>) request.getAttribute("alReportVariables");
		assertEquals("procName", fields.get(0).getName());
		// The sort direction "asc" from the procName field row is carried over to the report
		// field.
		assertEquals("asc", fields.get(0).getSortType());
		assertEquals("comment", fields.get(1).getName());
		// The display name is "Comment", not the raw variable id "comment".
		assertEquals("Comment", fields.get(1).getViewname());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theSharesOfAViewAreListedAndItsFormFilledWithTheNameForAMissingDescription() throws Exception {
		MockHttpServletRequest request = ProgramDb.request("anna");
		request.setParameter("viewId", invoicesId);
		// This action fills a form, so an empty `UserViewForm` is passed, unlike the report
		// actions, which get null.
		new ViewUserViewsProtectionAction().execute(ProgramDb.mapping("showNewUserViewsShare", "disconnect"), new UserViewForm(), request,
				new MockHttpServletResponse());
		List<UserSearchViewProtectionTable> shares = (List<UserSearchViewProtectionTable>) request.getAttribute("alSharedUser");
		assertEquals(1, shares.size());
		// The only share is the one saved in setup.
		assertEquals("accounting", shares.get(0).getShareUserId());

		// A fresh request keeps the first action's alSharedUser attribute from satisfying the
		// second check.
		request = ProgramDb.request("anna");
		request.setParameter("viewId", invoicesId);
		UserViewForm form = new UserViewForm();
		assertEquals("showUserView", new ProtectionUserViewsAction()
				.execute(ProgramDb.mapping("showUserView"), form, request, new MockHttpServletResponse()).getName());
		assertEquals("Invoices", form.getUserViewName());
		// The view was saved with an empty description, so the form shows the view name in its
		// place.
		assertEquals("Invoices", form.getUserViewDescr());
		assertEquals(1, ((List<?>) request.getAttribute("alSharedUser")).size());
	}

	@Test
	public void anotherUserSeesNeitherTheSharesNorTheSettingsOfAView() throws Exception {
		MockHttpServletRequest request = ProgramDb.request("jan");
		request.setParameter("viewId", invoicesId);
		// jan neither owns nor shares anna's private view. Both actions are expected to take
		// "welcome" and leave the request and form empty.
		assertEquals("welcome", new ViewUserViewsProtectionAction().execute(ProgramDb.mapping("showNewUserViewsShare", "welcome"),
				new UserViewForm(), request, new MockHttpServletResponse()).getName());
		assertEquals(null, request.getAttribute("alSharedUser"));

		request = ProgramDb.request("jan");
		request.setParameter("viewId", invoicesId);
		UserViewForm form = new UserViewForm();
		assertEquals("welcome", new ProtectionUserViewsAction()
				.execute(ProgramDb.mapping("showUserView", "welcome"), form, request, new MockHttpServletResponse()).getName());
		// The form name stays null, so none of the view's settings reached jan.
		assertEquals(null, form.getUserViewName());
		assertEquals(null, request.getAttribute("alSharedUser"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theShownFieldsOfAViewAreOfferedForDistinctionUnderTheProcessVariablesNames() throws Exception {
		MockHttpServletRequest request = ProgramDb.request("anna");
		request.setParameter("viewId", invoicesId);
		// Distinction goes through a separate action but must offer the same two fields as the
		// report case.
		assertEquals("showViewVariableList", new GetViewVariableListAction()
				.execute(ProgramDb.mapping("showViewVariableList", "disconnect"), null, request, new MockHttpServletResponse()).getName());
		List<VariableDistinguishTable> fields = (List<VariableDistinguishTable>) request.getAttribute("viewVariableList");
		assertEquals(2, fields.size());
		// Fields keep their stored order: procName at position 1, then comment at position 2.
		assertEquals("procName", fields.get(0).getVariableId());
		assertEquals("comment", fields.get(1).getVariableId());
		assertEquals("Comment", fields.get(1).getVariableName());
	}
}
