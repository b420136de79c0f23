/*
 * Stores and queries the run history of scheduled tasks through Hibernate. Each public operation
 * without a Session wraps its Session-taking twin in a transaction on HibernateUtil's session. It
 * commits on success; on HibernateException it rolls back and rethrows. History can be searched by
 * example, paged per task with the newest run first, counted per task, and pruned before a cutoff
 * date.
 */
package com.talrarex.database.scheduledTasks.dao;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.scheduledTasks.ScheduledTaskHistory;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Example;

public class ScheduledTaskHistoryDAO {
	
	private static Logger log = Logger.getLogger(ScheduledTaskHistoryDAO.class);

	public static void save(ScheduledTaskHistory taskHistory) {
		Transaction transaction = null;
		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			
			save(session, taskHistory);
			
			transaction.commit();
		} catch (HibernateException he) {
			try {
				transaction.rollback();
			} catch (HibernateException he1) {
				log.error(he1.getMessage(), he1);
			}
			throw he;
		}
	}
	
	public static void save(Session session, ScheduledTaskHistory taskHistory) {
		session.saveOrUpdate(taskHistory);
	}
	
	@SuppressWarnings("unchecked")
	public static List<ScheduledTaskHistory> get(ScheduledTaskHistory example,
			int start, int limit){
		Transaction transaction = null;
		List<ScheduledTaskHistory> result;
		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();

			result = get(session, example, start, limit);
			
			transaction.commit();
		} catch (HibernateException he) {
			try {
				transaction.rollback();
			} catch (HibernateException he1) {
				log.error(he1.getMessage(), he1);
			}
			throw he;
		}
		return result;
	}	
	
	@SuppressWarnings("unchecked")
	public static List<ScheduledTaskHistory> get(Session session, ScheduledTaskHistory example,
			int start, int limit){
		
		Criteria criteria = session.createCriteria(ScheduledTaskHistory.class);
		// Example.create filters on the non-null properties of the example. A start or limit of
		// zero or below leaves the offset or the cap unset.
		criteria.add(Example.create(example));
		
		if (start > 0){
			criteria.setFirstResult(start);
		}
		
		if (limit > 0){
			criteria.setMaxResults(limit);
		}
		
		return criteria.list();
	}
	
	@SuppressWarnings("unchecked")
	public static List<ScheduledTaskHistory> getByTaskId(Long id, int start, int limit) {
		Transaction transaction = null;
		List<ScheduledTaskHistory> result;
		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();

			result = getByTaskId(session, id, start, limit);	
			
			transaction.commit();
		} catch (HibernateException he) {
			try {
				transaction.rollback();
			} catch (HibernateException he1) {
				log.error(he1.getMessage(), he1);
			}
			throw he;
		}
		return result;
	}
	
	public static List<ScheduledTaskHistory> getByTaskId(Session session, Long id, int start, int limit) {
		
        // h.task is compared with the id, so the task association is matched on its identifier.
        // The descending order puts the newest run first, so start 0 with limit 20 returns the
        // latest twenty runs.
        String queryString = "from ScheduledTaskHistory h where h.task = :id order by h.startDate DESC";
        Query query = session.createQuery(queryString);
        query.setLong("id", id);
		
		if (start > 0){
			query.setFirstResult(start);
		}
		
		if (limit > 0){
			query.setMaxResults(limit);
		}
		
		return query.list();
	}
	
	public static Long getByTaskIdCount(Long id) {
		Transaction transaction = null;
		Long result;
		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();

			result = getByTaskIdCount(session, id);	
			
			transaction.commit();
		} catch (HibernateException he) {
			try {
				transaction.rollback();
			} catch (HibernateException he1) {
				log.error(he1.getMessage(), he1);
			}
			throw he;
		}
		return result;
	}
	
	/**
	 * Applies the same filter as getByTaskId without paging. For example, 45 entries with a limit
	 * of 20 come to three pages.
	 */
	public static Long getByTaskIdCount(Session session, Long id) {
        String queryString = "select count(h) from ScheduledTaskHistory h where h.task = :id";
        Query query = session.createQuery(queryString);
        query.setLong("id", id);
        // HQL count yields a Long, hence the cast.
        return (Long) query.uniqueResult();
	}
	
	/**
	 * Deletes every history row whose startDate is before the cutoff in one bulk HQL statement and
	 * returns the number of rows removed. Because it bypasses the session, history objects already
	 * loaded in this session keep their state.
	 */
	public static int removeOldEntries(Date to) {
		Transaction transaction = null;
		int rowDeleted;
		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();

	        Query query = session.createQuery("delete from ScheduledTaskHistory where startDate < :toDate");
	        // setDate binds only the date part, so the cutoff is the start of that day and any
	        // time of day passed in is dropped.
	        query.setDate("toDate", to);
	        rowDeleted = query.executeUpdate();
			
			transaction.commit();
		} catch (HibernateException he) {
			try {
				transaction.rollback();
			} catch (HibernateException he1) {
				log.error(he1.getMessage(), he1);
			}
			throw he;
		}
		
		return rowDeleted;
	}
}
