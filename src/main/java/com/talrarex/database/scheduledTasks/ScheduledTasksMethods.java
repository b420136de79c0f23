/*
 * Each static method runs one Hibernate unit of work on a session from HibernateUtil: it begins a
 * transaction, performs a save, update, merge, delete or query on ScheduledTasksTable or
 * ScheduledTasksParametersTable objects, commits, and returns the result. Every method shares the
 * same failure path. On a HibernateException it rolls back when a transaction was begun and the
 * session is still open, logs any failure of that rollback, and rethrows the original exception. A
 * parameter is attached through its task's list, so the task must exist before
 * addScheduledTaskParameter is called with its id.
 */
package com.talrarex.database.scheduledTasks;

import com.talrarex.database.hibernate.HibernateUtil;

import java.util.Date;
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

public class ScheduledTasksMethods {

    /**
     * Shared by every method for the debug line written on entry and for errors raised while
     * rolling back.
     */
    public static Logger log = Logger.getLogger(ScheduledTasksMethods.class);

    /**
     * Dodawanie nowego wiersza do tabeli scheduled_tasks
     * @param name
     * @param description
     * @param is_active
     * @param class_name - klasa na jakiej ma zostać wywołnana metoda
     * @param method_name - metoda która ma zostać wywołana
     * @param first_run
     * @param next_run
     * @param last_run
     * @param period_miliseconds - okres w którym ma być wywoływana metoda
     * @return id dodanego wiersza
     * @throws HibernateException
     */
    public static long addScheduledTask(String name, String description, Boolean is_active, String class_name, String method_name,
    				 Date first_run, Date next_run, Date last_run, Long period_miliseconds) throws HibernateException {
    	log.debug("************************* addScheduledTask ********************");
        Session session = null;
        Transaction transaction = null;
        // Assigned only after a successful commit; every failing path rethrows, so the return
        // below never sees it unset.
        long lId;
        try {
            session = HibernateUtil.getSession();
            // The entity is built before the transaction begins; this constructor sets
            // is_processing to false and leaves saveHistory and category null.
            ScheduledTasksTable scheduledTasksTable = new ScheduledTasksTable(name, description, is_active, class_name,
					method_name,  first_run,  next_run,  last_run, period_miliseconds);

            transaction = session.beginTransaction();
            session.save(scheduledTasksTable);
            transaction.commit();

            // save assigns the generated key to the entity, so after commit getId returns the new
            // row's id.
            lId = scheduledTasksTable.getId();

        } catch (HibernateException he) {
            // The transaction check comes first, so when getSession or beginTransaction threw,
            // transaction is still null and session.isOpen() is never reached.
            try {
                if (transaction != null && session.isOpen()) {
                    transaction.rollback();
                }
            } catch (HibernateException he1) {
                // The message comes from the original exception, while the attached stack trace is
                // the rollback failure's; the original is then rethrown so the caller sees the
                // first error.
                log.error(he.getMessage(), he1);
            }
            throw he;
        }
        return lId;
    }
    
