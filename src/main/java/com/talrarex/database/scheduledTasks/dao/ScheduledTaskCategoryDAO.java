/*
 * Reads and writes ScheduledTaskCategory rows through Hibernate and keeps a fixed set of built-in
 * category names present in the database. Most operations come in pairs. The wrapper takes the
 * session from HibernateUtil, opens a transaction and delegates to the overload that takes a
 * Session. It commits on success; on HibernateException it rolls back and rethrows. The Session
 * overload only runs the query, so callers can combine several steps inside a transaction of their
 * own. The keys of defaultCategories drive three places: createDefaultCategories inserts the
 * missing ones, getCreatedDefaultCategories looks them up, and deleteIfEmpty refuses to remove
 * them.
 */
package com.talrarex.database.scheduledTasks.dao;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.scheduledTasks.ScheduledTaskCategory;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Example;
import org.hibernate.criterion.Restrictions;

public class ScheduledTaskCategoryDAO {

	private static Logger log = Logger.getLogger(ScheduledTaskCategoryDAO.class);
	/**
	 * Only the keys are read in this class; they are the category names stored and matched, and
	 * the values are never used here. Any key in this map is treated as built-in by both
	 * createDefaultCategories and deleteIfEmpty.
	 */
	public static final Map<String, String> defaultCategories = new HashMap<>(2);

	static {
		defaultCategories.put("System", "System");
		defaultCategories.put("Wdro\u017cenie", "Wdrozenie");
	}
	
	/**
	 * Inserts each default name that is not yet stored, so once all exist a repeated call adds
	 * nothing. If the lookup returned null it gives up without inserting, since it cannot tell
	 * which names exist.
	 */
	public static void createDefaultCategories() {
		log.debug("Tworzenie domy\u015blnych kategorii systemowych");
		
		List<ScheduledTaskCategory> categories = getCreatedDefaultCategories();
		if (categories == null) {
			return;
		}
		// For example, if only one of the two names is found in the database, the inner loop marks
		// that one as existing and only the other is saved.
		for (String name : defaultCategories.keySet()) {
			boolean exists = false;
			for (ScheduledTaskCategory category : categories) {
				if (name.equals(category.getName())) {
					exists = true;
				}
			}
			
			if (!exists) {
				// Each insert runs in its own transaction, and a failed one is logged and skipped
				// so that the other name is still tried.
				try {
					save(new ScheduledTaskCategory(name));
				} catch (HibernateException e) {
					log.warn("Nie uda\u0142o si\u0119 zapisa\u0107 domy\u015blnej kategorii o nazwie " + name, e);
				}
			}
		}
	}
	
