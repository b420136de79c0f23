/*
 * Deprecated static wrappers that forward to the executor or scheduler of the
 * ScheduledTasksManager singleton, addressing tasks by numeric id.
 */
package com.talrarex.util.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.talrarex.util.scheduledTasks.exception.TaskNotExecutingException;

import org.apache.log4j.Logger;

@Deprecated
public class ScheduledTasks {

    public static Logger log = Logger.getLogger(ScheduledTasks.class);

    @Deprecated
    public static final void executeScheduledTaskMethod(long lScheduledTaskId, boolean bRunOnce) throws Exception {
        log.debug("************* Wykonanie zadania zaplanowanego: " + String.valueOf(lScheduledTaskId) + " *************");
        // executeTask's boolean result is not returned, so callers learn of problems only through
        // exceptions.
        ScheduledTasksManager.getInstance().getExecutor().executeTask(lScheduledTaskId);
    }

    @Deprecated
    public static final void executeScheduledTaskMethod(long lScheduledTaskId) throws Exception {
		// Delegates to the two-argument form with false.
		executeScheduledTaskMethod(lScheduledTaskId, false);
    }

    @Deprecated
    public static final void createScheduledTaskTimer(long lScheduledTaskId, boolean bSystemStartup) {
        log.debug("************* Tworzenie timera zadania zaplanowanego: " + String.valueOf(lScheduledTaskId) + " *************");
        // A missing row only logs a warning, and nothing is scheduled.
        ScheduledTasksTable task = ScheduledTasksTableDAO.get(lScheduledTaskId);
        if (task == null) {
			log.warn("Zadanie o podanym identyfikatorze nie istenieje w bazie danych!");
			return;
		}

        // PeriodicTask takes the row's next run time, or its first run time when next run is null.
        ScheduledTasksManager.getInstance().getScheduler().schedule(new PeriodicTask(task));
    }

    @Deprecated
    public static final void createScheduledTaskTimer(long lScheduledTaskId) {
		createScheduledTaskTimer(lScheduledTaskId, false);
    }

    @Deprecated
    public static final void cancelScheduledTask(long lScheduledTaskId) {
        log.debug("************* Anulowanie zadania zaplanowanego: " + String.valueOf(lScheduledTaskId) + " *************");
        try {
            // TaskNotExecutingException is treated as the task not running and is logged only at
            // debug level.
            ScheduledTasksManager.getInstance().getExecutor().cancelTask(lScheduledTaskId);
        } catch (TaskNotExecutingException e) {
            log.debug("Nie można anulować zadania które nie jest wykonywane");
        }
    }
	
}
