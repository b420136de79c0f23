package com.talrarex.util.scheduledTasks;

import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.valdador.pwfl.reflection.PluginClassLoaderRegistry;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * Klasa abstrakcyjna dla klas wykonujących zadania.
 * Implementuje mechanizm bezpieczeństwa wykonywania zadań - zabezpiecza
 * przed wykonaniem więcej niż jednego zadania jednocześnie
 */
public abstract class AbstractTask {
	
	/**
	 * Result of one finished run; success is true only when the task method returned without
	 * throwing, and then error stays null.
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
	
	/*Zadanie w stanie przed rozpoczęciem */
	private static final int VIRGIN = 0;
	/*Zadanie w trakcie wykonywania */
	private static final int RUNNING = 1;
	/*Zadanie w trakcie przerywania */
	private static final int CANCELLING = 2;
	/*Zadanie zakończone */
	private static final int DONE = 3;
	
	/*Instancja zadania, jeżeli jest zaawansowane */
	private AbstractAdvancedTask advancedClassInstance;
	
	/*True gdy jest zadaniem zaawansowanym */
	private volatile boolean advancedTask = false;

	/* Czy można przerwać jego wykonywanie (ustawiane adnotacją for advanced tasks)*/
	protected volatile boolean cancelable = false;
	
	/* Aktualny stan zadania 
	 * @see #VIRGIN
	 */
	private volatile int state = VIRGIN;
	
	/*Lock zabezpieczajacy dostep do zmian stanu obiektu z roznych watkow */
	protected final ReentrantLock mainLock = new ReentrantLock();
	
	/*Condition wykorzystywane do update'u nabiektu z roznych watkow */
	private final Condition completed = mainLock.newCondition();
	protected final Condition started = mainLock.newCondition();
	
	/* Watek na ktorym wykonywane jest zadanie */
	private Thread thread;
	
	/**
	 * Status zakonczonego juz zadania
	 */
	private Status status;
	
	
	/**
	 * Runs the task on the calling thread. A second call while state is RUNNING returns at once
	 * without running anything, so overlapping runs of one instance are refused rather than
	 * queued.
	 */
	public void start() {
		if (!setupTask()) {
			return;
		}
		
		log.debug("Wykonywanie zadania zaplanowanego " + toString());
		
		Date dt = new Date();
		String taskName = getId().toString();

		//przechowanie lokalnie w celu wykonania rollbacka na zmiennej globalnej
		Status tempStatus = new Status();
		try {
			beforeExecute();
			// The performance log uses the id until beforeExecute has run, and the name
			// afterwards; if beforeExecute throws, the id is logged.
			taskName = getName().toString();
			tempStatus.result = innerExecute();
			tempStatus.success = true;
		} catch (Exception e) {
			log.error("Błąd podczas wykonywania zadania zaplanowanego " + toString(), e);
			tempStatus.error = e;
			tempStatus.success = false;
		} finally {
			try {
				// Exceptions from afterExecute are logged and swallowed so that completeTask still
				// runs; otherwise state would stay RUNNING and every later start would be refused.
				afterExecute(tempStatus.result, tempStatus.error);
			} catch (Exception e) {
				log.error(toString() + " - błąd podczas zapisywania zmian po zakończeniu zadania zaplanowanego", e);
			}
			status = tempStatus;
			completeTask();
			log.debug("Zakończono wykonywanie zadania zaplanowanego " + toString());
			Date dt2 = new Date();
			performanceLog.debug("|ScheduledTask|"+taskName+"|"+(dt2.getTime() - dt.getTime()));
		}
	}
	
	/**
	 * Ustawia zadanie, gdy zdążymy je wykonać.
	 * Jeśli zadanie nie jest aktualnie wykonywane - oznacza status jako "w trakcie zadania"
	 * W przypadku gdy nie zdążymy - zwraca false
	 * @return
	 */
	private boolean setupTask() {
		// Checking and setting RUNNING under mainLock makes the check-then-set atomic across
		// threads. A task in DONE may be started again.
		mainLock.lock();
		try {
			if (state == RUNNING || state == CANCELLING) {
				return false;
			} else {
				state = RUNNING;
			}
			thread = Thread.currentThread();
			// Clears the previous run's status so callers do not read stale results while this run
			// is in progress.
			status = null;
			return true;
		} finally {
			mainLock.unlock();
		}
	}
	
