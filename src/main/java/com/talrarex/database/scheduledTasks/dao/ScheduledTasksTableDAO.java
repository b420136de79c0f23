/*
 * Persists and reads ScheduledTasksTable rows through Hibernate. Each public method without a
 * Session opens a transaction on HibernateUtil's session and delegates to the overload that takes
 * a Session. It commits on success; on HibernateException it rolls back and rethrows. Besides
 * plain save, update, get, example search and delete, it can load tasks with their parameters
 * fetched eagerly. It can also write only a task's processing flag and last run time, and clear
 * the processing flag across all tasks at once.
 */
package com.talrarex.database.scheduledTasks.dao;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;

import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Example;
import org.hibernate.criterion.Restrictions;

public class ScheduledTasksTableDAO {
	
	private static Logger log = Logger.getLogger(ScheduledTasksTableDAO.class);

	public static void save(ScheduledTasksTable task) {
		Transaction transaction = null;
		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			
			save(session, task);
			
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
	
	public static void save(Session session, ScheduledTasksTable task) {
		// session.save treats the task as new and inserts it; a task that is already stored goes
		// through update instead.
		session.save(task);
	}
	
	public static void update(ScheduledTasksTable task) {
		Transaction transaction = null;
		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			
			update(session, task);
			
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
	
	public static void update(Session session, ScheduledTasksTable task) {
		// session.update attaches a detached task and writes all of its mapped fields at flush.
		// Hibernate refuses it if another instance with the same id is already in this session.
		session.update(task);
	}
	
	public static void updateStatus(ScheduledTasksTable task) {
		Transaction transaction = null;
		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			
			updateStatus(session, task);
			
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
	
	public static void updateStatus(Session session, ScheduledTasksTable task) {
        // Writes only is_processing and last_run in a bulk HQL update, so other changed fields of
        // the passed task are not saved. The task must have an id. Because the update bypasses the
        // session, a copy of this task already loaded in the same session keeps its old values.
        Query query = session.createQuery("update ScheduledTasksTable set is_processing = :is_processing, last_run = :last_run where id=:id");
        query.setBoolean("is_processing", task.getIs_processing());
        // setTimestamp keeps the time of day, whereas a date binding would keep only the date.
        query.setTimestamp("last_run", task.getLast_run());
        query.setLong("id", task.getId());
		query.executeUpdate();
	}
	
	public static ScheduledTasksTable get(Long id) {
		Transaction transaction = null;
		ScheduledTasksTable result;
		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();

			result = get(session, id);	
			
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
	
	public static ScheduledTasksTable get(Session session, Long id) {
		// Returns null when no task has this id.
		return (ScheduledTasksTable) session.get(ScheduledTasksTable.class, id);
	}
	
	public static ScheduledTasksTable getWithParameters(Long id) {
		Transaction transaction = null;
		ScheduledTasksTable result;
		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();

			result = getWithParameters(session, id);	
			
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
	 * Fetches one task by identifier with its parameters in the same query. uniqueResult returns
	 * null when the id matches nothing.
	 */
	public static ScheduledTasksTable getWithParameters(Session session, Long id) {
		Criteria criteria = session.createCriteria(ScheduledTasksTable.class);
		criteria.add(Restrictions.idEq(id));
		criteria.setFetchMode("scheduled_tasks_parameters", FetchMode.JOIN);
		return (ScheduledTasksTable) criteria.uniqueResult();
	}
	
	@SuppressWarnings("unchecked")
	public static List<ScheduledTasksTable> getWithParameters(){
		Transaction transaction = null;
		List<ScheduledTasksTable> result;
		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();

			result = getWithParameters(session);
			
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
	public static List<ScheduledTasksTable> getWithParameters(Session session){
		Criteria criteria = session.createCriteria(ScheduledTasksTable.class);
		// The join returns one row per parameter. DISTINCT_ROOT_ENTITY folds these rows back
		// into one task each.
		criteria.setFetchMode("scheduled_tasks_parameters", FetchMode.JOIN);
		// The category is joined as well, so each returned task carries its category already
		// loaded.
		criteria.setFetchMode("category", FetchMode.JOIN);
		criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		return criteria.list(); 
	}
	
	@SuppressWarnings("unchecked")
	public static List<ScheduledTasksTable> get(ScheduledTasksTable example,
			int start, int limit){
		Transaction transaction = null;
		List<ScheduledTasksTable> result;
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
	public static List<ScheduledTasksTable> get(Session session, ScheduledTasksTable example,
			int start, int limit){
		
		Criteria criteria = session.createCriteria(ScheduledTasksTable.class);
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
	
	public static void delete(Long id) {
		Transaction transaction = null;
		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();

			delete(session, id);	
			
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
	
	public static void delete(Session session, Long id) {
		// load does not check that the row exists, so an unknown id fails at the delete or the
		// commit instead of returning quietly.
		session.delete(session.load(ScheduledTasksTable.class, id));
	}
	
	/**
	 * Wylacza blokade uruchamiania wszystkich taskow.
	 */
	public static void resetProcessing() {
		Transaction transaction = null;
		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();

	        // One bulk statement clears the flag on every task that has it set; rows already false
	        // are excluded by the where clause. The boolean values are bound as named parameters
	        // instead of being written into the HQL.
	        Query query = session.createQuery("update ScheduledTasksTable set is_processing = :false where is_processing = :true");
	        query.setBoolean("false", false);
	        query.setBoolean("true", true);
			query.executeUpdate();
			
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
}
