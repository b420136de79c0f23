/*
 * Registers a non-cancelable scheduled task that passes an Excel file path to a new
 * ViewServiceImpl to import views from that file.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.view.ViewService;
import com.talrarex.CUF.util.extension.view.ViewServiceImpl;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import org.apache.log4j.Logger;

public class ViewManagement {
	
	private Logger log = Logger.getLogger(ViewManagement.class);
	
	/**
	 * The name and description are I18N keys resolved by the task framework.
	 */
	@AdvancedTask(name="importViews", description="importViews_desc", cancelable = false, translator=AdvancedTask.Translator.I18N)
	public void importViews(
			@TaskParam(name="path_to_excel_file", description="path_to_excel_file")
			String path
			) throws Exception {
		ViewService vs = new ViewServiceImpl();
		vs.importFromExcel(path);
	}
	
}