	/**
	 * Oznacza zadanie jako zakończone
	 * i powiadamia wątki oczekujące na jego zakończenie
	 */
	private void completeTask() {
		mainLock.lock();
		try {
			// Clearing the advanced instance here means getProgress returns null once the run has
			// ended.
			thread = null;
			advancedClassInstance = null;
			advancedTask = false;
			state = DONE;
			// Wakes both cancel and awaitCompletion callers that are blocked on completed.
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
	
	/**
	 * Class loading, instance creation and advanced-task setup happen under mainLock so cancel and
	 * getProgress see a consistent advancedTask and advancedClassInstance. The invoke itself runs
	 * outside the lock so cancel can acquire it and interrupt the thread.
	 */
	protected Object innerExecute() throws Exception{
		Method method = null;
		Object classInstance = null;
		TaskMethodArgs arguments = getTaskArguments();
		mainLock.lock();
		try {
			String className = getClassName();
			PluginClassLoaderRegistry classLoaderService = ScheduledTasksUtils.getClassLoaderService();
			ClassLoader classLoader = classLoaderService.findClassLoader(className);
			Class<?> clazz = classLoader.loadClass(className);
			method = clazz.getMethod(getMethodName(), arguments.getArgsClasses());
			int methodModifiers = method.getModifiers();
			//dla niestatycznych metod
			if (!Modifier.isStatic(methodModifiers)) {
				// For an instance method the class needs an accessible no-argument constructor;
				// for a static method classInstance stays null, which invoke accepts.
				classInstance = clazz.newInstance();
				setupAdvancedTask(method, classInstance);
			} 
			// Signals waiters in isRunning(time, unit) only once the method has been resolved, not
			// when state became RUNNING.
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
			// The annotation decides whether the task may be cancelled.
			cancelable = annotation.cancelable();
		}
	}
	
	/**
	 * Przerywa wykonywane zadanie (jeżeli zezwala na to ustawienie cancelable
	 *	Potrzebna "inner"-metoda do rozróżnienia sekcji krytycznych
	 */
	public boolean cancel() {
		// Returns false if the task is not cancelable or not RUNNING. Otherwise it waits up to 10
		// seconds for completeTask; the await releases mainLock, which start needs in order to
		// finish.
		mainLock.lock();
		try {
			if (cancelable && state == RUNNING) {
				state = CANCELLING;
				forceInnerCancel();
			} else {
				return false;
			}
			return completed.await(TaskExecutorService.CANCEL_AWAIT_TIME, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			/*jeśli zakończyło się wykonywanie, ale ktoś czekał -> zwracamy true */
			return state == DONE;
		} finally {
			mainLock.unlock();
		}
	}

	/**
	 * Przerywa thread ktory obsluguje zadanie.
	 */
	protected void forceInnerCancel() {
		log.debug("Interrupting task thread. " + toString());
		// Only sets the interrupt flag; the task stops only if its code checks the flag or blocks
		// in an interruptible call.
		thread.interrupt();
	}
	
	/**
	 * Zwraca aktualny progress zadania - jest nullem dla 1) jeżeli zadanie nie jest "advanced" lub 2) jeżeli zadanie nieaktualnie nie jest wykonywane
	 */
	public Double getProgress() {
		/* zwracamy progress tylko dla zadan uruchomionych na thredach i oznaczonych jako advanced */
		if (advancedTask) {
			log.debug("Pobieram progress wykonywania zadania " + toString());
			// advancedTask is volatile but read outside the lock, so completeTask may null
			// advancedClassInstance after the check; a local copy is read and tested.
			AbstractAdvancedTask instance = advancedClassInstance;
			if (instance != null) {
				return instance.getProgress();
			}
		}
		return null;
	}
	
	public boolean isRunning() {
		return (state == RUNNING);
	}
	
	/**
	 * Zwraca true gdy zadanie jest wykonywane, lub goprzejdzie w ten stan w czasie time, timeUnit
	 * @param time
	 * @param unit
	 * @return
	 */
	public boolean isRunning(long time, TimeUnit unit) {
		// A task that is already RUNNING returns true without waiting. Otherwise the result is
		// whether started was signalled within the timeout; the state is read again under the lock,
		// so a start between the two reads is not missed.
		if (state == RUNNING) {
			return true;
		} else { 
			mainLock.lock();
			try {
				if (state == RUNNING) {
					return true;
				}
				return started.await(time, unit);
			} catch (InterruptedException e) {
				return state == RUNNING;
			} finally {
				mainLock.unlock();
			}
		}
	}

	/**
	 * Czeka na zakończenie zaplanowanego zadania w czasie "time"
	 *
	 * Zwraca true, gdy zadanie zakończy swoje wykonywanie lub się anuluje
	 * @param time, timeUnit
	 * @param unit
	 * @return
	 */
	public boolean awaitCompletion(long time, TimeUnit unit) {
		// Returns true as soon as any earlier run has finished, even when a new run has not
		// started yet.
		if (state == DONE) {
			return true;
		}
		
		mainLock.lock();
		try { 
			if (state == DONE) {
				return true;
			}
			log.debug("Czekam "+time+unit.name()+" na zakończenie zadania...");
			return completed.await(time, unit);
		} catch (InterruptedException e) {
			/*jeśli zakończyło się wykonywanie, ale ktoś czekał -> zwracamy true */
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
		return "scheduledtask-"+getId();
	}
}
