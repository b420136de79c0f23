/*
 * Builds a one-row jxl sheet, runs ScheduledTaskManagement importTasks on it through TaskRunner,
 * then reads the stored task back by name. It checks the task's plan mode, period, next run,
 * category, history flag and parameter. start maps the scheduled task, parameter and history
 * tables plus ScheduledTaskCategory. It also registers the scheduled task service, its method
 * helper and a TomcatService read from a new home directory in the class folder. The test passes
 * only while the importer accepts these header texts.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.talrarex.CUF.CufDb;
import com.talrarex.database.scheduledTasks.ScheduledTaskCategory;
import com.talrarex.database.scheduledTasks.ScheduledTasksMethods;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTaskCategoryDAO;
import com.valdador.pwfl.administration.scheduledtask.info.PlanMode;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskMethodHelper;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskService;
import com.valdador.pwfl.config.Config;
import com.valdador.pwfl.config.HomeDirectory;
import com.valdador.pwfl.config.tomcat.TomcatService;
import com.valdador.pwfl.util.TestBeans;

import java.io.File;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Part 006's planned task that adds scheduled tasks from a sheet (ScheduledTaskManagement.importTasks through 008's
 * TaskServiceImpl), run as the scheduled-task runner runs it.
 */
public class ScheduledTaskManagementDBTest {

	private static final String SCHEMA = "test_tasks";
	private static SessionFactory sf;
	private static TestBeans beans;

	/**
	 * This is a ClassRule because the static start needs the folder before any per-test rule runs.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		// Three hbm mapping files plus one annotated class make up the schema.
		sf = CufDb.start(SCHEMA, new String[] { "hbm/ScheduledTasksTable.hbm.xml",
				"hbm/ScheduledTasksParametersTable.hbm.xml", "hbm/ScheduledTaskHistory.hbm.xml" }, ScheduledTaskCategory.class);
		beans = TestBeans.install(TaskRunner.runnerBeans("tomcatService", new TomcatService(Config.read(new HomeDirectory(folder.getRoot().toPath(), true))),
				"scheduledTaskService", new ScheduledTaskService(), "scheduledTaskMethodHelper", new ScheduledTaskMethodHelper()));
	}

	@AfterClass
	public static void stop() throws Exception {
		if (beans != null) {
			beans.close();
		}
		CufDb.stop(SCHEMA, sf);
	}

	@Test
	public void importTasksAddsAPeriodicTaskOfTheSheetWithItsCategoryAndPositionedParameter() throws Exception {
		// The sheet names the parameter by its label, as the task's @TaskParam gives it in the current language.
		String label = new ScheduledTaskMethodHelper().getMethodInfo(ScheduledTaskManagement.class.getMethod("importTasks", String.class))
				.getParameters().get(0).getAnnotationName();
		// The label is taken from the method helper above rather than written out, so the test
		// does not depend on the text of the active language.
		File xls = new File(folder.getRoot(), "tasks.xls");
		WritableWorkbook w = Workbook.createWorkbook(xls);
		WritableSheet sheet = w.createSheet("Zadania", 0);
		String[] header = { "Nazwa zadania", "Opis zadania", "Nazwa klasy", "Nazwa metody", "Data pierwszego uruchomienia",
				"Kategoria", "Zadanie aktywne", "Zapisuj historię wykonywania", "Okres powtórzeń", "Jednostka powtórzeń",
				"Nazwa parametru", "Wartość parametru", "Typ parametru" };
		// The cells are: inactive (nie), keep history (tak), column 8 left null because it gets a
		// number cell, repeat unit godziny, and parameter type tekst.
		String[] row = { "Import zadań", "co noc", ScheduledTaskManagement.class.getName(), "importTasks", "2027-01-01 01:00:00",
				"Wdrożenie nowe", "nie", "tak", null, "godziny", label, "/data/zadania.xls", "tekst" };
		for (int i = 0; i < header.length; i++) {
			sheet.addCell(new Label(i, 0, header[i]));
			// Column 8, the repeat period, is written as the number 3, and every other cell is a
			// label.
			sheet.addCell(i == 8 ? new jxl.write.Number(i, 1, 3) : new Label(i, 1, row[i]));
		}
		// write and then close put the workbook on disk before the task opens it.
		w.write();
		w.close();

		TaskRunner.run(ScheduledTaskManagement.class, "importTasks", xls.getPath());

		ScheduledTasksTable example = new ScheduledTasksTable();
		example.setName("Import zadań");
		List<ScheduledTasksTable> found = ScheduledTasksMethods.getScheduledTaskByExample(example);
		assertEquals(1, found.size());
		ScheduledTasksTable task = ScheduledTasksMethods.getScheduledTaskWithParametersById(found.get(0).getId());
		// A period of 3 in the unit godziny gives a periodic task of 3 × 3600 × 1000 = 10,800,000
		// ms.
		assertEquals(PlanMode.PERIODIC, task.getPlanMode());
		assertEquals(Long.valueOf(3 * 3600 * 1000L), task.getPeriod_miliseconds());
		// next_run is wrapped in a plain Date so the comparison is by milliseconds, against the
		// sheet's first-run time at minute precision.
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2027-01-01 01:00"), new java.util.Date(task.getNext_run().getTime()));
		// The category named in the sheet did not exist before, so the import is expected to
		// create it.
		assertNotNull("the task's new category is stored", ScheduledTaskCategoryDAO.getByName("Wdrożenie nowe"));
		// tak in the history column is read as true.
		assertEquals(Boolean.TRUE, task.getSaveHistory());
		assertEquals("/data/zadania.xls", task.getScheduled_tasks_parameters().get(0).getParameter_value());
		// The single parameter is stored at position 0.
		assertEquals(Integer.valueOf(0), task.getScheduled_tasks_parameters().get(0).getParameter_position());
	}
}
