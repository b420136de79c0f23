/*
 * A lazily created singleton that owns the task executor and scheduler. The constructor reads the
 * executor's properties and two Shark settings: the startup delay in minutes and the history
 * retention in days. init() starts a one-shot timer that schedules all active tasks after the
 * delay and then marks the manager initialized. It also starts a daily timer that purges old
 * execution history, then creates default categories and resets processing flags right away.
 * shutdown() cancels the timers and shuts down and drops the scheduler and executor.
 */
package com.talrarex.util.scheduledTasks;

import com.talrarex.database.scheduledTasks.dao.ScheduledTaskCategoryDAO;
import com.talrarex.database.scheduledTasks.dao.ScheduledTaskHistoryDAO;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

/**
 * Główna klasa obsługująca wykonywanie zadań zaplanowanych.
 */
public class ScheduledTasksManager {
	private static Logger log = Logger.getLogger(ScheduledTasksManager.class);

	public static final String LOGGER_NAME = "ScheduledTask";

	/**
	 * Minutes; overwritten from configuration by every construction.
	 */
	public static int SYSTEM_INIT_DELAY = 5;

	/**
	 * Days of execution history kept; for example, 30 makes the daily purge remove entries older
	 * than 30 days.
	 */
	private static int HISTORY_VALIDITY = 30;

	private static ScheduledTasksManager instance;

	private ScheduledTasksScheduler scheduler;

	private TaskExecutorService executor;

	private Timer systemStartupTimer;

	private TimerTask systemStartupTimerTask;

	private Timer dailyCleanupTimer;

	/**
	 * Becomes true only when the startup timer task has run, not when init() returns.
	 */
	private boolean initialized = false;

	public static ScheduledTasksManager getInstance() {
		// The same instance stays in place after shutdown(), with a null scheduler and executor.
		if (instance == null)
			instance = new ScheduledTasksManager();
		return instance;
	}

	private ScheduledTasksManager() {
		TaskExecutorService.readProperties();
		executor = new TaskExecutorService();
		scheduler = new ScheduledTasksScheduler(executor);

		// READ CONFIG PROPERTIES
		try {
			// A missing key yields "5"; a non-numeric value is logged and the previous value is
			// kept (5 on first construction).
			SYSTEM_INIT_DELAY = Integer.parseInt(Shark.getInstance()
					.getProperties()
					.getProperty("ScheduledTasks.SYSTEM_INIT_DELAY", "5"));
		} catch (NumberFormatException e) {
			log.error("Wartość klucza \"ScheduledTasks.SYSTEM_INIT_DELAY\" w pliku konfiguracyjnym sharka ma nieprawidłową wartość!",
					e);
		}

		try {
			HISTORY_VALIDITY = Integer.parseInt(Shark.getInstance()
					.getProperties()
					.getProperty("ScheduledTasks.HISTORY_VALIDITY", "30"));
		} catch (NumberFormatException e) {
			log.error("Wartość klucza \"ScheduledTasks.HISTORY_VALIDITY\" w pliku konfiguracyjnym sharka ma nieprawidłową wartość!",
					e);
		}
	}

	/**
	 * Funkcja usuwa historię wykonywania starszą niż HISTORY_VALIDITY dni.
	 */
	private void dailyCleanup() {
		log.debug("Usuwam stare wpisy w tabeli historii wykonywania...");
		Calendar c = Calendar.getInstance();
		// For example, with 30 days, a purge run at noon removes history older than noon 30 days
		// earlier.
		c.add(Calendar.DAY_OF_MONTH, -1 * HISTORY_VALIDITY);
		int deleted = ScheduledTaskHistoryDAO.removeOldEntries(c.getTime());
		log.debug("Usunięto " + deleted
				+ " historii wykonywania zadań...");
	}

	public void init() {
		if (!initialized) {
			log.debug("Initialization of ScheduledTasksManager...");
			try {
				// po SYSTEM_INIT_DELAY minutach uruchomienie planowania
				// oczekujących zadań
				systemStartupTimer = new Timer("ScheduledTasks_Startup");
				systemStartupTimerTask = new TimerTask() {
					public void run() {
						scheduler.scheduleAllActiveTasks();
						// Cancelling from inside its own task ends the one-shot timer's thread
						// once scheduling is done.
						systemStartupTimer.cancel();
						initialized = true;
						log.debug("Initialization of ScheduledTasksManager done");
					}
				};
				// 5 minutes becomes 300000 ms.
				systemStartupTimer.schedule(systemStartupTimerTask, TimeUnit.MINUTES.toMillis(SYSTEM_INIT_DELAY));

				// usuń stare wpisy historii wykonywania zadań
				TimerTask dailyCleanupTask = new TimerTask() {
					public void run() {
						dailyCleanup();
					};
				};
				dailyCleanupTimer = new Timer();
				// The purge first runs after the same startup delay, then every 24 hours at a
				// fixed rate.
				dailyCleanupTimer.scheduleAtFixedRate(dailyCleanupTask,
						TimeUnit.MINUTES.toMillis(SYSTEM_INIT_DELAY),
						TimeUnit.DAYS.toMillis(1));

				// These run immediately, not after the delay; both catch and log their own
				// failures, so they never abort init.
				initCategories();
				resetProcessingTasks();
			} catch (Exception e) {
				// Any other failure tears down the timers, scheduler and executor, leaving the
				// getters returning null.
				log.error("Error during  ScheduledTasksManager initialization", e);
				shutdown();
				initialized = false;
			}
		} else {
			log.warn("ScheduledTaskManager is already initialized or initialization is in progress!!!");
		}
	}

	private void initCategories() {
		try {
			ScheduledTaskCategoryDAO.createDefaultCategories();
		} catch (Exception e) {
			log.error("Błąd podczas tworzenia domyślnych kategorii zadań zaplanowanych",
					e);
		}
	}

	/**
	 * Zeruje flagę is_processing we wszystkich zadaniach.
	 */
	private void resetProcessingTasks() {
		try {
			ScheduledTasksTableDAO.resetProcessing();
		} catch (Exception e) {
			log.error("Błąd podczas resetowania statusu \"is_processing\"", e);
		}
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void shutdown() {
		log.debug("Wyłączam mechanizm zadań zaplanowanych...");
		// Every part is null-checked, so shutdown works after a partial init or when called twice.
		if (systemStartupTimer != null) {
			systemStartupTimer.cancel();
		}
		if (systemStartupTimerTask != null) {
			systemStartupTimerTask.cancel();
		}

		if (dailyCleanupTimer != null) {
			dailyCleanupTimer.cancel();
		}
		if (scheduler != null) {
			scheduler.shutdown();
			// Nulling them ensures each is shut down only once.
			scheduler = null;
		}
		if (executor != null) {
			executor.shutdown();
			executor = null;
		}
		initialized = false;
	}

	public ScheduledTasksScheduler getScheduler() {
		return scheduler;
	}

	public TaskExecutorService getExecutor() {
		return executor;
	}
}
