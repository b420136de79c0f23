/*
 * Drives saved reports through the Struts actions and the REST export, the way the report pages
 * call them. The class setup starts a program database with the report tables and rights scripts.
 * It then creates a sales table and saves a view over it with two reports: one owned by the
 * requesting user, the other private to another user. The run helper executes an action against a
 * mapping and returns the forward name. rows flattens the results the action left on the request
 * into "value|value" strings. Filter requests reuse the session of the first run, so the report
 * being filtered is the one held in that session.
 */
package com.talrarex.util.reports;

import static org.junit.Assert.assertEquals;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.ReportVariableTable;
import com.talrarex.database.TestSchema;
import com.talrarex.database.ReportsTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.struts.action.reports.CreateSavedReportAction;
import com.talrarex.struts.action.reports.ReportFilterAction;
import com.talrarex.struts.form.FilterVariableForm;
import com.talrarex.util.ReportResult;
import com.talrarex.util.EngineDb;
import com.talrarex.util.ProgramDb;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserInfo;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.report.export.ReportExportServiceImpl;
import com.valdador.pwfl.web.controller.api.report.ReportController;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.config.FormBeanConfig;
import org.apache.struts.config.FormPropertyConfig;
import org.displaytag.util.ParamEncoder;
import org.enhydra.shark.Shark;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * A saved report over an SQL view (sales grouped by region with the sum of amounts): run
 * (CreateSavedReport.do), filtered and sorted by the clicked column (ReportFilter.do), exported
 * (GET report/{id}/export/csv); a saved report over a search view of the sample processes.
 */
public class SavedReportDBTest {

	private static ProgramDb db;
	/**
	 * Report owned by the user every request is made as; region is grouped and sorted ascending,
	 * and amount is summed.
	 */
	private static String reportId;
	/**
	 * Private to another user, so runs and exports of it by the requesting user are refused.
	 */
	private static String othersReportId;

	@BeforeClass
	public static void start() throws Exception {
		db = ProgramDb.start("test_reports", new Class<?>[] { ReportsTable.class, ReportVariableTable.class, UserSearchViewTable.class,
				AdvanceSearchVariableTable.class }, new String[] { "hbm/Right.hbm.xml" },
				new String[] { "src/main/resources/sql/10-shark.sql", "src/main/resources/sql/20-rights.sql" },
				"userSettingsService", ProgramDb.idle(UserSettingsService.class));
		Shark.configure(TestSchema.sharkProperties("test_reports"));
		try (Connection c = DataSourceFactory.getDataSource().getConnection(); Statement s = c.createStatement()) {
			s.execute("create table sales (region varchar(20), amount int)");
			// Grouped by region this gives north 15 (10 + 5), south 7 and east's 1; the quote in
			// east's exercises quoting in filters.
			s.execute("insert into sales values ('north', 10), ('north', 5), ('south', 7), ('east''s', 1)");
		}
		Long viewId = (Long) db.save(new UserSearchViewTable("_aux_view_Sales", "", "private", "SQLQuery", "_aux_anna",
				"select region, amount from sales"));
		reportId = db.save(new ReportsTable(viewId, "Sales", "", "private", "anna", "on", "on")).toString();
		db.save(new ReportVariableTable(reportId, "region", "Region", "asc", "1", "on", "on", "", "", "", "", ""));
		db.save(new ReportVariableTable(reportId, "amount", "Amount", "", "2", "", "", "on", "", "", "", ""));
		// Empty flags and another owner, used only by the refusal checks.
		othersReportId = db.save(new ReportsTable(viewId, "Ola's", "", "private", "ola", "", "")).toString();
	}

	@AfterClass
	public static void stop() throws Exception {
		Shark.configure(new java.util.Properties());
		if (db != null) {
			db.close();
		}
	}

	/** The form as struts-config-007.xml declares reportFilterForm. */
	private static DynaActionForm form(FilterVariableForm... filter) throws Exception {
		FormBeanConfig config = new FormBeanConfig();
		config.setName("reportFilterForm");
		config.setType(DynaActionForm.class.getName());
		config.addFormPropertyConfig(new FormPropertyConfig("filter", FilterVariableForm.class.getName() + "[]", null, 0));
		DynaActionForm form = (DynaActionForm) config.getDynaActionFormClass().newInstance();
		// An extra blank FilterVariableForm follows the given ones, so form() with no filters
		// still posts an array of one.
		FilterVariableForm[] all = new FilterVariableForm[filter.length + 1];
		System.arraycopy(filter, 0, all, 0, filter.length);
		all[filter.length] = new FilterVariableForm();
		form.set("filter", all);
		return form;
	}

	@SuppressWarnings("unchecked")
	private static List<String> rows(MockHttpServletRequest request) {
		List<String> rows = new ArrayList<String>();
		// The action leaves its rows in the "alResult" attribute; each row's values are joined by
		// "|".
		for (ReportResult r : (List<ReportResult>) request.getAttribute("alResult")) {
			StringBuilder row = new StringBuilder();
			for (ReportResult.AdvanceVariable v : r.getAlVariables()) {
				row.append(row.length() == 0 ? "" : "|").append(v.getValue());
			}
			rows.add(row.toString());
		}
		return rows;
	}

