/*
 * A scheduled task that fetches the StructureExporter bean from the Spring context and has it
 * write the organisational structure to the given path. Progress stays at 0 until the export
 * returns, then jumps straight to 1; if the exporter throws, it stays at 0.
 */
package com.valdador.cuf.plannedtask.administration.structure;

import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.cuf.plannedtask.administration.structure.helper.StructureExporter;
import com.valdador.pwfl.util.SpringContext;

public class ExportOrgStructure extends AbstractAdvancedTask {

	@AdvancedTask(name = "exportStructure", description = "exportStructure_desc", cancelable=false, translator = AdvancedTask.Translator.I18N)
	public void exportStructure(@TaskParam(name = "path_to_excel_file", description = "path_to_excel_file") String path) throws Exception {
		StructureExporter exporter = SpringContext.getBean(StructureExporter.class);
		exporter.exportStructure(path);
		progress = 1d;
	}
	
	/**
	 * volatile, so a thread reading getProgress sees the value written after the export finishes.
	 */
	private volatile double progress = 0d;
	
	@Override
	public Double getProgress() {
		return progress;
	}

}