    /**
     * Dodawanie nowego wiersza do tabeli scheduled_tasks_parameters
     * @param scheduled_task_id
     * @param prameter_type
     * @param parameter_value
     * @param parameter_position
     * @return
     * @throws HibernateException
     */
    public static long addScheduledTaskParameter(Long scheduled_task_id, Class<?> prameter_type, String parameter_value,
    				Integer parameter_position) throws HibernateException {
    	log.debug("************************* addScheduledTaskParameter ********************");
        Session session = null;
        Transaction transaction = null;
        long lId;
        try {
            session = HibernateUtil.getSession();
            transaction = session.beginTransaction();

            // load returns a proxy without reading the row. If no task has this id, Hibernate
            // throws ObjectNotFoundException when the proxy is first used two lines below, which
            // takes the rollback path.
            ScheduledTasksTable scheduledTasksTable = (ScheduledTasksTable)session.load(ScheduledTasksTable.class, scheduled_task_id);

            // The type is stored as the class's fully qualified name, for example java.lang.Long
            // for Long.class. prameter_type must be non-null because getName is called on it.
            ScheduledTasksParametersTable scheduledTasksParametersTable = new ScheduledTasksParametersTable(scheduledTasksTable,
            			prameter_type.getName(), parameter_value, parameter_position);

            // The parameter is never passed to session.save here. It is added to the task's list
            // and the task is updated, so it reaches the database through the task's mapping of
            // that list.
            scheduledTasksTable.getScheduled_tasks_parameters().add(scheduledTasksParametersTable);
            session.update(scheduledTasksTable);
            transaction.commit();
            // Read after commit, once the flush at commit has written the parameter row and
            // assigned its key.
            lId = scheduledTasksParametersTable.getId();
        } catch (HibernateException he) {
            try {
                if (transaction != null && session.isOpen()) {
                    transaction.rollback();
                }
            } catch (HibernateException he1) {
                log.error(he.getMessage(), he1);
            }
            throw he;
        }
        return lId;
   }
    
    /**
     * Zmiana danych w tabeli scheduled_tasks.
     * @param scheduledTasksTable
     * @throws HibernateException
     */
    public static void changeScheduledTask(ScheduledTasksTable scheduledTasksTable) throws HibernateException {
    	log.debug("************************* changeScheduledTask ********************");
        Session session = null;
        Transaction transaction = null;
        try {
            session = HibernateUtil.getSession();

            transaction = session.beginTransaction();

            // merge copies the given object's state onto the instance managed by this session, so
            // the caller's object may be detached or a fresh copy with an existing id.
            session.merge(scheduledTasksTable);
            transaction.commit();
        } catch (HibernateException he) {
            try {
                if (transaction != null && session.isOpen()) {
                    transaction.rollback();
                }
            } catch (HibernateException he1) {
                log.error(he.getMessage(), he1);
            }
            throw he;
        }
    }
    
    /**
     * Zmiana danych w tabeli scheduled_tasks_parameters
     * @param scheduledTasksParametersTable
     * @throws HibernateException
     */
    public static void changeScheduledTaskParameter(ScheduledTasksParametersTable scheduledTasksParametersTable) throws HibernateException {
    	log.debug("************************* changeScheduledTaskParameter ********************");
        Session session = null;
        Transaction transaction = null;
        try {
            session = HibernateUtil.getSession();

            transaction = session.beginTransaction();
            // Unlike changeScheduledTask, this reattaches the given instance itself with update.
            // Hibernate throws NonUniqueObjectException if the session already holds another
            // instance with the same id.
            session.update(scheduledTasksParametersTable);
            transaction.commit();
        } catch (HibernateException he) {
            try {
                if (transaction != null && session.isOpen()) {
                    transaction.rollback();
                }
            } catch (HibernateException he1) {
                log.error(he.getMessage(), he1);
            }
            throw he;
        }
    }
    
    /**
     * Zwraca listę wszystkich danych z tabeli scheduled_tasks
     * @return
     * @throws HibernateException
     */
    public static List<ScheduledTasksTable> getAllScheduledTasks() throws HibernateException {
    	log.debug("************************* getAllScheduledTasks ********************");
    	Session session = null;
        Transaction transaction = null;
        try {
            session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            
            // Selects every task row; this query does not join the parameters.
            @SuppressWarnings("unchecked")
			List<ScheduledTasksTable> result = session.createQuery("from ScheduledTasksTable").list();
			
			session.flush();
			transaction.commit();
            return result;
        } catch (HibernateException he) {
            try {
                if (transaction != null && session.isOpen()) {
                    transaction.rollback();
                }
            } catch (HibernateException he1) {
                log.error(he.getMessage(), he1);
            }
            throw he;
        }
    }
    
