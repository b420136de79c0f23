/*
 * Export formats for audit lists: PDF documents and XLS spreadsheets.
 */
package com.valdador.pwfl.audit.util;

public enum AuditExportTypes {
	PDF,
    XLS
};
