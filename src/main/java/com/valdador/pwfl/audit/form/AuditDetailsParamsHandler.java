/*
 * Contract listing the parameter names one audit type accepts.
 */
package com.valdador.pwfl.audit.form;

import com.valdador.pwfl.audit.util.AuditTypes;

import java.util.List;

public interface AuditDetailsParamsHandler {
	public List<String> getAcceptedParams(AuditTypes auditType);
}
