package com.talrarex.CUF.util.PlannedExternalTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrarex.CUF.Part008Db;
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

/** The planned tasks that export the rights of groups and users to a sheet and import them from one. */
public class Part008RightsTasksDBTest {

	private static final String SCHEMA = "test_h008_rights_tasks";
	private static SessionFactory sf;
	private static final String ARCHIVE = RightTreeBuilder.builder().system().archive().build();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		sf = Part008Db.start(SCHEMA, new String[] { "hbm/Right.hbm.xml" });
		Shark.getInstance().getAdminInterface().getUserGroupAdministration().createGroup("Kadry", "HR");
		Shark.getInstance().getAdminInterface().getUserGroupAdministration().createGroup("Ksiegowi", "Accounts");
	}

	@AfterClass
	public static void stop() throws Exception {
		Part008Db.stop(SCHEMA, sf);
	}

	@Test
	public void exportRightsWritesARowPerGroupWithTForEachRightItHolds() throws Exception {
		Authorization.addRight(ARCHIVE, "Ksiegowi", true);
		File xls = new File(folder.getRoot(), "rights.xls");
		assertTrue(Part008ScheduledTasksTest.run(ExportRights.class, "ExportRightsToXLS", xls.getPath()));
		Sheet sheet = Workbook.getWorkbook(xls).getSheet(0);
		int row = sheet.findCell("Ksiegowi").getRow();
		int archive = sheet.findCell("Archiwum").getColumn();
		assertEquals("T", sheet.getCell(archive, row).getContents());
		assertEquals("N", sheet.getCell(sheet.findCell("Raporty").getColumn(), row).getContents());
		assertFalse("the administrators group is left out", sheet.getCell(0, 1).getContents().equals("Administrators"));
	}

	@Test
	public void importRightsGrantsTheRightsMarkedTToAnExistingGroup() throws Exception {
		Authorization.addRight(ARCHIVE, "Kadry", true);
		File xls = new File(folder.getRoot(), "rights.xls");
		Part008ScheduledTasksTest.run(ExportRights.class, "ExportRightsToXLS", xls.getPath());
		Authorization.deleteRight(ARCHIVE, "Kadry", true);
		assertFalse(Authorization.listRights(ARCHIVE, true).contains("Kadry"));
		assertTrue(Part008ScheduledTasksTest.run(ImportRights.class, "ImportRightsFromXLS", xls.getPath()));
		assertTrue(Authorization.listRights(ARCHIVE, true).contains("Kadry"));
	}

	private static final String VIEW_SAMPLE = RightTreeBuilder.builder().system().workflow().processes().view()
			.custom("sample_process").build();

	private static Sheet exportProtection(File xls) throws Exception {
		assertTrue(Part008ScheduledTasksTest.run(ExportProcessesProtection.class, "ExportProcessesProtectionToXLS", xls.getPath()));
		return Workbook.getWorkbook(xls).getSheet("Ochrona procesów");
	}

	@Test
	public void exportProcessesProtectionWritesTheGroupsRightsOnEachProcess() throws Exception {
		Authorization.addRight(VIEW_SAMPLE, "Ksiegowi", true);
		Sheet sheet = exportProtection(new File(folder.getRoot(), "protection.xls"));
		int row = sheet.findCell("Ksiegowi").getRow();
		assertEquals(com.talrarex.CUF.util.extension.CUFTools.getProcessNameForProcDefId("sample_process"),
				sheet.getCell(0, row).getContents());
		assertEquals("tak", sheet.getCell(sheet.findCell("Podgląd").getColumn(), row).getContents().toLowerCase());
	}

	@Test
	public void importProcessesProtectionGrantsTheMarkedRightsOnTheNamedProcess() throws Exception {
		Authorization.addRight(VIEW_SAMPLE, "Kadry", true);
		File xls = new File(folder.getRoot(), "protection.xls");
		exportProtection(xls);
		Authorization.deleteRight(VIEW_SAMPLE, "Kadry", true);
		assertTrue(Part008ScheduledTasksTest.run(ImportProcessesProtection.class, "ImportProcessesProtectionFromXLS", xls.getPath()));
		assertTrue(Authorization.listRights(VIEW_SAMPLE, true).contains("Kadry"));
	}
}