    /**
     * Zwraca wiersz z tabeli scheduled_tasks odpowiadający przesyłanemu id
     * @param lId
     * @return
     * @throws HibernateException
     */
    public static ScheduledTasksTable getScheduledTasksById(Long lId) throws HibernateException {
    	log.debug("************************* getScheduledTasksById ********************");
    	Session session = null;
        Transaction transaction = null;
        try {
            session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            
            // get returns null when no row has the id, so callers must check for null.
            ScheduledTasksTable scheduledTasksTable = (ScheduledTasksTable)session.get(ScheduledTasksTable.class, lId);
			
			transaction.commit();
            return scheduledTasksTable;
        } catch (HibernateException he) {
            try {
                if (transaction != null && session.isOpen()) {
                    transaction.rollback();
                }
            } catch (HibernateException he1) {
                log.error(he.getMessage(), he1);
            }
            throw he;
        }
    }
    
    public static ScheduledTasksTable getScheduledTaskWithParametersById(Long lId) throws HibernateException {
    	log.debug("************************* getScheduledTaskWithParametersById ********************");
    	Session session = null;
        Transaction transaction = null;
        try {
            session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            
            // The left outer join keeps a task that has no parameters and fills its parameter list
            // in the same select.
            String hqlQuery = "from ScheduledTasksTable as task left outer join fetch task.scheduled_tasks_parameters where task.id = :task_id";
            
			Query query = session.createQuery(hqlQuery);
			query.setParameter("task_id", lId);
			
			// The join repeats the task once per parameter row, each as the same instance, which
			// uniqueResult accepts. For example, a task with three parameters yields three rows
			// but one object. It returns null when no task has the id.
			ScheduledTasksTable scheduledTasksTable = (ScheduledTasksTable)query.uniqueResult();
			transaction.commit();
            return scheduledTasksTable;
        } catch (HibernateException he) {
            try {
                if (transaction != null && session.isOpen()) {
                    transaction.rollback();
                }
            } catch (HibernateException he1) {
                log.error(he.getMessage(), he1);
            }
            throw he;
        }
    }
    
    public static List<ScheduledTasksTable> getAllScheduledTaskWithParameters() throws HibernateException {
    	log.debug("************************* getAllScheduledTaskWithParameters ********************");
    	Session session = null;
        Transaction transaction = null;
        try {
            session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            
            // The fetch join returns one row per parameter row. The transformer keeps each task
            // once in the list, including a task with no parameters.
            String hqlQuery = "from ScheduledTasksTable as task left outer join fetch task.scheduled_tasks_parameters";
            
			Query query = session.createQuery(hqlQuery);
			query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
			
			@SuppressWarnings("unchecked")
			List<ScheduledTasksTable> scheduledTasks = query.list();
			
			transaction.commit();
            return scheduledTasks;
        } catch (HibernateException he) {
            try {
                if (transaction != null && session.isOpen()) {
                    transaction.rollback();
                }
            } catch (HibernateException he1) {
                log.error(he.getMessage(), he1);
            }
            throw he;
        }
    }
    
    /**
     * Zwraca wszystkie wiersze zawartę w liście.
     * @param prototype_example - sprawdza które pola mają zostać ustawione i dla nich zostanie sporządzone zapytanie do bazy
     * 	należy przysłać obiekt klasy ScheduledTasksTable
     * @return
     * @throws HibernateException
     */
    public static List<ScheduledTasksTable> getScheduledTaskByExample(ScheduledTasksTable prototype_example) throws HibernateException {
    	log.debug("************************* getScheduledTaskByExample ********************");
    	Session session = null;
        Transaction transaction = null;
        try {
            session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            
			// Example.create turns each non-null simple property of the prototype into an equality
			// restriction and ignores the id and associations. A prototype built with the
			// no-argument constructor has is_active and is_processing set to false, so it matches
			// only inactive, non-processing tasks unless those fields are set to null.
			Criteria criteria = session.createCriteria(ScheduledTasksTable.class)
		    		.add(Example.create(prototype_example));

			@SuppressWarnings("unchecked")
			List<ScheduledTasksTable> result = criteria.list();
			transaction.commit();
            return result;
        } catch (HibernateException he) {
            try {
                if (transaction != null && session.isOpen()) {
                    transaction.rollback();
                }
            } catch (HibernateException he1) {
                log.error(he.getMessage(), he1);
            }
            throw he;
        }
    }
    
