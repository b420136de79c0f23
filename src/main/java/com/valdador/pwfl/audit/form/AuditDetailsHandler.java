/*
 * Contract for splitting a stored parameter string into AuditParam items.
 */
package com.valdador.pwfl.audit.form;

import com.valdador.pwfl.audit.AuditParam;

import java.util.List;

public interface AuditDetailsHandler {
	List<AuditParam> decompose(String auditParams);
}
