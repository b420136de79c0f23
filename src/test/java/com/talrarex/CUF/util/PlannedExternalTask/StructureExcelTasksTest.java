/*
 * Runs the structure export and two structure imports through their task methods, the way the
 * scheduled-task runner starts them. Each run installs its beans with TestBeans only for that run.
 * The export is given a helper that always answers with a known list of rows, so the workbook it
 * writes can be checked against that list. The import cases read the failure from the task status
 * and walk down to its innermost cause, then check that cause's message or class.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.talrarex.util.JobRunner;
import com.talrarex.util.scheduledTasks.MemoryTask;
import com.valdador.cuf.plannedtask.administration.ExportStructure;
import com.valdador.cuf.plannedtask.administration.ImportStructure;
import com.valdador.cuf.plannedtask.administration.helper.ExportStructureHelper;
import com.valdador.cuf.plannedtask.administration.helper.internal.ExcelMappings;
import com.valdador.pwfl.util.TestBeans;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The 006 administration tasks that write the structure (a row per user and position) to a workbook and read it
 * back: the export's columns and rows, the import's refusal of a workbook without any structure, and the
 * organisational structure import stopping on a file that is not there.
 */
public class StructureExcelTasksTest {

	/**
	 * Each test gets a new folder, so the file names used below never meet files left by another
	 * case.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Returns the same file it was given, so a caller can write and open the workbook in one
	 * expression. The beans exist only inside the try block, around the single task run.
	 */
	private static File export(File xlsx, List<Map<String, Object>> rows) {
		// The helper's answer ignores the method name and its arguments, so every call gets the
		// same list. An empty list therefore gives an export with no structure rows, which the
		// import case below depends on.
		try (TestBeans beans = TestBeans.install(JobRunner.runnerBeans("excelMappings", new ExcelMappings(),
				"exportStructureHelper", JobRunner.proxy(ExportStructureHelper.class, (m, a) -> rows)))) {
			JobRunner.runTask(ExportStructure.class, "exportStructure", xlsx.getPath());
		}
		return xlsx;
	}

	@Test
	public void theStructureIsWrittenARowPerUserUnderTheHeadersOfItsColumns() throws Exception {
		// Only login, last name and position name are set. The first name is left out, so the test
		// can check how a missing value is written.
		Map<String, Object> jan = new HashMap<>();
		jan.put("userName", "jkowalski");
		jan.put("lastName", "Kowalski");
		jan.put("positionName", "Radca");
		List<Map<String, Object>> rows = new ArrayList<>();
		rows.add(jan);
		File xlsx = export(new File(dir.getRoot(), "structure.xlsx"), rows);
		try (Workbook wb = WorkbookFactory.create(xlsx)) {
			Row header = wb.getSheetAt(0).getRow(0);
			Row row = wb.getSheetAt(0).getRow(1);
			// Maps each header title to the cell under it, so the assertions hold whatever order
			// the export puts its columns in.
			Map<String, String> cells = new HashMap<>();
			for (int c = 0; c < header.getLastCellNum(); c++) {
				// A cell that was never created reads as "", so an absent cell and an empty cell
				// both compare equal to "".
				cells.put(header.getCell(c).getStringCellValue(), row.getCell(c) == null ? "" : row.getCell(c).toString());
			}
			assertEquals("jkowalski", cells.get("Login"));
			assertEquals("Kowalski", cells.get("Nazwisko"));
			assertEquals("Radca", cells.get("Nazwa stanowiska"));
			// The row map had no first-name key, and this column still comes out as an empty cell.
			assertEquals("", cells.get("Imię"));
		}
	}

	@Test
	public void aWorkbookWithoutStructureIsNotImported() throws Exception {
		// The workbook comes from the real export run on an empty row list, so it has the export's
		// layout but no structure rows.
		File xlsx = export(new File(dir.getRoot(), "empty.xlsx"), new ArrayList<>());
		try (TestBeans beans = TestBeans.install(JobRunner.runnerBeans("excelMappings", new ExcelMappings()))) {
			// The task takes four string parameters: the file path, the mode "APPEND", and two
			// empty strings.
			MemoryTask task = new MemoryTask("import", ImportStructure.class, "importStructure",
					new Class<?>[] { String.class, String.class, String.class, String.class }, new Object[] { xlsx.getPath(), "APPEND", "", "" });
			task.start();
			// The task does not throw to the caller; its failure is read from the status instead.
			assertFalse(task.getStatus().isSuccess());
			Throwable cause = task.getStatus().getError();
			// The task's error wraps the real exception. Only the innermost cause carries the
			// import's own message.
			while (cause.getCause() != null) {
				cause = cause.getCause();
			}
			assertEquals("W pliku nie ma struktury organizacyjnej do zaimportowania", cause.getMessage());
		}
	}

	@Test
	public void theStructureImportOfAFileThatIsNotThereStopsBeforeAnyChange() throws Exception {
		// No beans are added beyond the runner's own. The failure can only be the missing file,
		// because the import never reaches any other service.
		try (TestBeans beans = TestBeans.install(JobRunner.runnerBeans())) {
			// This is the ImportOrgStructure task, not the ImportStructure class imported above,
			// even though both run a method named importStructure.
			MemoryTask task = new MemoryTask("import", com.valdador.cuf.plannedtask.administration.structure.ImportOrgStructure.class,
					"importStructure", new Class<?>[] { String.class, String.class, String.class, String.class },
					new Object[] { new File(dir.getRoot(), "brak.xlsx").getPath(), "APPEND", "", "" });
			task.start();
			assertFalse(task.getStatus().isSuccess());
			Throwable cause = task.getStatus().getError();
			while (cause.getCause() != null) {
				cause = cause.getCause();
			}
			// The classes are compared exactly, so a subclass of FileNotFoundException would fail
			// this check.
			assertEquals(java.io.FileNotFoundException.class, cause.getClass());
		}
	}
}
