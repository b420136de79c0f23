package com.talrarex.CUF.util.PlannedExternalTask;

import static org.junit.Assert.assertTrue;

import com.talrarex.util.scheduledTasks.MemoryTask;

import java.io.File;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.rules.TemporaryFolder;

/** Runs a task method as the scheduled-task runner does: by class, method and string parameters. */
final class TaskRunner {

	private TaskRunner() {
	}

	/** The beans the runner itself takes from the context (names and beans, for TestBeans.install). */
	static Object[] runnerBeans(Object... more) {
		Object[] runner = { "workflowComponentRegistry", new com.valdador.pwfl.workflow.component.WorkflowComponentRegistry(),
				"pluginClassLoaderRegistry", new com.valdador.pwfl.reflection.PluginClassLoaderRegistry() };
		Object[] all = java.util.Arrays.copyOf(runner, runner.length + more.length);
		System.arraycopy(more, 0, all, runner.length, more.length);
		return all;
	}

	static void run(Class<?> task, String method, String... params) {
		Class<?>[] types = new Class<?>[params.length];
		java.util.Arrays.fill(types, String.class);
		MemoryTask t = new MemoryTask(method, task, method, types, params);
		t.start();
		Throwable error = t.getStatus().getError();
		assertTrue(String.valueOf(error != null && error.getCause() != null ? error.getCause() : error), t.getStatus().isSuccess());
	}

	/** A workbook of one sheet in the folder: the header row, then the rows. */
	static File workbook(TemporaryFolder dir, String sheetName, String[]... rows) throws Exception {
		File xls = dir.newFile(sheetName.hashCode() + ".xls");
		WorkbookSettings settings = new WorkbookSettings();
		settings.setEncoding("ISO-8859-2");
		WritableWorkbook wb = Workbook.createWorkbook(xls, settings);
		WritableSheet sheet = wb.createSheet(sheetName, 0);
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < rows[r].length; c++) {
				sheet.addCell(new Label(c, r, rows[r][c]));
			}
		}
		wb.write();
		wb.close();
		return xls;
	}
}
