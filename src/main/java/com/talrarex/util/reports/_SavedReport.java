package com.talrarex.util.reports;

import com.talrarex.database.DBManagement;
import com.talrarex.database.ReportVariableTable;
import com.talrarex.database.ReportsTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.struts.form.ReportVariableForm;
import com.talrarex.util.reports.view.View;
import com.talrarex.util.reports.view._SQLView;
import com.talrarex.util.reports.view._SearchView;

import java.sql.SQLException;
import java.util.List;

/**
 * A saved report (pm_reports with its pm_report_variables) over its data view: a search view, or
 * the SQL query view ("SQLQuery") that was stored with it. Its name, description and result flags
 * are the saved ones.
 */
public class _SavedReport extends _DynaReport {

	private final ReportsTable table;

	private _SavedReport(View view, ReportVariableForm[] variables, ReportsTable table) {
		super(view, variables);
		this.table = table;
	}

	/** Opens the saved report for the user; SQLException when its view cannot be read. */
	public static _SavedReport open(ReportsTable table, String userName) throws SQLException {
		DBManagement dbm = new DBManagement();
		long viewId = table.getViewId();
		UserSearchViewTable stored = dbm.getUserSearchView(Long.toString(viewId));
		if (stored == null) {
			throw new SQLException("The view " + viewId + " of report " + table.getId() + " does not exist");
		}
		View view = "SQLQuery".equals(stored.getSourceName())
				? new _SQLView(stored.getValues(), userName, viewId)
				: new _SearchView(viewId, userName);
		List<ReportVariableTable> rows = dbm.getReportVariables(Long.toString(table.getId()));
		ReportVariableForm[] variables = new ReportVariableForm[rows.size()];
		for (int i = 0; i < variables.length; i++) {
			ReportVariableTable r = rows.get(i);
			ReportVariableForm v = new ReportVariableForm(r.getName(), r.getViewname(), null, null, r.getSortType(),
					r.getPosition(), r.getActive(), r.getGrouped(), r.getSum());
			v.setAvg(r.getAvg());
			v.setMin(r.getMin());
			v.setMax(r.getMax());
			v.setCount(r.getCount());
			variables[i] = v;
		}
		_SavedReport report = new _SavedReport(view, variables, table);
		report.filterVariables(null);
		return report;
	}

	/** The id of the saved report. */
	public long id() {
		return table.getId();
	}

	@Override
	public String name() {
		return table.getReportName();
	}

	@Override
	public String description() {
		return table.getReportDescr() == null ? "" : table.getReportDescr();
	}

	@Override
	public String showFormOnResult() {
		return Boolean.toString(on(table.getShowFormOnResult()));
	}

	@Override
	public String canFilterResult() {
		return Boolean.toString(on(table.getCanFilterResult()));
	}

	private static boolean on(String flag) {
		return flag != null && (flag.equalsIgnoreCase("on") || flag.equalsIgnoreCase("true"));
	}
}
