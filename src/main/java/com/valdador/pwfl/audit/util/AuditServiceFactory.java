/*
 * Fetches the "auditService" bean from the shared Spring context on each call, casting it to
 * AuditService.
 */
package com.valdador.pwfl.audit.util;

import com.valdador.pwfl.audit.service.AuditService;
import com.valdador.pwfl.util.SpringContext;

public class AuditServiceFactory {

	public static AuditService getAuditService() {

		AuditService as = (AuditService) SpringContext.getInstance().getBean("auditService");

		return as;
	}
};
