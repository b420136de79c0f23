package com.valdador.pwfl.report.export;

import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.report.exception.ReportNotFoundException;

import java.io.IOException;
import java.io.OutputStream;

/** Writes all rows of a saved report as a file. */
public interface ReportExportService {

	/** Writes every row of the saved report, its shown columns under their shown names, in that format. */
	void exportReport(Long reportId, ExportExtension extension, OutputStream out) throws ReportNotFoundException, IOException;
}
