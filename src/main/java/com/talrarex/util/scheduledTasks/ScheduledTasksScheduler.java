package com.talrarex.util.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.DelayQueue;

import org.apache.log4j.Logger;

/**
 * Klasa ta realnie wykonuje zaplanowanie zadań. Zawiera kolejkę zadań, którą
 * stale sprawdza i w momencie, w którym są zadania do wykonania wołana jest
 * metoda {@link TaskExecutorService#executeTask(AbstractTask)}.
 *
 */
public class ScheduledTasksScheduler {

    private static Logger log = Logger.getLogger(ScheduledTasksScheduler.class);

    private final TaskExecutorService executor;
    private final DelayQueue<PeriodicTask> tasksQueue = new DelayQueue<PeriodicTask>();
    private final QueueWorker worker;

    /**
     * W klasie {@link QueueWorker} znajduje się metoda {@link QueueWorker#run()}, w której
     * znajduje się kod odpowiedzialny za pobieranie zadań z kolejki. Za każdym razem, gdy
     * pobierze zadanie, {@link PeriodicTask#reschedule()} ponownie zaplanuje zadanie. Jeżeli można je zaplanować
     * to w kolejce pojawi się następne uruchomienie zadania.
     */
    private class QueueWorker implements Runnable {

        Thread thread;

        public QueueWorker() {
        }

        @Override
        public void run() {
            try {
                PeriodicTask task = null;
                while (true) {
                    log.debug("Czekam na zadanie do wykonania...");
                    // take() blocks until the earliest task's delay expires. Interrupting this
                    // thread is the only way out of the loop.
                    task = tasksQueue.take();
                    try {
                    // The next run is queued before this run starts and under the same lock as
                    // schedule() and delete(). So a run that executeTask refuses still keeps its
                    // next slot.
                    synchronized (tasksQueue) {
                        log.debug(task.toString() + " - pobrano z kolejki zadań. Obliczam następne uruchomienie i ponownie dodaje do kolejki.");
                        // When reschedule() returns false, the task runs this one last time and is
                        // not put back into the queue.
                        if (task.reschedule()) { //zaplanuj zadanie od nowa. Jeżeli nie można to wywal
                            schedule(task);
                        }
                    }
                    // This returns false if the same id is still running. That occurrence is
                    // skipped, not retried.
                    executor.executeTask(task);
                    } catch (RuntimeException e) {
                        log.error(task.toString() + " - błąd podczas obsługi zadania.", e);
                    }
                }
            } catch (InterruptedException e) {
                // przerwanie wątku kończy pracę kolejki
                return;
            } finally {
                log.debug("Kończe prace queueWorkera...");
            }
        }

        public void interrupt() {
            thread.interrupt();
        }
    }

    public ScheduledTasksScheduler(TaskExecutorService executor) {
        this.executor = executor;
        worker = new QueueWorker();
        Thread t = new Thread(worker, "ScheduledTask_QueueWorker");
        // The thread is assigned before start() so that interrupt() always has a thread to target.
        worker.thread = t;
        t.start();
    }

    /**
     * Metoda zakańcza prace kolejki zaplanowanych zadań.
     */
    public void shutdown() {
        worker.interrupt();
    }

    @Override
    protected void finalize() {
        shutdown();
    }

    /**
     * Metoda wyszukująca wszystkie aktywne zadania i dodające je do kolejki
     */
    public void scheduleAllActiveTasks() {
        log.debug("Wczytywanie i planowanie wszystkich aktywnych zadań...");
        //do kolejki są dodawane tylko aktywne zadania (is_active)
        ScheduledTasksTable activeExample = new ScheduledTasksTable();
        activeExample.setIs_processing(null);
        activeExample.setScheduled_tasks_parameters(null);
        activeExample.setIs_active(true);
        List<ScheduledTasksTable> allActveTasks = ScheduledTasksTableDAO.get(activeExample, 0, 0);
        log.debug("Liczba znalezionych aktywnych zadań: " + allActveTasks.size());
        for (ScheduledTasksTable task : allActveTasks) {
            // A stored next_run takes precedence. first_run is used only when no next run has been
            // recorded.
            Date nextRun = task.getNext_run() == null ? task.getFirst_run() : task.getNext_run();
            PeriodicTask periodic = new PeriodicTask(task.getId(), nextRun.getTime(), task.getPeriod_miliseconds());
            schedule(periodic);
        }
    }

    /**
     * Metoda dodająca zadanie do kolejki. Jeżeli zadanie o tym samym id
     * znajduje się już w kolejce, zostaje ono zastąpione nowym.
     *
     * @param task
     */
    public void schedule(PeriodicTask task) {
        // Remove and add happen under one lock, so at most one queued entry per id exists, as long
        // as every add goes through this method.
        synchronized (tasksQueue) {
            log.debug(task.toString() + " - dodaje do kolejki zadań zaplanowanych.");
            Iterator<PeriodicTask> it = tasksQueue.iterator();
            while (it.hasNext()) {
                PeriodicTask queueTask = it.next();
                if (queueTask.getId().equals(task.getId())) {
                    log.debug(task.toString() + " - zadanie jest już w kolejce. Usuwam stare zadanie, dodaje nowe.");
                    tasksQueue.remove(queueTask);
                    break;
                }
            }
            tasksQueue.add(task);
        }
    }

    /**
     * Only the queued entry is removed. A run of this id that is already executing is not
     * affected.
     */
    public void delete(Long id) {
        synchronized (tasksQueue) {
            Iterator<PeriodicTask> it = tasksQueue.iterator();
            while (it.hasNext()) {
                PeriodicTask queueTask = it.next();
                if (queueTask.getId().equals(id)) {
                    log.debug("Usuwam zadanie z kolejki: id=" + id);
                    tasksQueue.remove(queueTask);
                    break;
                }
            }
        }
    }
}
