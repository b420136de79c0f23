/*
 * Registers two scheduled tasks, each taking an Excel file path and passing it to a new
 * DocClassRightServiceImpl. One imports document class rights and the other imports document class
 * condition rights.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.right.DocClassRightService;
import com.talrarex.CUF.util.extension.right.DocClassRightServiceImpl;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import org.apache.log4j.Logger;

public class RightTasks {

	private Logger log = Logger.getLogger(RightTasks.class);
	
	/**
	 * Not cancelable once started; the task name and description are I18N keys, and the path
	 * reaches the service exactly as given.
	 */
	@AdvancedTask(name="importDocumentClassRights", description="importDocumentClassRights_desc", cancelable = false,translator=AdvancedTask.Translator.I18N)
	public void importDocumentClassRights(
			@TaskParam(name="path_to_excel_file", description="path_to_excel_file")
			String path
			) throws Exception {
		DocClassRightService rightService = new DocClassRightServiceImpl();
		rightService.importDocumentClassRights(path);
	}
	
	/**
	 * Same registration pattern as above, but it calls the service's condition-rights Excel
	 * import.
	 */
	@AdvancedTask(name="importDocumentClassConditionRights", description="importDocumentClassConditionRights_desc", cancelable = false,translator=AdvancedTask.Translator.I18N)
	public void importDocumentClassConditionRights(
			@TaskParam(name="path_to_excel_file", description="path_to_excel_file")
			String path
			) throws Exception {
		DocClassRightService rightService = new DocClassRightServiceImpl();
		rightService.importDocumentClassConditionRightsFromExcel(path);
	}
}
