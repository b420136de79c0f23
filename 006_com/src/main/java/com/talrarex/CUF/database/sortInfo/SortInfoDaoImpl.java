/*
 * Reads and writes SortInfo records with Hibernate, keyed by activity, process, table and user.
 * Each method first checks its inputs and throws NullPointerException for a null or blank required
 * field before any session is opened. It then takes a session from CUFHibernateUtil, runs one
 * operation inside a transaction and commits. On any exception it logs the error, rolls back the
 * transaction if it is still active and rethrows. The finally block closes the session if it is
 * open, on every path.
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

public class SortInfoDaoImpl implements SortInfoDao {

	private static Logger log = Logger.getLogger(SortInfoDaoImpl.class);
	
	/**
	 * Finds the row matching all four identifiers, or returns null when no row matches.
	 */
	@Override
	public SortInfo get(String activityId, String processId, String tableId,
			String userId) throws Exception {

		log.trace("*******get********* ");
		log.debug("activityId: " + activityId);
		log.debug("porcessId: " + processId);
		log.debug("tableId: " + tableId);
		
		// Blank counts too: StringUtils.isBlank is true for null, empty and whitespace-only
		// strings, so "  " is rejected here just like null.
		if(StringUtils.isBlank(activityId)){
			throw new NullPointerException("ActivityId jest null");
		}
		
		if(StringUtils.isBlank(processId)){
			throw new NullPointerException("ProcessId jest null");
		}
		
		if(StringUtils.isBlank(tableId)){
			throw new NullPointerException("tableId jest null");
		}
        
        if(StringUtils.isBlank(userId)){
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
            
            // uniqueResult returns null for zero matches and throws for two or more, so duplicates
            // of one activity, process, table and user combination surface as an exception from
            // this method.
            si = (SortInfo) crit.uniqueResult();
            
            tx.commit();
            
        } catch (Exception e) {
            
            log.error("Błąd",e);
            // tx is still null if getSession or beginTransaction threw, and then there is nothing
            // to roll back. The isActive check skips a rollback after a commit that already
            // completed.
            if(tx != null && tx.isActive()) {
                tx.rollback();
            }
            throw e;
        } finally {
        	if(hs != null && hs.isOpen()) {
				hs.close();
			}
        }
		
		return si;
	}

	/**
	 * Also requires non-blank sortData, which delete does not check. Hibernate decides between
	 * insert and update from the entity's identifier state.
	 */
	@Override
	public void saveOrUpadte(SortInfo si) throws Exception {
		if(si == null){
			log.debug("SortInfo jest null");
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
            
            // Commit follows only if saveOrUpdate returns; the record is stored when tx.commit()
            // returns.
            hs.saveOrUpdate(si);
            
            tx.commit();
            
        } catch (Exception e) {
            
            log.error(e,e);
            if(tx != null && tx.isActive()) {
                tx.rollback();
            }
            throw e;
        } finally {
        	if(hs != null && hs.isOpen()) {
				hs.close();
			}
        }
	}

	/**
	 * Validates the same keys as saveOrUpadte except sortData, so a record with empty sort data
	 * can still be deleted.
	 */
	@Override
	public void delete(SortInfo si) throws Exception {
		if(si == null){
			log.debug("SortInfo jest null");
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
            
            log.error(e,e);
            if(tx != null && tx.isActive()) {
                tx.rollback();
            }
            throw e;
        } finally {
        	if(hs != null && hs.isOpen()) {
				hs.close();
			}
        }
	}

	@Override
	public List<SortInfo> findByCriteria(DetachedCriteria dc) throws Exception {

		// Null start and limit mean no offset and no row cap, so every match is returned.
		return findByCriteria(dc, null, null);
	}

	@Override
	public List<SortInfo> findByCriteria(DetachedCriteria dc, Integer start, Integer limit) throws Exception {
		log.trace("******findByCriteria******");

        Session hs = null;
        Transaction tx = null;
        List<SortInfo> si = null;
        
        try {
            hs = CUFHibernateUtil.getSession();
            tx = hs.beginTransaction();
            
            // A null dc fails here inside the try, after the transaction has begun, so it is
            // logged, rolled back and rethrown.
            Criteria crit = dc.getExecutableCriteria(hs);
            // start is a zero-based offset and limit a maximum count, applied independently; for
            // example, start 20 with limit 10 returns at most the 21st to 30th matching rows.
            if(start != null) {
            	crit.setFirstResult(start);
            }
            
            if(limit != null) {
            	crit.setMaxResults(limit);
            }
            
            si = crit.list();
            
            tx.commit();
            
        } catch (Exception e) {
            
            log.error(e,e);
            if(tx != null && tx.isActive()) {
                tx.rollback();
            }
            throw e;
        } finally {
        	if(hs != null && hs.isOpen()) {
				hs.close();
			}
        }

		return si;
	}

}
