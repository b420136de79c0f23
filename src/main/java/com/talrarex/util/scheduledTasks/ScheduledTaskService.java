/*
 * Static entry points that keep the scheduled-task table and the in-memory scheduler in step,
 * always through the ScheduledTasksManager singleton. Adding or changing a task writes the row
 * first, then schedules or unschedules it. Running a task is delegated to the executor. Deleting
 * refuses a running task, removes the row and an emptied category in one transaction, and only
 * then drops the task from the scheduler.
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

public class ScheduledTaskService {

	private static final Logger log = Logger
			.getLogger(ScheduledTaskService.class);

	/**
	 * Dodaje nowe zadanie zaplanowane. Zapisuje zadanie w bazie i jeśli zadanie
	 * jest aktywne, planuje jego wykonanie.
	 * 
	 * @param task
	 *            - zadanie do dodania
	 */
	public static void addScheduledTask(ScheduledTasksTable task) {
		log.debug("Dodaje nowe zadanie zaplanowane. Name: " + task.getName());
		ScheduledTasksTableDAO.save(task);
		// The PeriodicTask is built from the same saved object, taking its id and its next run, or
		// its first run when next run is null.
		if (task.getIs_active()) {
			PeriodicTask periodicTask = new PeriodicTask(task);
			log.debug("Zadanie jest aktywne. Planuje zadanie - data następnego uruchomienia: "
					+ new Date(periodicTask.getTime()));
			ScheduledTasksManager.getInstance().getScheduler()
					.schedule(periodicTask);
		}
	}

	public static boolean executeScheduledTask(Long taskId) {
		// A null id is rejected before the executor is touched; the result is the executor's
		// boolean unchanged.
		if (taskId == null) {
			throw new NullPointerException(
					"Parametr taskId nie może byc pusty.");
		}
		log.debug("Wykonuje zadanie zaplanowane: Id=" + taskId);
		boolean success = ScheduledTasksManager.getInstance().getExecutor()
				.executeTask(taskId);
		log.debug("Wynik podjęcia próby uruchomienia zadania: success="
				+ success);
		return success;
	}

	/**
	 * Same null check; period and unit are forwarded to the executor as given.
	 */
	public static boolean executeScheduledTask(Long taskId, Long period,
			TimeUnit unit) {
		if (taskId == null) {
			throw new NullPointerException(
					"Parametr taskId nie może byc pusty.");
		}
		log.debug("Wykonuje zadanie zaplanowane: Id=" + taskId);
		boolean success = false;
		success = ScheduledTasksManager.getInstance().getExecutor()
				.executeTask(taskId, period, unit);
		log.debug("Wynik podjęcia próby uruchomienia zadania: success="
				+ success);
		return success;
	}

	/**
	 * Automatycznie sprawdza czy zadanie jest uruchomione. Usuwa je tylko jeśli
	 * nie jest w trakcie wykonywania.
	 * 
	 * @param taskId
	 *            - id zadania
	 * @throws IllegalStateException
	 *             - gdy zadanie jest uruchomione
	 */
	public static void deleteScheduledTask(Long taskId)
			throws IllegalStateException {
		if (taskId == null) {
			throw new NullPointerException(
					"Parametr taskId nie może byc pusty.");
		}
		log.debug("Usuwanie zadania zaplanowanego: id=" + taskId);
		if (ScheduledTasksManager.getInstance().getExecutor()
				.isTaskRunning(taskId)) {
			log.info("Zadanie jest aktualnie uruchomione. Nie można usuwać zadania w taki stanie. Id="
					+ taskId);
			// Refusal happens before any transaction opens, so nothing is deleted.
			throw new IllegalStateException(
					"Nie można usunąć zadania które jest uruchomione");
		}
		Transaction transaction = null;
		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();

			// pobierz kategorie aby potem sprawdzic czy pozostal w niej jakis
			// task
			ScheduledTasksTable removedTask = ScheduledTasksTableDAO.get(session, taskId);
			// The category is read before the delete, since the row is gone afterwards.
			ScheduledTaskCategory category = removedTask.getCategory();
			// usuń task
			ScheduledTasksTableDAO.delete(session, taskId);
			// Flushing sends the delete to the database so deleteIfEmpty no longer counts the
			// removed task in its category.
			session.flush();
			// sprawdz czy w kategorii pozostalo coś
			if (category != null)
				ScheduledTaskCategoryDAO.deleteIfEmpty(session, category.getId());

			transaction.commit();

		} catch (HibernateException he) {
			try {
				if (transaction != null)
					transaction.rollback();
			} catch (HibernateException he1) {
				log.error(he1.getMessage(), he1);
			}
			// przerzuć wyjątek dalej
			throw he;
		}
		// Reached only after a successful commit; a failed transaction throws first and leaves the
		// scheduler entry in place.
		ScheduledTasksManager.getInstance().getScheduler().delete(taskId);
	}

	/**
	 * An active task is scheduled again from a fresh PeriodicTask built from the updated row; an
	 * inactive one is removed from the scheduler by id.
	 */
	public static void changeScheduledTask(ScheduledTasksTable task) {
		ScheduledTasksTableDAO.update(task);
		if (task.getIs_active()) {
			ScheduledTasksManager.getInstance().getScheduler()
					.schedule(new PeriodicTask(task));
		} else {
			ScheduledTasksManager.getInstance().getScheduler()
					.delete(task.getId());
		}
	}
}
