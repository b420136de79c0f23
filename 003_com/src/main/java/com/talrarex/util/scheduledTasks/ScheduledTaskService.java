/*
 * Static entry points that keep a scheduled task's database row and its entry in the in-memory
 * scheduler in step. Adding or changing a task first writes the row through
 * ScheduledTasksTableDAO. If the task is active, it then builds a periodic wrapper with
 * PeriodicTaskResolver and hands it to the scheduler of the ScheduledTasksManager singleton.
 * On-demand runs go to the manager's executor. Deletion removes the row, and the category if it is
 * left empty, in one Hibernate transaction, and only afterwards drops the task from the scheduler.
 */
package com.talrarex.util.scheduledTasks;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.scheduledTasks.ScheduledTaskCategory;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTaskCategoryDAO;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Serwis dostarczający interfejs do zarządzania zadaniami zaplanowanymi
 */
public class ScheduledTaskService {
	private static final Logger log = Logger.getLogger(ScheduledTaskService.class);

	/**
	 * The row is saved before anything is scheduled, so if the save throws, nothing reaches the
	 * scheduler.
	 */
	public static void addScheduledTask(ScheduledTasksTable task) {
		log.debug("Dodaje nowe zadanie zaplanowane. Name: " + task.getName());
		ScheduledTasksTableDAO.save(task);
		if (task.getIs_active()) {
			AbstractPeriodicTask<? extends AbstractTask> periodicTask = PeriodicTaskResolver.getInstance(task);
			log.debug("Zadanie jest aktywne. Planuje zadanie - data następnego uruchomienia: " + new Date(periodicTask.getTime()));
			ScheduledTasksManager.getInstance().getScheduler().schedule(periodicTask);
		}
	}
	
	public static boolean executeScheduledTask(Long taskId) {
		if (taskId == null) {
			throw new NullPointerException("Parametr taskId nie może byc pusty.");
		}
		log.debug("Wykonuje zadanie zaplanowane: Id=" + taskId);
		boolean success = ScheduledTasksManager.getInstance().getExecutor().executeTask(taskId);
		log.debug("Wynik podjęcia próby uruchomienia zadania: success=" + success);
		return success;
	}
	
	public static boolean executeScheduledTask(Long taskId, Long period, TimeUnit unit) {
		if (taskId == null) {
			throw new NullPointerException("Parametr taskId nie może byc pusty.");
		}
		log.debug("Wykonuje zadanie zaplanowane: Id=" + taskId);
		boolean success = false;
		success = ScheduledTasksManager.getInstance().getExecutor().executeTask(taskId, period, unit);
		log.debug("Wynik podjęcia próby uruchomienia zadania: success=" + success);
		return success;
	}

	public static void deleteScheduledTask(Long taskId) throws IllegalStateException {
		if (taskId == null) {
			throw new NullPointerException("Parametr taskId nie może byc pusty.");
		}
		log.debug("Usuwanie zadania zaplanowanego: id=" + taskId);

		// A running task makes this throw IllegalStateException before any database change is
		// made.
		if (ScheduledTasksManager.getInstance().getExecutor().isTaskRunning(taskId)) {
			log.info("Zadanie jest aktualnie uruchomione. Nie można usuwać zadania w taki stanie. Id=" + taskId);
			throw new IllegalStateException("Nie można usunąć zadania które jest uruchomione");
		}
		
		Transaction transaction = null;
		
		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			
			ScheduledTasksTable removedTask = ScheduledTasksTableDAO.get(session, taskId);			
			// The category is taken from the row before the delete, because it is still needed
			// once the row is gone.
			ScheduledTaskCategory category = removedTask.getCategory();
			
			ScheduledTasksTableDAO.delete(session, taskId);
			
			// The flush sends the delete to the database first, so deleteIfEmpty, running in the
			// same session, checks the category without this task in it.
			session.flush();
			
			if (category != null) {
				ScheduledTaskCategoryDAO.deleteIfEmpty(session, category.getId());
			}
			
			transaction.commit();
		} catch (HibernateException he) {
			// A failed rollback is only logged, so the caller still receives the original
			// HibernateException.
			try {
				if (transaction != null) {
					transaction.rollback();
				}
			} catch (HibernateException he1) {
				log.error(he1.getMessage(), he1);
			}
			throw he;
		}		
		
		// The scheduler entry is dropped only after a successful commit; a Hibernate failure
		// rethrows before this line, leaving the schedule untouched.
		ScheduledTasksManager.getInstance().getScheduler().delete(taskId);
	}
	
	/**
	 * After the update, an active task is scheduled again from the new row, while an inactive one
	 * is removed from the scheduler by its id.
	 */
	public static void changeScheduledTask(ScheduledTasksTable task) {
		ScheduledTasksTableDAO.update(task);
		if (task.getIs_active()) {
			AbstractPeriodicTask<? extends AbstractTask> periodicTask = PeriodicTaskResolver.getInstance(task);
			ScheduledTasksManager.getInstance().getScheduler().schedule(periodicTask);
		} else {
			ScheduledTasksManager.getInstance().getScheduler().delete(task.getId());
		}
	}
	
}
