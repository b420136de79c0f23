/*
 * Declares the audit operations that the servlets and scheduled tasks use: a sorted, paged and
 * filtered listing, lookup of one audit by id, average durations keyed by string, and three bulk
 * deletes that each return how many records were removed.
 */
package com.valdador.pwfl.audit.service;

import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.object.AuditFetchResult;
import com.valdador.pwfl.audit.object.FilterConfig;
import com.valdador.pwfl.support.EditableService;

import java.util.Date;
import java.util.HashMap;

public interface AuditService extends EditableService<Audit, Long> {

	public AuditFetchResult getAudits(String orderBy, boolean bAsc, int iOffset, int iLimit, FilterConfig filterConfig);
	
	public Audit getAudit(Long lAuditId);
	
	public HashMap<String,Long> getAvgDurations();
	
	public int deleteAudits(Date date);
	
	public int deleteAudits(Date dateFrom, Date dateTo);
	
	public int deleteAudits(String userId);

}
