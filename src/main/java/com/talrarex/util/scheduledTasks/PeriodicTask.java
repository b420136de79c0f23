package com.talrarex.util.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;

import java.sql.Date;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Task with a next-run time in epoch milliseconds, ordered by remaining delay through the Delayed
 * interface.
 */
public class PeriodicTask extends Task implements Delayed {
	private static Logger log = Logger.getLogger(PeriodicTask.class);

	/**
	 * Czas następnego uruchomienia.
	 */
	private long time;
	/**
	 * Czas w milisekundach między uruchomieniami. 0 ==> wykonać tylko raz.
	 */

	private long period;

	/**
	 * @param id
	 *            - id zadania
	 * @param time
	 *            - czas następnego uruchomienia w milisekundach
	 * @param period
	 *            - okres między uruchomieniami w milisekundach
	 */
	public PeriodicTask(Long id, long time, long period) {
		super(id);
		this.time = time;
		this.period = period;
	}

	public PeriodicTask(ScheduledTasksTable task) {
		super(task.getId());
		// next_run takes precedence; first_run is used only while next_run is null.
		time = (task.getNext_run() == null ? task.getFirst_run().getTime()
				: task.getNext_run().getTime());

		period = task.getPeriod_miliseconds();
	}

	public long getDelay(TimeUnit unit) {
		return unit
				.convert(time - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
	}

	public int compareTo(Delayed o) {
		if (o == this) // compare zero ONLY if same object
		{
			return 0;
		}
		// Only the sign of the difference is returned, so the long delays fit the int result.
		long d = (getDelay(TimeUnit.MILLISECONDS) - o
				.getDelay(TimeUnit.MILLISECONDS));
		return d == 0 ? 0 : (d < 0 ? -1 : 1);
	}

	/**
	 * Przelicza czas uruchomienia na podstawie okresu i obecnego czasu w taki
	 * sposób, aby czas uruchomienia był w przyszłości i okres między
	 * uruchomieniami był zachowany.
	 */
	private void calculateTime() {
		// A zero period marks a one-off task, and its time is left as it was. Example: time 1000,
		// period 300, now 1500 gives 1300, then 1600.
		if (period != 0) {
			long now = System.currentTimeMillis();
			long time = this.time;
			while (time <= now) {
				time += period;
			}
			this.time = time;
		}
	}

	/**
	 * Ustawia czas następnego uruchomienia zadania tak, aby był zachowany
	 * interwał czasowy między uruchomieniami. Przelicza czas uruchomienia jak w
	 * calculateTime(), następnie zapisuje go do bazy.
	 * 
	 * @return true jeśli udało się ustawić nowy czas uruchomienia lub wystąpił
	 *         błąd
	 */
	public boolean reschedule() {
		// The new time is computed with the period held in memory, before the database period is
		// read.
		calculateTime();
		try {
			ScheduledTasksTable task = ScheduledTasksTableDAO.get(getId());
			if (task.getIs_active()) {
				this.period = task.getPeriod_miliseconds();
				if (period == 0) {
					// A period changed to zero in the database stops further rescheduling.
					return false;
				}

				task.setNext_run(new Date(this.time));
				ScheduledTasksTableDAO.update(task);
				return true;
			} else {
				log.debug("Zadanie nie jest aktywne - nie obliczam nowej daty uruchomienia.");
			}
		} catch (Exception e) {
			log.error(e.getLocalizedMessage(), e);
			// Returns true on error, so the task stays scheduled, as the method contract states.
			return true;
		}
		return false;
	}

	public long getTime() {
		return time;
	}

	public long getPeriod() {
		return period;
	}

	public void setPeriod(long period) {
		this.period = period;
	}

}
