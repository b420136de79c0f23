package com.talrarex.CUF.util.extension.scheduledTask;

import java.util.Date;
import java.util.List;

import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;

/**
 * Creates scheduled tasks from code or from an Excel sheet (one task parameter a row, rows of the
 * same task name making one task), and reads them by name.
 */
public interface TaskService {

	/** Adds a periodic task of that class and method, first run at firstRunDate, in the category of that name. */
	void addTask(String taskName, String description, String className, String methodName, Date firstRunDate,
			String categoryName, boolean active, boolean saveHistory, long interval,
			List<ScheduledTasksParametersTable> params);

	/** The length in milliseconds of value units (minute, hour, day, month). */
	long calculateInterval(String unitName, int value);

	/** Adds the tasks of the Excel sheet at the path. */
	void importTasksFromExcel(String path) throws Exception;

	/** The task of that name with its parameters, or null. */
	ScheduledTasksTable getByName(String name) throws Exception;
}
