/*
 * Contract for storing Audit records keyed by Long: a filtered, paged fetch with a total count,
 * lookup by id, average durations per type, and bulk deletes by time range or user.
 */
package com.valdador.pwfl.audit.dao;

import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.object.AuditFetchResult;
import com.valdador.pwfl.audit.object.FilterConfig;
import com.valdador.pwfl.support.EditableDao;

import java.util.Date;
import java.util.HashMap;

public interface AuditDao extends EditableDao<Audit, Long> {

	public AuditFetchResult getAudits(String orderBy, boolean asc, int offset, int limit,
			FilterConfig filterConfig);
	
	public Audit getAudit(Long id);
	
	public HashMap<String, Long> getAvgDurations();

	/**
	 * Returns the number of rows removed.
	 */
	public int deleteAudits(Date date);

	public int deleteAudits(Date dateFrom, Date dateTo);

	public int deleteAudits(String userId);

}
