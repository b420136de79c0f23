/*
 * Stores a report through SaveReportAction on a search view that is saved in setup and owned by
 * "anna". The form is a DynaActionForm built the way the Struts configuration declares it, holding
 * one named field and one unnamed field. The test then checks the rows written through
 * ProgramDb.all, checks that the same name in other letter case is refused, and checks that an
 * empty name is refused.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;

import com.talrarex.database.ReportVariableTable;
import com.talrarex.database.ReportsTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.struts.action.reports.SaveReportAction;
import com.talrarex.struts.form.ReportVariableForm;
import com.talrarex.util.ProgramDb;

import java.util.List;

import org.apache.struts.action.DynaActionForm;
import org.apache.struts.config.FormBeanConfig;
import org.apache.struts.config.FormPropertyConfig;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Saving a report on a search view (SaveReport.do): the report and its named fields are stored; a name the user has already is refused. */
public class SaveReportActionDBTest {

	private static ProgramDb db;
	private static String viewId;

	@BeforeClass
	public static void start() throws Exception {
		// Only the three report and view tables are mapped, and no extra hbm files or SQL scripts
		// are loaded.
		db = ProgramDb.start("save_report_test", new Class<?>[] { ReportsTable.class, ReportVariableTable.class, UserSearchViewTable.class },
				new String[0], new String[0]);
		// The generated key is kept as text because the form's viewId property is a String.
		viewId = db.save(new UserSearchViewTable("Invoices", "", "private", "advanceSearch", "anna", null)).toString();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (db != null) {
			db.close();
		}
	}

	/** The form as struts-config-002.xml declares reportDefinitionForm. */
	private static DynaActionForm form(String reportName) throws Exception {
		// The dynamic form class is generated from this config, so property names and types here
		// decide what the action can read.
		FormBeanConfig config = new FormBeanConfig();
		config.setName("reportDefinitionForm");
		config.setType(DynaActionForm.class.getName());
		for (String p : new String[] { "reportName", "reportDescr", "viewId", "sqlQuery", "showFormOnResult", "canFilterResult" }) {
			config.addFormPropertyConfig(new FormPropertyConfig(p, "java.lang.String", null));
		}
		// The trailing 0 is the property's initial array size, and set replaces the array below.
		config.addFormPropertyConfig(new FormPropertyConfig("variable", ReportVariableForm.class.getName() + "[]", null, 0));
		DynaActionForm form = (DynaActionForm) config.getDynaActionFormClass().newInstance();
		form.set("reportName", reportName);
		form.set("viewId", viewId);
		ReportVariableForm named = new ReportVariableForm();
		named.setName("procName");
		named.setViewname("Process");
		named.setSortType("asc");
		// A field with no name, which must not be stored: only one field row is expected.
		ReportVariableForm unnamed = new ReportVariableForm();
		form.set("variable", new ReportVariableForm[] { named, unnamed });
		return form;
	}

	private static String save(String reportName, MockHttpServletRequest request) throws Exception {
		// A new action and a new form per call, and the mapping offers "showReports", "showError"
		// and "disconnect".
		return new SaveReportAction().execute(ProgramDb.mapping("showReports", "showError", "disconnect"), form(reportName), request,
				new MockHttpServletResponse()).getName();
	}

	@Test
	public void theReportAndItsNamedFieldsAreStoredAndTheSameNameAgainIsRefused() throws Exception {
		assertEquals("showReports", save("Costs", ProgramDb.request("anna")));
		List<ReportsTable> reports = db.all(ReportsTable.class);
		assertEquals(1, reports.size());
		assertEquals("private", reports.get(0).getAccessLevelName());
		assertEquals(Long.valueOf(viewId), reports.get(0).getViewId());
		List<ReportVariableTable> fields = db.all(ReportVariableTable.class);
		assertEquals(1, fields.size());
		assertEquals("procName", fields.get(0).getName());
		// The field row refers to its report by the report id in text form.
		assertEquals(String.valueOf(reports.get(0).getId()), fields.get(0).getReportId());

		MockHttpServletRequest again = ProgramDb.request("anna");
		// "COSTS" differs from "Costs" only in case, yet it is refused, so the name check ignores
		// letter case.
		assertEquals("showError", save("COSTS", again));
		// The refused save leaves the report count at one.
		assertEquals(1, db.all(ReportsTable.class).size());
		assertEquals(true, again.getAttribute("errorMessage") != null);

		MockHttpServletRequest unnamed = ProgramDb.request("anna");
		// An empty report name also leads to "showError".
		assertEquals("showError", save("", unnamed));
	}
}