	private static String run(org.apache.struts.action.Action action, ActionForm form, MockHttpServletRequest request) throws Exception {
		// The mapping knows the three forwards the actions use, and the name of the chosen one is
		// returned.
		return action.execute(ProgramDb.mapping("showResult", "showReportError", "welcome"), form, request, new MockHttpServletResponse())
				.getName();
	}

	@Test
	public void aSavedReportRunsGroupedWithItsSumAndOthersPrivateReportIsRefused() throws Exception {
		MockHttpServletRequest request = ProgramDb.request("anna");
		request.setParameter("reportId", reportId);
		assertEquals("showResult", run(new CreateSavedReportAction(), form(), request));
		// Ascending by region puts "east's" before "north" before "south".
		assertEquals("[east's|1, north|15, south|7]", rows(request).toString());
		// The page size reported is the number of grouped rows, here 3.
		assertEquals("3", request.getAttribute("iMaxPageSize"));
		assertEquals("Sales", request.getAttribute("reportName"));

		MockHttpServletRequest refused = ProgramDb.request("anna");
		refused.setParameter("reportId", othersReportId);
		assertEquals("showReportError", run(new CreateSavedReportAction(), form(), refused));
	}

	private static MockHttpServletRequest refilter(MockHttpServletRequest first, FilterVariableForm[] filter) throws Exception {
		MockHttpServletRequest request = ProgramDb.request("anna");
		// Sharing the session carries over the report that the first run stored.
		request.setSession(first.getSession());
		request.setParameter("sourceType", "filter");
		assertEquals("showResult", run(new ReportFilterAction(), form(filter), request));
		return request;
	}

	@Test
	public void theFilterAndTheClickedColumnChangeTheRows() throws Exception {
		MockHttpServletRequest request = ProgramDb.request("anna");
		request.setParameter("reportId", reportId);
		run(new CreateSavedReportAction(), form(), request);
		// The filter forms that the action built, in column order: index 0 is region, index 1 the
		// sum of amount.
		FilterVariableForm[] filter = (FilterVariableForm[]) request.getAttribute("filter");

		// the region as a pattern; the first shown column clicked for descending order
		filter[0].setValue("*th");
		MockHttpServletRequest filtered = ProgramDb.request("anna");
		filtered.setSession(request.getSession());
		filtered.setParameter("sourceType", "filter");
		ParamEncoder table = new ParamEncoder("report");
		filtered.setParameter(table.encodeParameterName("o"), "1");
		filtered.setParameter(table.encodeParameterName("s"), "1");
		assertEquals("showResult", run(new ReportFilterAction(), form(filter), filtered));
		assertEquals("[south|7, north|15]", rows(filtered).toString());
		assertEquals("2", filtered.getAttribute("iMaxPageSize"));

		// the sum up to 7 (the clicked order stays); then a text with a quote as an exact value
		filter[0].setValue("");
		// An upper value of 7 on the sum keeps south (7) and east's (1) and drops north (15), and
		// the descending order from the click still applies.
		filter[1].setValue2("7");
		assertEquals("[south|7, east's|1]", rows(refilter(request, filter)).toString());
		// Without a wildcard, the value is compared whole, quote included, leaving one row.
		filter[0].setValue("east's");
		filter[1].setValue2("");
		assertEquals("[east's|1]", rows(refilter(request, filter)).toString());
	}

	@Test
	public void aFilterOnTheLargestRegionComparesItAsText() throws Exception {
		Long viewId = (Long) db.save(new UserSearchViewTable("_aux_view_Regions", "", "private", "SQLQuery", "_aux_anna",
				"select region, amount from sales"));
		String id = db.save(new ReportsTable(viewId, "Last region", "", "private", "anna", "on", "on")).toString();
		// A report whose only column is region, with a different flag set.
		db.save(new ReportVariableTable(id, "region", "Region", "", "1", "", "", "", "", "", "on", ""));
		MockHttpServletRequest request = ProgramDb.request("anna");
		request.setParameter("reportId", id);
		run(new CreateSavedReportAction(), form(), request);
		FilterVariableForm[] filter = (FilterVariableForm[]) request.getAttribute("filter");
		filter[0].setValue("south");
		// The text "south" keeps exactly the one row south.
		assertEquals("[south]", rows(refilter(request, filter)).toString());
	}

