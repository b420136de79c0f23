package com.valdador.pwfl.report.exception;

/** No saved report has the asked id. */
public class ReportNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public ReportNotFoundException(Long reportId) {
		super("Report " + reportId + " does not exist");
	}
}
