/*
 * Runs one invocation of a method named by a subclass. Each start() resolves the class and method
 * by name, creates an instance when the method is not static, and invokes it with the subclass's
 * arguments. The outcome is stored as a Status. The run state moves from VIRGIN to RUNNING,
 * optionally through CANCELLING, and ends at DONE; every change happens under mainLock. Two
 * conditions let other threads wait for the invocation to begin (started) or for the run to finish
 * (completed). cancel() interrupts the running thread only when the invoked method is annotated as
 * cancelable.
 */
package com.talrarex.util.scheduledTasks;

import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public abstract class AbstractTask {
	/**
	 * Result of one run: success is false and error is set whenever beforeExecute, getName, method
	 * resolution or the invocation throws an Exception.
	 */
	public static class Status {
		boolean success;
		Throwable error;
		Object result;

		public boolean isSuccess() {
			return success;
		}

		public Throwable getError() {
			return error;
		}

		public Object getResult() {
			return result;
		}
	}

	private static Logger log = Logger.getLogger(AbstractTask.class);
	public static Logger performanceLog = Logger.getLogger("PerformanceLog");

	/**
	 * state is volatile so the lock-free fast paths in isRunning and awaitCompletion see the
	 * latest transition.
	 */
	private final static int VIRGIN = 0;
	private final static int RUNNING = 1;
	private final static int CANCELLING = 2;
	private final static int DONE = 3;

	private AbstractAdvancedTask advancedClassInstance;
	private volatile boolean advancedTask = false;
	private volatile boolean cancelable = false;
	private volatile int state = VIRGIN;

	private final ReentrantLock mainLock = new ReentrantLock();
	private final Condition completed = mainLock.newCondition();
	private final Condition started = mainLock.newCondition();
	/**
	 * The thread executing start(), kept so cancel() can interrupt it; null outside a run.
	 */
	private Thread thread;
	/**
	 * Null from setupTask until the run ends, so getStatus() returns null while a task is running.
	 */
	private Status status;

	public void start() {
		// A start while another run is active returns at once, with no status and no hooks called.
		if (!setupTask()) {
			return;
		}

		log.debug("Wykonywanie zadania zaplanowanego " + toString());
		Date dt = new Date();
		// The id is the fallback label for the performance log if beforeExecute or getName throws.
		String taskName = getId().toString();
		Status tempStatus = new Status();
		try {
			beforeExecute();
			taskName = getName().toString();
			// A failure thrown by the target method arrives from Method.invoke wrapped in
			// InvocationTargetException, and that wrapper is what Status.error holds.
			tempStatus.result = innerExecute();
			tempStatus.success = true;
		} catch (Exception e) {
			log.error("Błąd podczas wykonywania zadania zaplanowanego "
					+ toString(), e);
			tempStatus.error = e;
			tempStatus.success = false;
		} finally {
			try {
				// A failure in afterExecute is only logged and never changes the recorded status.
				afterExecute(tempStatus.result, tempStatus.error);
			} catch (Exception e) {
				log.error(toString()
						+ " - błąd podczas zapisywania zmian po zakończeniu"
						+ " zadania zaplanowanego", e);
			}
			// The status is stored before completeTask signals, so threads woken by completed find
			// it filled.
			status = tempStatus;
			completeTask();
			log.debug("Zakończono wykonywanie zadania zaplanowanego "
					+ toString());
			Date dt2 = new Date();
			// For example, a task named "report" that ran 1520 ms logs
			// "|ScheduledTask|report|1520".
			performanceLog.debug("|ScheduledTask|" + taskName + "|"
					+ (dt2.getTime() - dt.getTime()));
		}
	}

	/**
	 * Ustawia podstawowe dane zadania przed uruchomieniem.
	 * @return false gdy zadanie jest już uruchomione
	 */
	private boolean setupTask() {
		mainLock.lock();
		try {
			// RUNNING and CANCELLING block a new start; a DONE task may be started again.
			if (state == RUNNING || state == CANCELLING)
				return false;

			state = RUNNING;
			thread = Thread.currentThread();
			// Clearing the status keeps a rerun of a DONE task from exposing the previous outcome.
			status = null;
			return true;
		} finally {
			mainLock.unlock();
		}
	}

	private void completeTask() {
		mainLock.lock();
		try {
			thread = null;
			advancedClassInstance = null;
			advancedTask = false;
			cancelable = false;
			state = DONE;
			completed.signalAll();
		} finally {
			mainLock.unlock();
		}
	}

	protected abstract void beforeExecute();

	protected abstract void afterExecute(Object result, Throwable error);

	protected abstract String getClassName();

	protected abstract String getMethodName();

	protected abstract TaskMethodArgs getTaskArguments();

	private Object innerExecute() throws Exception {
		Method method = null;
		Object classInstance = null;
		TaskMethodArgs arguments = getTaskArguments();
		// Resolution runs under the lock so that cancel and getProgress see advancedTask,
		// cancelable and the instance set together. The invocation itself runs unlocked so those
		// methods can run during it.
		mainLock.lock();
		try {
			PlusClassLoader loader = new PlusClassLoader();
			Class<?> clazz = loader.forName(getClassName());
			// getMethod finds only public methods whose parameter types match getArgsClasses()
			// exactly; NoSuchMethodException ends up in start's catch.
			method = clazz.getMethod(getMethodName(), arguments.getArgsClasses());
			int methodModifiers = method.getModifiers();
			// Static methods are invoked with a null target and so are never advanced or
			// cancelable.
			if (!Modifier.isStatic(methodModifiers)) {
				classInstance = clazz.newInstance();
				setupAdvancedTask(method, classInstance);
			}
			// Only reached when resolution succeeded; if it throws, waiters in isRunning(time,
			// unit) wait until their timeout.
			started.signalAll();
		} finally {
			mainLock.unlock();
		}
		return method.invoke(classInstance, arguments.getArgsObjects());
	}

	private void setupAdvancedTask(Method method, Object classInstance) {
		AdvancedTask annotation = method.getAnnotation(AdvancedTask.class);
		if (annotation != null) {
			if (classInstance instanceof AbstractAdvancedTask) {
				advancedTask = true;
				advancedClassInstance = (AbstractAdvancedTask) classInstance;
			}
			// cancelable comes from the annotation even when the instance is not an
			// AbstractAdvancedTask.
			cancelable = annotation.cancelable();
		}
	}

	public boolean cancel() {
		mainLock.lock();
		try {
			if (!cancelable || state != RUNNING)
				return false;

			state = CANCELLING;
			forceInnerCancel();
			// await releases mainLock so completeTask can acquire it and signal; the result is
			// true only if the run finished within CANCEL_AWAIT_TIME seconds.
			return completed.await(TaskExecutorService.CANCEL_AWAIT_TIME, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// If interrupted while waiting, reports whether the task still reached DONE.
			return state == DONE;
		} finally {
			mainLock.unlock();
		}
	}

	private void forceInnerCancel() {
		log.debug("Interrupting task thread. " + toString());
		// interrupt only sets the flag; the task stops only if its code reacts to interruption.
		thread.interrupt();
	}

	public Double getProgress() {
		AbstractAdvancedTask instance;
		mainLock.lock();
		try {
			// The instance is copied under the lock and queried outside it, so a slow getProgress
			// does not hold mainLock.
			instance = advancedTask ? advancedClassInstance : null;
		} finally {
			mainLock.unlock();
		}
		if (instance != null) {
			log.debug("Pobieram progress wykonywania zadania " + toString());
			return instance.getProgress();
		}
		return null;
	}

	public boolean isRunning() {
		return state == RUNNING;
	}

	public boolean isRunning(long time, TimeUnit unit) {
		if (state == RUNNING)
			return true;

		mainLock.lock();
		try {
			// Rechecking under the lock means a run that began between the first check and await
			// is not missed.
			if (state == RUNNING)
				return true;
			return started.await(time, unit);
		} catch (InterruptedException e) {
			return state == RUNNING;
		} finally {
			mainLock.unlock();
		}
	}

	/**
	 * A DONE state from any earlier run counts as completion; a VIRGIN task waits until some run
	 * finishes or the time runs out.
	 */
	public boolean awaitCompletion(long time, TimeUnit unit) {
		if (state == DONE)
			return true;

		mainLock.lock();
		try {
			if (state == DONE)
				return true;
			log.debug("Czekam " + time + unit.name()
					+ " na zakończenie zadania...");
			return completed.await(time, unit);
		} catch (InterruptedException e) {
			return state == DONE;
		} finally {
			mainLock.unlock();
		}
	}

	public abstract Object getId();

	public abstract Object getName();

	public Status getStatus() {
		return status;
	}

	@Override
	public String toString() {
		return "scheduledtask-" + getId();
	}
}
