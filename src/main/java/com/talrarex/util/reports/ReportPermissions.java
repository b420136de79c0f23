package com.talrarex.util.reports;

import com.talrarex.database.DBManagement;
import com.talrarex.database.ReportsTable;

import org.apache.commons.lang3.StringUtils;

/** Who may use a saved report. */
public final class ReportPermissions {

	private ReportPermissions() {
	}

	/** True when the report exists and is the user's own or public. */
	public static boolean reportPermissions(String userName, String reportId) {
		if (userName == null || !StringUtils.isNumeric(reportId) || StringUtils.isEmpty(reportId)) {
			return false;
		}
		ReportsTable report = new DBManagement().getReport(reportId);
		return report != null
				&& (userName.equals(report.getUserName()) || "public".equalsIgnoreCase(report.getAccessLevelName()));
	}
}
