package com.talrarex.util.scheduledTasks;

import com.talrarex.util.scheduledTasks.exception.TaskNotExecutingException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

public class TaskExecutorService extends ThreadPoolExecutor {

    private static Logger log = Logger.getLogger(TaskExecutorService.class);
    /**
     * The constructor reads these statics, so readProperties must run before an instance is built.
     * Later changes do not affect existing pools.
     */
    private static int CORE_POOL_SIZE = 0;
    private static int KEEP_ALIVE_TIME = 30;
    private static int TERMINATION_AWAIT_TIME = 1;
    public static final int CANCEL_AWAIT_TIME = 10;

    /**
     * Keyed by task id. executeTask adds an entry before submitting, and TaskWorker removes it
     * after start() ends. This keeps at most one run per id.
     */
    private final Map<Object, AbstractTask> runningTasks = new HashMap<Object, AbstractTask>();

    public TaskExecutorService() {
        //SynchronousQueue razem z maximumPoolSize=Integer.MAX_VALUE
        //powoduje wykonywanie zawsze natychmiastowe.
        super(CORE_POOL_SIZE,
                Integer.MAX_VALUE,
                KEEP_ALIVE_TIME,
                TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>());
    }

    private class TaskWorker implements Runnable {

        private final AbstractTask task;

        public TaskWorker(AbstractTask task) {
            this.task = task;
        }

        @Override
        public void run() {

            try {
                task.start();
            } finally {
                synchronized (runningTasks) {
                    runningTasks.remove(task.getId());
                }
            }
        }

        public AbstractTask getTask() {
            return task;
        }
    }

    @Override
    public void shutdown() {
        // shutdownNow interrupts running tasks. The wait is bounded by TERMINATION_AWAIT_TIME
        // minutes, and an interrupt during the wait is only logged.
        this.shutdownNow();
        try {
            this.awaitTermination(TERMINATION_AWAIT_TIME, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            log.error("Error during waiting for termination!!!");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void finalize() {
        shutdown();
    }

    /**
     * Wczytuje ustawienia puli wątków z konfiguracji sharka.
     */
    public static void readProperties() {
        try {
            // An unparsable value logs an error and keeps the previous value. A missing key gives
            // the default shown.
            CORE_POOL_SIZE = Integer.parseInt(Shark.getInstance().getProperties().getProperty("ScheduledTasks.CORE_POOL_SIZE", "0"));
        } catch (NumberFormatException e) {
            log.error("Wartość klucza \"ScheduledTasks.CORE_POOL_SIZE\" w pliku konfiguracyjnym sharka ma nieprawidłową wartość!", e);
        }
        try {
            KEEP_ALIVE_TIME = Integer.parseInt(Shark.getInstance().getProperties().getProperty("ScheduledTasks.KEEP_ALIVE_TIME", "30"));
        } catch (NumberFormatException e) {
            log.error("Wartość klucza \"ScheduledTasks.KEEP_ALIVE_TIME\" w pliku konfiguracyjnym sharka ma nieprawidłową wartość!", e);
        }
        try {
            TERMINATION_AWAIT_TIME = Integer.parseInt(Shark.getInstance().getProperties().getProperty("ScheduledTasks.TERMINATION_AWAIT_TIME", "1"));
        } catch (NumberFormatException e) {
            log.error("Wartość klucza \"ScheduledTasks.TERMINATION_AWAIT_TIME\" w pliku konfiguracyjnym sharka ma nieprawidłową wartość!", e);
        }
    }

    /**
     * Metoda przekazująca zadanie do wykonania w puli wątków, o ile zadanie o
     * tym samym id nie jest już aktualnie wykonywane.
     *
     * @param task
     * @return {@code true} gdy zadanie zostało przekazane do wykonania
     */
    public boolean executeTask(AbstractTask task) {
        if (task == null) {
            throw new NullPointerException();
        }
        synchronized (runningTasks) {
            if (!runningTasks.containsKey(task.getId())) {
                log.debug(task.toString() + " - wykonuje zadanie zaplanowane.");
                runningTasks.put(task.getId(), task);
                TaskWorker wrapper = new TaskWorker(task);
                // With SynchronousQueue and an unbounded maximum, every submission gets a thread
                // at once. There is no queueing.
                try {
                    execute(wrapper);
                } catch (RejectedExecutionException e) {
                    runningTasks.remove(task.getId());
                    throw e;
                }
                return true;
            } else {
                log.info("Zadanie zaplanowane " + task.toString() + " jest aktualnie wykonywane.");
                return false;
            }
        }
    }

    public boolean executeTask(Long id) {
        Task task = new Task(id);
        return executeTask(task);
    }

    /**
     * Returns false without any check when a run with this id is already in progress.
     */
    public boolean executeTask(Long id, long period, TimeUnit unit) {
        Task task = new Task(id);
        boolean success = executeTask(task);
        if (success) {
            return (task.isRunning(period, unit));
        }
        return false;
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        if (r instanceof TaskWorker) {
            // While a task runs, its thread is named after the task. afterExecute renames it to
            // "scheduledtask-idle" for reuse.
            t.setName(((TaskWorker) r).getTask().toString());
        }
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        if (r instanceof TaskWorker) {
            Thread.currentThread().setName("scheduledtask-idle");
        }
    }

    public AbstractTask getTask(Object id) {
        AbstractTask task;
        synchronized (runningTasks) {
            task = runningTasks.get(id);
        }
        return task;
    }

    /**
     * Sprawdza czy wykonywane jest zadanie o podanym id i jeżeli jest
     * to próbuje je anulować
     *
     * @param id
     * @return
     * @throws TaskNotExecutingException gdy zadanie nie jest wykonywane
     */
    public boolean cancelTask(Object id) throws TaskNotExecutingException {
        AbstractTask task = getTask(id);
        if (task == null) {
            throw new TaskNotExecutingException();
        }
        return task.cancel();
    }

    /**
     * Metoda pobierajaca postęp wykonywania zadania.
     *
     * @param id Id zadania
     * @return rezultat postępu lub {@code null} gdy zadanie o danym id nie jest
     * wykonywane
     * @see #isTaskRunning
     */
    public Double getTaskProgress(Object id) throws TaskNotExecutingException {
        // Returns null rather than throwing when no task with this id is running.
        AbstractTask task = getTask(id);
        if (task == null) {
            return null;
        }
        return task.getProgress();
    }

    public Boolean isTaskRunning(Object id) {
        return getTask(id) != null;
    }

    /**
     * An id that is not running counts as completed and returns true.
     */
    public boolean awaitCompletion(Long id, long time, TimeUnit unit) {
        AbstractTask task = getTask(id);
        if (task == null) {
            return true; //skoro nie wykonuje sie to sie juz wykonalo ;-)
        }

        return task.awaitCompletion(time, unit);
    }
}
