/*
 * Moves rights, process protection, document sets and planned tasks to and from jxl sheets by
 * running the export and import tasks through ScheduledTasksTest.run, all on one schema for the
 * class. start maps the rights and scheduled-task tables, installs a plugin class loader registry
 * and three structure finders that find nothing, and creates the groups Kadry and Ksiegowi in
 * Shark. Rights are granted and read through Authorization. A link service proxy is installed per
 * test inside try-with-resources. Rights granted by a test are not undone and stay in the schema
 * for later tests.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrarex.CUF.CufDb;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;

import java.io.File;

import jxl.Sheet;
import jxl.Workbook;

import org.enhydra.shark.Shark;
import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The planned tasks that move the program's settings to and from sheets: the rights of groups and users, the protection
 * of processes, the document sets (links) and the planned tasks themselves.
 */
public class SettingsTasksDBTest {

	private static final String SCHEMA = "test_h008_rights_tasks";
	private static SessionFactory sf;
	private static com.valdador.pwfl.util.TestBeans beans;
	/**
	 * The right path of the archive, built once and used by several tests.
	 */
	private static final String ARCHIVE = RightTreeBuilder.builder().system().archive().build();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		// Four hbm mapping files plus the task category class.
		sf = CufDb.start(SCHEMA, new String[] { "hbm/Right.hbm.xml", "hbm/ScheduledTasksTable.hbm.xml",
				"hbm/ScheduledTasksParametersTable.hbm.xml", "hbm/ScheduledTaskHistory.hbm.xml" },
				com.talrarex.database.scheduledTasks.ScheduledTaskCategory.class);
		// With the finders' lists all empty, the tasks see no positions, units or roles.
		beans = com.valdador.pwfl.util.TestBeans.install("pluginClassLoaderRegistry", new com.valdador.pwfl.reflection.PluginClassLoaderRegistry(),
				"positionFinder", empty(com.valdador.pwfl.administration.structure.PositionFinder.class),
				"organizationalUnitFinder", empty(com.valdador.pwfl.administration.structure.OrganizationalUnitFinder.class),
				"roleFinder", empty(com.valdador.pwfl.administration.structure.RoleFinder.class));
		// The two groups the tests grant rights to, created once for the class.
		Shark.getInstance().getAdminInterface().getUserGroupAdministration().createGroup("Kadry", "HR");
		Shark.getInstance().getAdminInterface().getUserGroupAdministration().createGroup("Ksiegowi", "Accounts");
	}

	/** A finder of an empty structure: no list holds anything, no lookup finds anything. */
	private static Object empty(Class<?> type) {
		// A method whose return type is a List or a subtype gets a new empty ArrayList; any other
		// method gets null.
		return java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(p, m, a) -> java.util.List.class.isAssignableFrom(m.getReturnType()) ? new java.util.ArrayList<Object>() : null);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (beans != null) {
			beans.close();
		}
		CufDb.stop(SCHEMA, sf);
	}

	@Test
	public void exportRightsWritesARowPerGroupWithTForEachRightItHolds() throws Exception {
		// Only Ksiegowi is granted the archive right; Raporty stays N because nothing grants it.
		Authorization.addRight(ARCHIVE, "Ksiegowi", true);
		File xls = new File(folder.getRoot(), "rights.xls");
		assertTrue(ScheduledTasksTest.run(ExportRights.class, "ExportRightsToXLS", xls.getPath()));
		Sheet sheet = Workbook.getWorkbook(xls).getSheet(0);
		// Row and column are found by their text, so the order of groups and rights in the sheet
		// does not matter.
		int row = sheet.findCell("Ksiegowi").getRow();
		int archive = sheet.findCell("Archiwum").getColumn();
		assertEquals("T", sheet.getCell(archive, row).getContents());
		assertEquals("N", sheet.getCell(sheet.findCell("Raporty").getColumn(), row).getContents());
		// Row 1 is the first data row.
		assertFalse("the administrators group is left out", sheet.getCell(0, 1).getContents().equals("Administrators"));
	}

	@Test
	public void importRightsGrantsTheRightsMarkedTToAnExistingGroup() throws Exception {
		String tasks = RightTreeBuilder.builder().system().workflow().tasks().build();
		Authorization.addRight(ARCHIVE, "Kadry", true);
		Authorization.addRight(tasks, "Kadry", true);
		File xls = new File(folder.getRoot(), "rights.xls");
		// The export captures both of Kadry's rights, and both are then deleted so that only the
		// import can restore them.
		ScheduledTasksTest.run(ExportRights.class, "ExportRightsToXLS", xls.getPath());
		Authorization.deleteRight(ARCHIVE, "Kadry", true);
		Authorization.deleteRight(tasks, "Kadry", true);
		assertFalse(Authorization.listRights(ARCHIVE, true).contains("Kadry"));
		// The import reads the sheet the export wrote and is expected to grant the right of each
		// column marked T to the group of that row.
		assertTrue(ScheduledTasksTest.run(ImportRights.class, "ImportRightsFromXLS", xls.getPath()));
		assertTrue(Authorization.listRights(ARCHIVE, true).contains("Kadry"));
		assertTrue("the task box column", Authorization.listRights(tasks, true).contains("Kadry"));
	}

	@Test
	public void importRightsGrantsTheHideSystemDashboardRightOfItsOwnColumn() throws Exception {
		String hide = RightTreeBuilder.builder().hideSystemDashboard().build();
		Authorization.addRight(ARCHIVE, "Kadry", true);
		File exported = new File(folder.getRoot(), "rights.xls");
		ScheduledTasksTest.run(ExportRights.class, "ExportRightsToXLS", exported.getPath());
		// A copy of the exported sheet with one extra column: its header goes in row 0 and T goes
		// in the Kadry row.
		File xls = new File(folder.getRoot(), "rights-hide.xls");
		jxl.write.WritableWorkbook w = Workbook.createWorkbook(xls, Workbook.getWorkbook(exported));
		jxl.write.WritableSheet sheet = w.getSheet(0);
		// getColumns is the count of used columns and so the index of the first empty one; with 5
		// used columns, the new one is column 5.
		int column = sheet.getColumns();
		sheet.addCell(new jxl.write.Label(column, 0, "Ukryj pulpit systemowy"));
		sheet.addCell(new jxl.write.Label(column, sheet.findCell("Kadry").getRow(), "T"));
		// write and close save the copy and leave the exported file unchanged.
		w.write();
		w.close();
		// Checked before the import, so the true that follows comes from the import alone.
		assertFalse(Authorization.listRights(hide, true).contains("Kadry"));
		assertTrue(ScheduledTasksTest.run(ImportRights.class, "ImportRightsFromXLS", xls.getPath()));
		assertTrue(Authorization.listRights(hide, true).contains("Kadry"));
	}

	/**
	 * The view right on sample_process, granted per group in the protection tests.
	 */
	private static final String VIEW_SAMPLE = RightTreeBuilder.builder().system().workflow().processes().view()
			.custom("sample_process").build();

	private static Sheet exportProtection(File xls) throws Exception {
		assertTrue(ScheduledTasksTest.run(ExportProcessesProtection.class, "ExportProcessesProtectionToXLS", xls.getPath()));
		// The sheet is found by its name rather than by its position.
		return Workbook.getWorkbook(xls).getSheet("Ochrona procesów");
	}

	@Test
	public void exportProcessesProtectionWritesTheGroupsRightsOnEachProcess() throws Exception {
		Authorization.addRight(VIEW_SAMPLE, "Ksiegowi", true);
		Sheet sheet = exportProtection(new File(folder.getRoot(), "protection.xls"));
		int row = sheet.findCell("Ksiegowi").getRow();
		// Column 0 holds the process's display name as CUFTools gives it for sample_process, and
		// the Podgląd column reads tak.
		assertEquals(com.talrarex.CUF.util.extension.CUFTools.getProcessNameForProcDefId("sample_process"),
				sheet.getCell(0, row).getContents());
		assertEquals("tak", sheet.getCell(sheet.findCell("Podgląd").getColumn(), row).getContents().toLowerCase());
	}

	@Test
	public void importProcessesProtectionGrantsTheMarkedRightsOnTheNamedProcess() throws Exception {
		Authorization.addRight(VIEW_SAMPLE, "Kadry", true);
		File xls = new File(folder.getRoot(), "protection.xls");
		// The export runs while Kadry holds the view right, and the right is then removed so that
		// only the import can give it back.
		exportProtection(xls);
		Authorization.deleteRight(VIEW_SAMPLE, "Kadry", true);
		assertTrue(ScheduledTasksTest.run(ImportProcessesProtection.class, "ImportProcessesProtectionFromXLS", xls.getPath()));
		assertTrue(Authorization.listRights(VIEW_SAMPLE, true).contains("Kadry"));
	}

	@Test
	public void importPlannedExternalTasksAddsTheTasksOfTheSheetWithTheirParameters() throws Exception {
		File xls = new File(folder.getRoot(), "tasks.xls");
		jxl.write.WritableWorkbook w = Workbook.createWorkbook(xls);
		jxl.write.WritableSheet sheet = w.createSheet("Zadania zaplanowane", 0);
		// The row declares one parameter count, then the type and value of that single parameter.
		String[] header = { "Nazwa zadania", "Opis", "Klasa", "Metoda", "Aktywne", "Okres - ilość", "Okres - jednostka",
				"Data pierwszego uruchomienia", "Data następnego uruchomienia", "Liczba parametrów", "Typ parametru", "Wartość parametru" };
		// Inactive, with a period of 2 in the unit godziny, which the test expects stored as 2 ×
		// 3600 × 1000 = 7,200,000 ms.
		String[] row = { "Import praw", "co noc", ImportRights.class.getName(), "ImportRightsFromXLS", "nie", "2", "godziny",
				"2027-01-01 01:00:00.000", "2027-01-01 01:00:00.000", "1", "java.lang.String", "/data/prawa.xls" };
		for (int i = 0; i < header.length; i++) {
			sheet.addCell(new jxl.write.Label(i, 0, header[i]));
			sheet.addCell(new jxl.write.Label(i, 1, row[i]));
		}
		w.write();
		w.close();
		// The task is found by name through an example entity, then loaded by id with its
		// parameters.
		assertTrue(ScheduledTasksTest.run(ImportPlannedExternalTasks.class, "ImportScheduledTasksFromXLS", xls.getPath()));
		com.talrarex.database.scheduledTasks.ScheduledTasksTable example = new com.talrarex.database.scheduledTasks.ScheduledTasksTable();
		example.setName("Import praw");
		java.util.List<com.talrarex.database.scheduledTasks.ScheduledTasksTable> found =
				com.talrarex.database.scheduledTasks.ScheduledTasksMethods.getScheduledTaskByExample(example);
		assertEquals(1, found.size());
		com.talrarex.database.scheduledTasks.ScheduledTasksTable task =
				com.talrarex.database.scheduledTasks.ScheduledTasksMethods.getScheduledTaskWithParametersById(found.get(0).getId());
		assertEquals("ImportRightsFromXLS", task.getMethod_name());
		assertEquals(Long.valueOf(2 * 3600 * 1000L), task.getPeriod_miliseconds());
		assertEquals("/data/prawa.xls", task.getScheduled_tasks_parameters().get(0).getParameter_value());
	}

	@Test
	public void exportLinksWritesEachDocumentSetWithItsIndexesAndWhoMayUseIt() throws Exception {
		// Link 5 with one string index, id 9; Kadry is granted the modify right on link 5 before
		// the export.
		com.valdador.pwfl.archive.Link link = new com.valdador.pwfl.archive.Link(5L);
		link.setName("Umowa z aneksami");
		link.setDescription("umowy");
		com.valdador.pwfl.archive.LinkIndex index = com.valdador.pwfl.archive.LinkIndex.builder().id(9L).link(link)
				.name("Numer umowy").description("nr").type("string").values("").build();
		Authorization.addRight(RightTreeBuilder.builder().system().archive().links().custom(5L).modify().build(), "Kadry", true);
		// The proxy answers getAll with the link, getLinkIndicesForLink with its index, any other
		// get with an empty list, and everything else with null; it is installed only inside the
		// try block.
		try (com.valdador.pwfl.util.TestBeans links = com.valdador.pwfl.util.TestBeans.install("linkService",
				java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { com.valdador.pwfl.archive.LinkService.class },
						(p, m, a) -> m.getName().equals("getAll") ? java.util.Arrays.asList(link)
								: m.getName().equals("getLinkIndicesForLink") ? java.util.Arrays.asList(index)
								: m.getName().startsWith("get") ? java.util.Collections.emptyList() : null))) {
			File xls = new File(folder.getRoot(), "links.xls");
			assertTrue(ScheduledTasksTest.run(ExportLinks.class, "ExportLinksToXLS", xls.getPath()));
			Sheet sheet = Workbook.getWorkbook(xls).getSheet("Zestawy dokumentów");
			assertEquals("Umowa z aneksami", sheet.getCell(0, 1).getContents());
			assertEquals("umowy", sheet.getCell(1, 1).getContents());
			// The index name must appear in column 2 of whatever row it lands in.
			assertEquals("Numer umowy", sheet.getCell(2, sheet.findCell("Numer umowy").getRow()).getContents());
			jxl.Cell who = sheet.findCell("Kadry");
			// Column 9 holds the user or group name and column 10 reads true, the columns the
			// import test heads Nazwa użytkownika/grupy and Grupa.
			assertEquals(9, who.getColumn());
			assertEquals("true", sheet.getCell(10, who.getRow()).getContents());
		}
	}

	@Test
	public void exportSystemSettingsWritesTheSheetsOfTheSettingsIntoTheDirectory() throws Exception {
		Authorization.addRight(ARCHIVE, "Ksiegowi", true);
		// The directory is given with a trailing backslash, and both files are expected directly
		// inside it.
		assertTrue(ScheduledTasksTest.run(ExportSystemSettings.class, "ExportSystemSettingsToXLSFiles", folder.getRoot().getPath() + "\\"));
		Sheet rights = Workbook.getWorkbook(new File(folder.getRoot(), "CUF_uprawnienia.xls")).getSheet(0);
		// The rights file shows the archive right Ksiegowi holds, found the same way as in the
		// rights export test.
		assertEquals("T", rights.getCell(rights.findCell("Archiwum").getColumn(), rights.findCell("Ksiegowi").getRow()).getContents());
		assertTrue(new File(folder.getRoot(), "CUF_uprawnienia_dla_procesow.xls").isFile());
	}

	@Test
	public void importLinksAddsTheDocumentSetsOfTheSheetWithTheirIndexes() throws Exception {
		File xls = new File(folder.getRoot(), "links.xls");
		jxl.write.WritableWorkbook w = Workbook.createWorkbook(xls);
		jxl.write.WritableSheet sheet = w.createSheet("Zestawy dokumentów", 0);
		String[] header = { "Nazwa zestawu", "Opis zestawu", "Nazwa indeksu", "Opis indeksu", "Typ indeksu", "Wartości", "Klasa dokumentów",
				"Indeks z zestawu", "Powiązanie", "Nazwa użytkownika/grupy", "Grupa", "Poziom uprawnienia" };
		// One link with one index and no access rows, so the last six cells are empty.
		String[] row = { "Umowy roczne", "umowy", "Numer umowy", "nr", "string", "", "", "", "", "", "", "" };
		for (int i = 0; i < header.length; i++) {
			sheet.addCell(new jxl.write.Label(i, 0, header[i]));
			sheet.addCell(new jxl.write.Label(i, 1, row[i]));
		}
		w.write();
		w.close();
		java.util.List<Object> added = new java.util.ArrayList<Object>();
		try (com.valdador.pwfl.util.TestBeans links = com.valdador.pwfl.util.TestBeans.install("linkService",
				java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { com.valdador.pwfl.archive.LinkService.class },
						(p, m, a) -> {
							// addLink and addLinkIndex record their first argument and return 7
							// where the return type is a long, so the new link gets id 7.
							if (m.getName().equals("addLink") || m.getName().equals("addLinkIndex")) {
								added.add(a[0]);
								return m.getReturnType() == long.class || m.getReturnType() == Long.class ? 7L : null;
							}
							// getLink returns link 7 and getLinkIndexByName finds nothing, so the
							// index counts as new.
							return m.getName().equals("getLink") ? new com.valdador.pwfl.archive.Link(7L)
									: m.getName().equals("getLinkIndexByName") ? java.util.Optional.empty() : null;
						}))) {
			assertTrue(ScheduledTasksTest.run(ImportLinks.class, "ImportLinksFromXLS", xls.getPath()));
		}
		// The link is added first and then its index, which refers to link 7.
		assertEquals(2, added.size());
		assertEquals("Umowy roczne", ((com.valdador.pwfl.archive.Link) added.get(0)).getName());
		com.valdador.pwfl.archive.LinkIndex index = (com.valdador.pwfl.archive.LinkIndex) added.get(1);
		assertEquals("Numer umowy", index.getName());
		assertEquals(Long.valueOf(7L), index.getLink().getId());
	}
}
