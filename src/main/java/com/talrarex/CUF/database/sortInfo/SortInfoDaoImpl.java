/*
 * Hibernate data access for SortInfo records, each identified by activity, process, table and user
 * ids. Each public method checks its input before touching the database, then gets a session from
 * CUFHibernateUtil, runs one operation inside a transaction and commits. On any exception it logs,
 * rolls back if the transaction is still active and rethrows; the session is closed in finally on
 * every path. The unpaged findByCriteria delegates to the paged form with null bounds, so both
 * share one query path.
 */
package com.talrarex.CUF.database.sortInfo;

import com.talrarex.CUF.util.extension.CUFHibernateUtil;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

public class SortInfoDaoImpl implements SortInfoDao{
	
	private static Logger log = Logger.getLogger(SortInfoDaoImpl.class);

	/**
	 * Returns the single row matching all four ids, or null when none matches; Hibernate's
	 * uniqueResult throws if more than one row matches.
	 */
	@Override
	public SortInfo get(String activityId, String processId, String tableId, String userId) throws Exception {
		
		log.trace("*******get********* ");
		log.info("activityId: " + activityId);
		log.info("porcessId: " + processId);
		log.info("tableId: " + tableId);

		// isBlank rejects null, empty and whitespace-only ids, so " " fails here before any
		// session is opened.
		if(StringUtils.isBlank(activityId)){
			throw new NullPointerException("ActivityId jest null");
		}
		
		if(StringUtils.isBlank(processId)){
			throw new NullPointerException("ProcessId jest null");
		}
		
		if(StringUtils.isBlank(tableId)){
			throw new NullPointerException("tableId jest null");
		}
		
		if(StringUtils.isBlank(userId)) {
			throw new NullPointerException("userId jest null");
		}
		
		Session hs = null;
		Transaction tx = null;
		SortInfo si = null;
		
		try {			
			hs = CUFHibernateUtil.getSession();
			tx = hs.beginTransaction();
			Criteria crit = hs.createCriteria(SortInfo.class);
			crit.add(Restrictions.eq("activityId", activityId));
			crit.add(Restrictions.eq("processId", processId));
			crit.add(Restrictions.eq("tableId", tableId));
			crit.add(Restrictions.eq("userId", userId));
			si = (SortInfo) crit.uniqueResult();
			// The session is closed in finally after this commit, so the returned entity is
			// detached by the time the caller gets it.
			tx.commit();
			return si;
		} catch (Exception e) {
			log.error("Błąd", e);
			// tx stays null if getSession or beginTransaction failed, and isActive is false after
			// a commit, so rollback runs only on a transaction that is still open.
			if(tx != null && tx.isActive()){
				tx.rollback();
			}
			// Rethrowing the original exception keeps its type and cause for the caller.
			throw e;
		} finally {
			if(hs != null && hs.isOpen()){
				hs.close();
			}
		}
	}

	/**
	 * Unlike delete, this also requires sortData, so a record is never stored without its sort
	 * content; Hibernate chooses insert or update from the entity's identifier state.
	 */
	@Override
	public void saveOrUpadte(SortInfo si) throws Exception {
		if(si == null){
			log.info("SortInfo jest null");
			throw new NullPointerException();
		}
		
		log.trace("****saveOrUpdate*****");
		log.trace("id: " + si.getId());
		log.trace("activityId: " + si.getActivityId());
		log.trace("processId: " + si.getProcessId());
		log.trace("tabelId: " + si.getTableId());
		log.trace("sortData: " + si.getSortData());
		log.trace("userId: " + si.getUserId());
		
		if(StringUtils.isBlank(si.getActivityId())){
			throw new NullPointerException("ActivityId jest null");
		}
		
		if(StringUtils.isBlank(si.getProcessId())){
			throw new NullPointerException("ProcessId jest null");
		}
		
		if(StringUtils.isBlank(si.getTableId())){
			throw new NullPointerException("tableId jest null");
		}
		
		if(StringUtils.isBlank(si.getSortData())){
			throw new NullPointerException("SortData jest null");
		}
		
		if(StringUtils.isBlank(si.getUserId())){
			throw new NullPointerException("UserId jest null");
		}
		
		Session hs = null;
		Transaction tx = null;
		
		try {
			hs = CUFHibernateUtil.getSession();
			tx = hs.beginTransaction();
			hs.saveOrUpdate(si);
			tx.commit();
		} catch (Exception e) {
			log.error(e, e);
			if(tx != null && tx.isActive()){
				tx.rollback();
			}
			throw e;
		} finally {
			if(hs != null && hs.isOpen()){
				hs.close();
			}
		}
	}

	/**
	 * sortData is not checked here because the row is removed by entity identity, not by content.
	 */
	@Override
	public void delete(SortInfo si) throws Exception {
		if(si == null){
			log.info("SortInfo jest null");
			throw new NullPointerException();
		}
		
		log.trace("****delete*****");
		log.trace("id: " + si.getId());
		log.trace("activityId: " + si.getActivityId());
		log.trace("processId: " + si.getProcessId());
		log.trace("tabelId: " + si.getTableId());
		log.trace("sortData: " + si.getSortData());
		log.trace("userId: " + si.getUserId());
		
		if(StringUtils.isBlank(si.getActivityId())){
			throw new NullPointerException("ActivityId jest null");
		}
		
		if(StringUtils.isBlank(si.getProcessId())){
			throw new NullPointerException("ProcessId jest null");
		}
		
		if(StringUtils.isBlank(si.getTableId())){
			throw new NullPointerException("tableId jest null");
		}
		
		if(StringUtils.isBlank(si.getUserId())){
			throw new NullPointerException("UserId jest null");
		}
		
		Session hs = null;
		Transaction tx = null;
		
		try {
			hs = CUFHibernateUtil.getSession();
			tx = hs.beginTransaction();
			hs.delete(si);
			tx.commit();
		} catch (Exception e) {
			log.error(e, e);
			if(tx != null && tx.isActive()){
				tx.rollback();
			}
			throw e;
		} finally {
			if(hs != null && hs.isOpen()){
				hs.close();
			}
		}
	}

	@Override
	public List<SortInfo> findByCriteria(DetachedCriteria dc) throws Exception {
		return findByCriteria(dc, null, null);
	}

	/**
	 * dc must be non-null and rooted on SortInfo, because the result is cast to List<SortInfo>.
	 * start is a zero-based offset and limit caps the row count, so start=20 and limit=10 return
	 * rows 21 to 30 of dc's ordering; a null for either leaves that bound unset.
	 */
	@Override
	public List<SortInfo> findByCriteria(DetachedCriteria dc, Integer start, Integer limit) throws Exception {
		log.trace("******findByCriteria******");
		Session hs = null;
		Transaction tx = null;
		
		List<SortInfo> si = null;
		try {
			hs = CUFHibernateUtil.getSession();
			tx = hs.beginTransaction();

			// Binds the detached criteria to this call's session, so the same DetachedCriteria can
			// be passed to later calls.
			Criteria crit = dc.getExecutableCriteria(hs);
			
			if(start != null){
				crit.setFirstResult(start);
			}
			if(limit != null){
				crit.setMaxResults(limit.intValue());
			}
			
			si = (List<SortInfo>) crit.list();
			
			tx.commit();
			return si;
		} catch (Exception e) {
			log.error(e, e);
			if(tx != null && tx.isActive()){
				tx.rollback();
			}
			throw e;
		} finally {
			if(hs != null && hs.isOpen()){
				hs.close();
			}
		}
	}

}
