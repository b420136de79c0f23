/*
 * Contract for building the Audit of a request for a given AuditUrls entry.
 */
package com.valdador.pwfl.audit.form;

import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.util.AuditUrls;

import javax.servlet.http.HttpServletRequest;

public interface AuditCreatorHandler {	
	Audit createAudit(HttpServletRequest res, AuditUrls auditUrl);
}