	@Test
	public void aReportOnASearchViewRunsOnTheProcessesItFinds() throws Exception {
		// Two sample processes are started, so the count per initiator below is 2.
		EngineDb.startSample();
		EngineDb.startSample();
		String viewId = db.save(new UserSearchViewTable("Samples", "", "private", "advanceSearch", "tester", "")).toString();
		db.save(new AdvanceSearchVariableTable(viewId, "procName", "", "", "", "1", "on", ""));
		// Restricts the search view to the sample_process definition.
		db.save(new AdvanceSearchVariableTable(viewId, "procDefId", "sample_process", "", "", "2", "on", ""));
		db.save(new AdvanceSearchVariableTable(viewId, "procInitiator", "", "", "", "3", "on", ""));
		String id = db.save(new ReportsTable(Long.valueOf(viewId), "By initiator", "", "private", "tester", "on", "on")).toString();
		db.save(new ReportVariableTable(id, "procInitiator", "Initiator", "", "1", "on", "on", "", "", "", "", ""));
		db.save(new ReportVariableTable(id, "procName", "Process", "", "2", "", "", "", "", "", "", "on"));
		MockHttpServletRequest request = ProgramDb.request("tester");
		request.setParameter("reportId", id);
		assertEquals("showResult", run(new CreateSavedReportAction(), form(), request));
		// Both samples were started by tester, so they fall into one group counted as 2.
		assertEquals("[tester|2]", rows(request).toString());
	}

	@Test
	public void aFilterPostedWithoutTheColumnTypesFiltersAndPages() throws Exception {
		MockHttpServletRequest request = ProgramDb.request("anna");
		request.setParameter("reportId", reportId);
		run(new CreateSavedReportAction(), form(), request);
		FilterVariableForm region = new FilterVariableForm();
		region.setName("region");
		region.setValue("*th");
		region.setSortType("asc");
		region.setPosition("1");
		region.setVisible("on");
		FilterVariableForm sum = new FilterVariableForm();
		// The sum column is posted under its aggregate name, with no column type; its lower value
		// of 10 keeps north (15) and drops south (7).
		sum.setName("aggrfn_sum_amount");
		sum.setValue("10");
		sum.setPosition("2");
		sum.setVisible("on");
		assertEquals("[north|15]", rows(refilter(request, new FilterVariableForm[] { region, sum })).toString());
		MockHttpServletRequest page = ProgramDb.request("anna");
		page.setSession(request.getSession());
		// A page request with only a blank filter still returns the filtered row, because the
		// filter is held in the session.
		page.setParameter(new ParamEncoder("report").encodeParameterName("p"), "1");
		assertEquals("showResult", run(new ReportFilterAction(), form(), page));
		assertEquals("[north|15]", rows(page).toString());
	}

	@Test
	public void theExcelLinkOfTheReportPageGivesAWorkbookOfTheRowsWithTheProgramsDefaults() throws Exception {
		MockHttpServletRequest request = ProgramDb.request("anna");
		request.setParameter("reportId", reportId);
		run(new CreateSavedReportAction(), form(), request);
		// the engine's settings as the start reads them: config-defaults/PlusWorkflow.conf, then the database's
		java.util.Properties engine = org.springframework.core.io.support.PropertiesLoaderUtils.loadAllProperties("config-defaults/PlusWorkflow.conf");
		engine.putAll(TestSchema.sharkProperties("test_reports"));
		Shark.configure(engine);
		try {
			MockHttpServletRequest export = ProgramDb.request("anna");
			export.setSession(request.getSession());
			// Asks the report table's export for the Excel media type through the encoded "e"
			// parameter.
			export.setParameter(new ParamEncoder("report").encodeParameterName("e"), String.valueOf(org.displaytag.properties.MediaTypeEnum.EXCEL.getCode()));
			MockHttpServletResponse workbook = ProgramDb.struts("/ReportFilter.do", export);
			org.apache.poi.ss.usermodel.Sheet sheet = org.apache.poi.ss.usermodel.WorkbookFactory
					.create(new java.io.ByteArrayInputStream(workbook.getContentAsByteArray())).getSheetAt(0);
			// One header row and the three data rows in ascending order, so north sits at index 2.
			assertEquals(4, sheet.getPhysicalNumberOfRows());
			assertEquals("north", sheet.getRow(2).getCell(1).getStringCellValue());
			assertEquals("15", sheet.getRow(2).getCell(2).getStringCellValue());
		} finally {
			// Restores the plain test settings even when the export fails.
			Shark.configure(TestSchema.sharkProperties("test_reports"));
		}
	}

	@Test
	public void theExportWritesEveryRowAndRefusesOthersReport() throws Exception {
		ReportController controller = new ReportController(new ReportExportServiceImpl(new ExportService()), new MessageHelperBean());
		User anna = new User();
		anna.setUserName("anna");
		// The controller acts for the user in the active context; the finally block deactivates
		// it.
		UserContext.activate(new UserInfo(anna));
		try {
			MockHttpServletResponse response = new MockHttpServletResponse();
			ResponseEntity<?> ok = controller.exportReport(response, Long.valueOf(reportId), "csv");
			assertEquals(200, ok.getStatusCodeValue());
			// The CSV lines end in CRLF: one header and three rows, with columns separated by ";".
			String[] lines = response.getContentAsString().split("\r\n");
			assertEquals(4, lines.length);
			assertEquals("north;15", lines[2]);
			// Exporting the other user's private report answers 403.
			assertEquals(403, controller.exportReport(new MockHttpServletResponse(), Long.valueOf(othersReportId), "csv").getStatusCodeValue());
		} finally {
			UserContext.deactivate();
		}
	}
}