	/**
	 * Returns the stored categories whose name is one of the default keys. On a failed query it
	 * returns null instead of throwing, which lets createDefaultCategories tell a failed lookup
	 * from an empty result.
	 */
	@SuppressWarnings("unchecked")
	private static List<ScheduledTaskCategory> getCreatedDefaultCategories() {
		Transaction transaction = null;
		List<ScheduledTaskCategory> result;
		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			
			Criteria criteria = session.createCriteria(ScheduledTaskCategory.class);
			criteria.add(Restrictions.in("name", defaultCategories.keySet()));
			result = criteria.list();			
			
			transaction.commit();
		} catch (HibernateException he) {
			log.error(he.getMessage(), he);
			try {
				// The null check covers a failure in getSession or beginTransaction, when no
				// transaction exists yet to roll back.
				if (transaction != null) transaction.rollback();
			} catch (HibernateException he1) {
				log.error(he1.getMessage(), he1);
			}
			return null;
		}
		return result;
	}
	
	/**
	 * saveOrUpdate inserts or updates depending on whether Hibernate regards the category as new.
	 * The exception is rethrown after rollback, and createDefaultCategories relies on this to log
	 * each failed name.
	 */
	public static void save(ScheduledTaskCategory category) {
		Transaction transaction = null;
		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			
			save(session, category);
			
			transaction.commit();
		} catch (HibernateException he) {
			try {
				if (transaction != null) transaction.rollback();
			} catch (HibernateException he1) {
				log.error(he1.getMessage(), he1);
			}
			throw he;
		}
	}
	
	public static void save(Session session, ScheduledTaskCategory category) {
		session.saveOrUpdate(category);
	}
	
	public static ScheduledTaskCategory get(Long id) {
		Transaction transaction = null;
		ScheduledTaskCategory result;
		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();

			result = get(session, id);	
			
			transaction.commit();
		} catch (HibernateException he) {
			try {
				if (transaction != null) transaction.rollback();
			} catch (HibernateException he1) {
				log.error(he1.getMessage(), he1);
			}
			throw he;
		}
		return result;
	}
	
	/**
	 * session.get returns null when no row has this id, rather than a proxy.
	 */
	public static ScheduledTaskCategory get(Session session, Long id) {
		return (ScheduledTaskCategory) session.get(ScheduledTaskCategory.class, id);
	}
	
	public static ScheduledTaskCategory getByName(String name) {
		Transaction transaction = null;
		ScheduledTaskCategory result;
		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();

			result = getByName(session, name);	
			
			transaction.commit();
		} catch (HibernateException he) {
			try {
				if (transaction != null) transaction.rollback();
			} catch (HibernateException he1) {
				log.error(he1.getMessage(), he1);
			}
			throw he;
		}
		return result;
	}
	
	/**
	 * uniqueResult returns null when no category has this name and throws if more than one row
	 * matches.
	 */
	public static ScheduledTaskCategory getByName(Session session, String name) {
		Criteria criteria = session.createCriteria(ScheduledTaskCategory.class);
		return (ScheduledTaskCategory) criteria.add(Restrictions.eq("name", name)).uniqueResult();
	}
	
	@SuppressWarnings("unchecked")
	public static List<ScheduledTaskCategory> get(ScheduledTaskCategory example,
			int start, int limit){
		Transaction transaction = null;
		List<ScheduledTaskCategory> result;
		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();

			result = get(session, example, start, limit);
			
			transaction.commit();
		} catch (HibernateException he) {
			try {
				if (transaction != null) transaction.rollback();
			} catch (HibernateException he1) {
				log.error(he1.getMessage(), he1);
			}
			throw he;
		}
		return result;
	}	
	
	/**
	 * Example.create matches on the example's non-null properties and, by Hibernate default,
	 * ignores its identifier. A start or limit of zero or below means no offset or no cap; for
	 * example, start 20 with limit 10 returns matches 21 to 30.
	 */
	@SuppressWarnings("unchecked")
	public static List<ScheduledTaskCategory> get(Session session, ScheduledTaskCategory example,
			int start, int limit){
		
		Criteria criteria = session.createCriteria(ScheduledTaskCategory.class);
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
	public static List<ScheduledTasksTable> getTasksWithParameters(Long id) {
		Transaction transaction = null;
		List<ScheduledTasksTable> result;
		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();

			result = getTasksWithParameters(session, id);	
			
			transaction.commit();
		} catch (HibernateException he) {
			try {
				if (transaction != null) transaction.rollback();
			} catch (HibernateException he1) {
				log.error(he1.getMessage(), he1);
			}
			throw he;
		}
		return result;
	}
	
	/**
	 * Loads the tasks of one category, or those with no category when id is null, with their
	 * parameters and category fetched in the same query. Each task's parameter list is then sorted
	 * in place by parameter_position, ascending.
	 */
	@SuppressWarnings("unchecked")
	public static List<ScheduledTasksTable> getTasksWithParameters(Session session, Long id) {
		
		Criteria criteria = session.createCriteria(ScheduledTasksTable.class);
		
		criteria.setFetchMode("scheduled_tasks_parameters", FetchMode.JOIN);
		criteria.setFetchMode("category", FetchMode.JOIN);
		// The parameter join yields one row per parameter, so a task with three parameters would
		// otherwise appear three times in the list.
		criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		// A null id needs its own branch, because an equality test against null would match no
		// rows.
		if (id == null) {
			criteria.add(Restrictions.isNull("category"));
		}
		else {
			criteria.add(Restrictions.eq("category.id", id));
		}
		
		List<ScheduledTasksTable> tasks = criteria.list();
		
		for (ScheduledTasksTable task : tasks) {
			Collections.sort(task.getScheduled_tasks_parameters(), new Comparator<ScheduledTasksParametersTable>() {
				public int compare(ScheduledTasksParametersTable o1, ScheduledTasksParametersTable o2) {
					int o1Position = o1.getParameter_position();
					int o2Position = o2.getParameter_position();
					// Compares explicitly instead of subtracting, so positions far apart cannot
					// overflow. For example, positions 2 and 5 give -1, and equal positions give
					// 0.
					return o1Position < o2Position ? -1 : (o1Position == o2Position ? 0 : 1);
				}
			});
		}
		
		return tasks;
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
				if (transaction != null) transaction.rollback();
			} catch (HibernateException he1) {
				log.error(he1.getMessage(), he1);
			}
			throw he;
		}
	}
	
	/**
	 * load does not check that the row exists, so an unknown id surfaces as a Hibernate exception
	 * from the delete or the commit rather than as null.
	 */
	public static void delete(Session session, Long id) {
		session.delete(session.load(ScheduledTaskCategory.class, id));
	}
	
	/** 
	 * Usuwa kategorie jesli nie ma taskow nalezacych do niej
	 */
	public static void deleteIfEmpty(Long id) {
		Transaction transaction = null;
		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();

			deleteIfEmpty(session, id);	
			
			transaction.commit();
		} catch (HibernateException he) {
			try {
				if (transaction != null) transaction.rollback();
			} catch (HibernateException he1) {
				log.error(he1.getMessage(), he1);
			}
			throw he;
		}
	}
	
	/** 
	 * Usuwa kategorie jesli nie ma taskow nalezacych do niej
	 */
	public static void deleteIfEmpty(Session session, Long id) {
		ScheduledTaskCategory category = (ScheduledTaskCategory) session.get(ScheduledTaskCategory.class, id);

		// A category is deleted only when it has no tasks and its name is not a defaultCategories
		// key; otherwise the call does nothing. For example, an empty category named System stays.
		if (category.getTasks().size() == 0) {
			for (String buildInCategory : defaultCategories.keySet()) {
				if (buildInCategory.equals(category.getName())) {
					return; // nie usuwaj domyslnych kategorii systemowych
				}
			}
			// The category is already in this session from the get above, so load returns that
			// same instance.
			session.delete(session.load(ScheduledTaskCategory.class, id));
		}
	}
}
