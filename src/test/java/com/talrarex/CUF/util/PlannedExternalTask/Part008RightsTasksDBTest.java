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
}
