package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.scheduledTask.TaskService;
import com.talrarex.CUF.util.extension.scheduledTask.TaskServiceImpl;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import org.apache.log4j.Logger;

/**
 * The task is registered under the name importTasks, distinct from the importViews task of
 * ViewManagement, since it imports tasks rather than views.
 */
public class ScheduledTaskManagement {
	
	private Logger log = Logger.getLogger(ScheduledTaskManagement.class);
	
	@AdvancedTask(name="importTasks", description="importTasks_desc", cancelable = false, translator=AdvancedTask.Translator.I18N)
	public void importTasks(
			@TaskParam(name="path_to_excel_file", description="path_to_excel_file")
			String path
			) throws Exception {
		TaskService ts = new TaskServiceImpl();
		ts.importTasksFromExcel(path);
	}
	
}
