/*
 * Implements AuditService as the Spring bean named auditService by passing each call straight to
 * the injected AuditDao, with every method running in its own Spring transaction.
 */
package com.valdador.pwfl.audit.service;

import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.dao.AuditDao;
import com.valdador.pwfl.audit.object.AuditFetchResult;
import com.valdador.pwfl.audit.object.FilterConfig;
import com.valdador.pwfl.util.EditableServiceImpl;

import java.util.Date;
import java.util.HashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("auditService")
public class AuditServiceImpl extends EditableServiceImpl<Audit, Long, AuditDao> 
                              implements AuditService {

	/**
	 * Spring calls this setter to fill the dao field inherited from EditableServiceImpl, and every
	 * method below uses that field, so it must be set before any call.
	 */
	@Autowired  
	public void setDao(AuditDao dao) {  
	  this.dao = dao;  
	} 
	
	@Transactional
	public AuditFetchResult getAudits(String orderBy, boolean bAsc, int iOffset, int iLimit, FilterConfig filterConfig) {
		return dao.getAudits(orderBy, bAsc, iOffset, iLimit, filterConfig);
	}
	
	@Transactional
	public Audit getAudit(Long lAuditId) {
		return dao.getAudit(lAuditId);  
	}
	
	@Transactional
	public HashMap<String,Long> getAvgDurations() {
		return dao.getAvgDurations();  
	}
	
	/**
	 * The delete runs inside the transaction opened for this call and is committed when the method
	 * returns normally, while a runtime exception rolls it back.
	 */
	@Transactional
	public int deleteAudits(Date date) {		
		return dao.deleteAudits(date);
	}
	
	@Transactional
	public int deleteAudits(Date dateFrom, Date dateTo) {
		return dao.deleteAudits(dateFrom, dateTo);
	}
	
	@Transactional
	public int deleteAudits(String userId) {
		return dao.deleteAudits(userId);
	}
	
	
}
