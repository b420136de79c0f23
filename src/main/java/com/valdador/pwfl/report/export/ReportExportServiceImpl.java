/*
 * Looks up a saved report by id, runs it for the current user and hands every row to the export
 * service with one column per variable of the report. A null id or an id with no stored report
 * raises ReportNotFoundException before anything runs. A SQLException while opening or running the
 * report becomes an IllegalStateException that keeps the cause.
 */
package com.valdador.pwfl.report.export;

import com.talrarex.database.DBManagement;
import com.talrarex.database.ReportsTable;
import com.talrarex.util.ReportResult;
import com.talrarex.util.reports.ReportResults;
import com.talrarex.util.reports._SavedReport;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportColumnBuilder;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.report.exception.ReportNotFoundException;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Runs a saved report for the current user (the filter saved with it, all rows) and writes the result
 * through the list export.
 */
@Service
public class ReportExportServiceImpl implements ReportExportService {

	private final ExportService exportService;

	@Autowired
	public ReportExportServiceImpl(ExportService exportService) {
		this.exportService = exportService;
	}

	@Override
	public void exportReport(Long reportId, ExportExtension extension, OutputStream out)
			throws ReportNotFoundException, IOException {
		DBManagement dbm = new DBManagement();
		ReportsTable table = reportId == null ? null : dbm.getReport(reportId.toString());
		if (table == null) {
			throw new ReportNotFoundException(reportId);
		}
		String userName = UserContext.current().getUser().getUserName();
		_SavedReport report;
		ReportResults results;
		try {
			report = _SavedReport.open(table, userName);
			results = dbm.ReportCreate(report, userName, 0, 0, 0, "0");
		} catch (SQLException e) {
			throw new IllegalStateException("Report " + reportId + " cannot be run: " + e.getMessage(), e);
		}
		List<ReportResult> rows = results.result();
		List<ExportColumn> columns = new ArrayList<ExportColumn>();
		List<String> names = report.names();
		for (int c = 0; c < names.size(); c++) {
			// The lambda needs an effectively final copy of c. Each column reads the cell at its
			// own index in a row's variables, so names and each row's variable list must line up
			// by position.
			final int column = c;
			columns.add(ExportColumnBuilder.create().name(report.variableViewName(names.get(c))).data(rows)
					.by(row -> row.getAlVariables().get(column).getValue()).build());
		}
		// The report's name becomes the export title; writing to out and any IOException are left
		// to the export service.
		exportService.export(ExportModel.builder().title(report.name()).columns(columns).build(), extension, out);
	}
}
