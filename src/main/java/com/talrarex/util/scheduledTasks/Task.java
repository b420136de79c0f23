package com.talrarex.util.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTaskHistory;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTaskHistoryDAO;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.util.scheduledTasks.logging.TaskMDCBasedAppender;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTask;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.MDC;

/**
 * Klasa definiująca zadanie zaplanowane. Poza konstruktorem i metodą
 * {@link #getId()} jedyna wykonywana logika służy zapisywaniu informacji o
 * wykonaniu zadania do bazy danych.
 *
 */
public class Task extends AbstractTask {

    private final Long id;

    private ScheduledTasksTable persistentTask;
    private ScheduledTaskHistory history;

    public Task(Long id) {
        this.id = id;
    }

    /**
     * Na starcie wykonywania zadania pobiera informacje o zadaniu z bazy
     * danych. Jeżeli jednak dziedzicząca klasa ma pobrać jeszcze dodatkowe
     * informacje trzeba nadpisać tą metodę wywołując {@code super} na początku.
     */
    @Override
    protected void beforeExecute() {
        // This overwrites is_processing and last_run at every start, whether or not history is
        // kept.
        persistentTask = ScheduledTasksTableDAO.getWithParameters(id);
        history = new ScheduledTaskHistory();
        Date now = new Date();
        persistentTask.setIs_processing(true);
        persistentTask.setLast_run(now);
        ScheduledTasksTableDAO.updateStatus(persistentTask);
        // The history row and the MDC keys exist only when saveHistory is true. afterExecute
        // checks the same flag before touching them.
        if (persistentTask.getSaveHistory() != null && persistentTask.getSaveHistory()) {
            history.setTask(persistentTask);
            history.setStartDate(now);
            ScheduledTaskHistoryDAO.save(history);

            MDC.put("taskStart", history.getStartDate());
            MDC.put("historyId", history.getId());
            MDC.put("taskId", persistentTask.getId());
        }
    }

    /**
     * Na koniec wykonywania zadanie aktualizuje flage is_processing w bazie
     * danych i, jeżeli włączone jest zapisywanie historii, zapisuje wynik
     * wykonania. Jeżeli jednak dziedzicząca klasa miałaby również updateować jakieś
     * inne informacje o zadaniu należy to zrobić przed wywołaniem w niej
     * {@code super}.
     *
     * @param result
     * @param error
     */
    @Override
    protected void afterExecute(Object result, Throwable error) {
        Date now = new Date();
        boolean saveHistory = false;
        try {
            saveHistory = persistentTask.getSaveHistory() != null && persistentTask.getSaveHistory();
            // is_processing is cleared first, so it is reset even when saving history fails later.
            persistentTask.setIs_processing(false);

            ScheduledTasksTableDAO.updateStatus(persistentTask);

            if (saveHistory) {
                history.setFinishDate(now);
                if (error == null) {
                    history.setSuccess(true);
                    history.setResult(result == null ? null : result.toString());
                } else {
                    history.setSuccess(false);
                    // When the error has a cause, the cause's stack trace is stored instead of the
                    // wrapper's. Only one level is unwrapped.
                    String stackTrace = ScheduledTasksUtils.getStackTrace(error.getCause() == null ? error : error.getCause());
                    history.setResult(stackTrace);
                }
                ScheduledTaskHistoryDAO.save(history);
            }
        } finally {
            try {
                if (saveHistory) {
                    MDC.remove("taskStart");
                    MDC.remove("historyId");
                    MDC.remove("taskId");
                    TaskMDCBasedAppender appender = TaskMDCBasedAppender.getInstance();
                    if (appender != null) {
                        // The appender is closed per task id once the task has finished.
                        appender.close(id);
                    }
                }
            } finally {
                // These are reset even on failure. getClassName, getMethodName, getTaskArguments and
                // getName are valid only between beforeExecute and afterExecute.
                persistentTask = null;
                history = null;
            }
        }
    }

    /**
     * A component's task (a class marked @ScheduledTask) runs through {@link ScheduledTask#execute(Map)}, each
     * stored value ({"id","value"}) bound to the parameter of that id; any other task as {@link AbstractTask} runs it.
     */
    @Override
    protected Object innerExecute() throws Exception {
        ScheduledTask component = ScheduledTasksUtils.getComponent(getClassName());
        if (component == null) {
            return super.innerExecute();
        }
        Map<String, Object> values = new HashMap<String, Object>();
        for (ScheduledTasksParametersTable parameter : persistentTask.getScheduled_tasks_parameters()) {
            values.put(ScheduledTasksUtils.getComponentParameterId(parameter), ScheduledTasksUtils.getComponentValue(parameter));
        }
        mainLock.lock();
        try {
            started.signalAll();
        } finally {
            mainLock.unlock();
        }
        return component.execute(values);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getClassName() {
        return persistentTask.getClass_name();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getMethodName() {
        return persistentTask.getMethod_name();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected TaskMethodArgs getTaskArguments() {
        return ScheduledTasksUtils.getMethodArgs(persistentTask.getScheduled_tasks_parameters());
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return persistentTask.getName();
    }
}