    /**
     * Zwraca wszystkie wiersze wraz z parametrami jeżeli istnieją
     * @param category
     * @return
     * @throws HibernateException
     */
    public static List<ScheduledTasksTable> getScheduledTaskWithParametersBy(ScheduledTaskCategory category) throws HibernateException {
    	log.debug("************************* getScheduledTaskByExample ********************");
    	Session session = null;
        Transaction transaction = null;
        try {
            session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            
            // FetchMode.JOIN loads the parameters in the same select. DISTINCT_ROOT_ENTITY
            // collapses the repeated task rows the join produces into one entry per task.
            Criteria criteria = session.createCriteria(ScheduledTasksTable.class)
		    		.setFetchMode("scheduled_tasks_parameters", FetchMode.JOIN)
		    		.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

            // A null category selects only tasks without a category. Otherwise the sub-criteria
            // inner-joins the category and matches its non-null properties by example, so
            // uncategorized tasks are excluded.
            if(category == null) {
            	criteria = criteria.add(Restrictions.isNull("category"));
            } else {
            	criteria = criteria.createCriteria("category")
            			.add(Example.create(category));
            }
            
			@SuppressWarnings("unchecked")
			List<ScheduledTasksTable> result = criteria.list();
			transaction.commit();
            return result;
        } catch (HibernateException he) {
            try {
                if (transaction != null && session.isOpen()) {
                    transaction.rollback();
                }
            } catch (HibernateException he1) {
                log.error(he.getMessage(), he1);
            }
            throw he;
        }
    }
    
    /**
     * Zwraca wiersz z tabeli scheduled_tasks_parameters odpowiadający przesyłanemu id
     * @param lId
     * @return
     * @throws HibernateException
     */
    public static ScheduledTasksParametersTable getScheduledTasksParametersById(Long lId) throws HibernateException {
    	log.debug("************************* getScheduledTasksParametersById ********************");
    	Session session = null;
        Transaction transaction = null;
        try {
            session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            
            // Returns null when no parameter row has the id.
            ScheduledTasksParametersTable scheduledTasksParametersTable = (ScheduledTasksParametersTable) session.get(ScheduledTasksParametersTable.class, lId);

			transaction.commit();
            return scheduledTasksParametersTable;
        } catch (HibernateException he) {
            try {
                if (transaction != null && session.isOpen()) {
                    transaction.rollback();
                }
            } catch (HibernateException he1) {
                log.error(he.getMessage(), he1);
            }
            throw he;
        }
    }
    
    /**
     * Usuwa wiersz z tabeli scheduled_tasks odpowiadający przesyłanemu id
     * @param lId
     * @throws HibernateException
     */
    public static void deleteScheduledTasksById(Long lId) throws HibernateException {
    	log.debug("************************* deleteScheduledTasksById ********************");
    	Session session = null;
        Transaction transaction = null;
        try {
            session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            
            // get is used so that an unknown id yields null; the delete is then skipped and the
            // transaction commits with no change.
            ScheduledTasksTable scheduledTasksTable = (ScheduledTasksTable)session.get(ScheduledTasksTable.class, lId);

            if(scheduledTasksTable!=null){
				session.delete(scheduledTasksTable);
            }
			transaction.commit();
        } catch (HibernateException he) {
            try {
                if (transaction != null && session.isOpen()) {
                    transaction.rollback();
                }
            } catch (HibernateException he1) {
                log.error(he.getMessage(), he1);
            }
            throw he;
        }
    } 
}
