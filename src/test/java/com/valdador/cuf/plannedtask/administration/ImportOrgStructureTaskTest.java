/*
 * Builds ScheduledTask descriptors from the organizational-structure import task classes and
 * checks their ids and parameter definitions. It also runs the structure import through the
 * scheduler with a missing file and expects a CUFServiceException.
 */
package com.valdador.cuf.plannedtask.administration;

import static org.junit.Assert.assertEquals;

import com.valdador.pwfl.administration.scheduledtask.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder.ParameterDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The scheduled-task administration reads the structure import task with the parameters its execute takes. */
public class ImportOrgStructureTaskTest {

	@Test
	public void isAScheduledTaskWithItsFourParameters() {
		// The id and the ordered parameter definitions are read from the task class.
		ScheduledTask task = new ScheduledTask(ImportOrgStructureTask.class);
		assertEquals("import-organizational-structure-task", task.getId());
		List<String> ids = new ArrayList<>();
		for (ParameterDefinition p : task.getParameters()) {
			ids.add(p.getId());
		}
		// The order of the four ids must match the parameters that the task's execute takes.
		assertEquals(Arrays.asList("path_to_excel_file", "read_mode", "unused_users", "assign_users_tasks"), ids);
	}

	@Test
	public void importStructureTaskRunFromTheSchedulerRefusesAFileThatIsNotThere() throws Exception {
		ScheduledTask task = new ScheduledTask(ImportStructureTask.class);
		assertEquals("import-structure-task", task.getId());
		java.util.Map<String, Object> values = new java.util.HashMap<>();
		// The path does not exist, so execute must refuse before reading anything.
		values.put("path_to_excel_file", "/nonexistent/struktura.xlsx");
		values.put("read_mode", "update");
		try {
			task.execute(values);
			// fail sits inside the try but throws AssertionError, which the catch does not take.
			org.junit.Assert.fail("the file is not there");
		} catch (com.valdador.cuf.exception.CUFServiceException e) {
			assertEquals("File not found: /nonexistent/struktura.xlsx", e.getMessage());
		}
	}
}
