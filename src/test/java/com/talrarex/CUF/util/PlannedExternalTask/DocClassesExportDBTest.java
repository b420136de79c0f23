/*
 * Builds a CUF schema with the archive and workflow mappings, saves one storage directory and one
 * document class "Faktury" in that directory, and runs the export and import tasks against them.
 * The ArchiveStorageService is a proxy that knows only that directory. The export test reads the
 * class's row cell by cell, and the action test adds its own class, index and action rows and
 * removes them in a finally block. The import test deletes every class row and expects "Faktury"
 * to come back from the exported workbook.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import static org.junit.Assert.assertEquals;

import com.talrarex.CUF.CufDb;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.util.JobRunner;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.util.TestBeans;

import java.io.File;

import jxl.Sheet;
import jxl.Workbook;

import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The scheduled tasks that write the archive's document classes, with their storage directory and validity, to a
 * workbook, and make them from such a workbook.
 */
public class DocClassesExportDBTest {

	private static final String SCHEMA = "test_docclasses_export";
	private static SessionFactory sf;
	private static TestBeans beans;

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		sf = CufDb.start(SCHEMA, new String[] { "hbm/Right.hbm.xml", "hbm/IndexTable.hbm.xml", "hbm/ActionTable.hbm.xml" },
				com.valdador.pwfl.archive.DocumentClass.class, com.valdador.pwfl.archive.DocumentClassIndex.class,
				com.valdador.pwfl.archive.DocumentClassAction.class, Directory.class, com.valdador.pwfl.archive.Device.class,
				com.valdador.pwfl.archive.WfFile.class, com.valdador.pwfl.archive.WfFileVersion.class,
				com.valdador.pwfl.workflow.activity.ActivityDocument.class, com.valdador.pwfl.workflow.process.ProcessEntity.class,
				com.valdador.pwfl.workflow.activity.ActivityEntity.class, com.valdador.pwfl.workflow.activity.ActivityStateEntity.class,
				com.valdador.pwfl.workflow.activity.ActivityAssignment.class, com.valdador.pwfl.workflow.process.ProcessDefinition.class,
				com.valdador.pwfl.administration.user.User.class, com.valdador.pwfl.administration.user.UserGroup.class,
				com.valdador.pwfl.administration.user.Domain.class, com.valdador.pwfl.administration.structure.Position.class,
				com.valdador.pwfl.administration.structure.OrganizationalUnit.class, com.valdador.pwfl.administration.structure.Role.class);
		// The directory is saved and committed in its own session first, so dirId is a stored id
		// before the proxy and the class use it.
		Directory invoices = new Directory();
		invoices.setDirectoryName("faktury_2027");
		org.hibernate.Session s = sf.openSession();
		s.beginTransaction();
		long dirId = (Long) s.save(invoices);
		s.getTransaction().commit();
		s.close();
		// For getAllDirectories the proxy returns a list of just this directory. For any other
		// method it returns the directory when the first argument equals dirId, and null
		// otherwise.
		beans = TestBeans.install(JobRunner.runnerBeans("dataSource", DataSourceFactory.getDataSource(),
				"documentProtectionService", com.talrarex.util.ProgramDb.idle(com.valdador.pwfl.archive.DocumentProtectionService.class),
				"archiveStorageService", JobRunner.proxy(ArchiveStorageService.class, (m, a) -> m.equals("getAllDirectories") ? java.util.Arrays.asList(invoices)
						: Long.valueOf(dirId).equals(a[0]) ? invoices : null)));
		// Arguments are name, description, "30", "period", the directory id, "false" and "true".
		// The export test expects "30" in column 4, the directory's name in column 5 and "true" in
		// column 6.
		DocClassTable dc = new DocClassTable("Faktury", "Faktury zakupu", "30", "period", dirId, "false", "true");
		dc.setCipherAlgorithm("");
		dc.setKeyLength(0L);
		dc.setDocClassIndex("true");
		dc.setDocClassOrderId(0L);
		new DBManagement().addDocClass(dc);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (beans != null) {
			beans.close();
		}
		// Beans are closed before the schema and session factory are stopped.
		CufDb.stop(SCHEMA, sf);
	}

	@Test
	public void eachClassIsARowWithItsValidityPeriodAndDirectory() throws Exception {
		File xls = new File(dir.getRoot(), "klasy.xls");
		JobRunner.runTask(ExportDocClasses.class, "ExportDocClassesToXLS", xls.getPath());
		Sheet sheet = Workbook.getWorkbook(xls).getSheet(0);
		assertEquals("Nazwa klasy", sheet.getCell(0, 0).getContents());
		assertEquals("Faktury", sheet.getCell(0, 1).getContents());
		assertEquals("Faktury zakupu", sheet.getCell(1, 1).getContents());
		assertEquals("", sheet.getCell(2, 1).getContents());
		assertEquals("30", sheet.getCell(4, 1).getContents());
		// The directory name is expected in the sheet although the class stores only dirId, so it
		// is resolved through the proxy's id lookup.
		assertEquals("faktury_2027", sheet.getCell(5, 1).getContents());
		assertEquals("true", sheet.getCell(6, 1).getContents());
	}

	/** An action of a class without indexes that maps an index (of another class) to a variable. */
	@Test
	public void anActionMappingOfAClassWithoutIndexesLeavesTheWorkbookWhole() throws Exception {
		DBManagement dbm = new DBManagement();
		// A second class with no directory and order id 1, which the sheet is expected to list
		// after "Faktury".
		DocClassTable contracts = new DocClassTable("Umowy", "Umowy z klientami", "30", "period", null, "false", "false");
		contracts.setCipherAlgorithm("");
		contracts.setKeyLength(0L);
		contracts.setDocClassIndex("true");
		contracts.setDocClassOrderId(1L);
		dbm.addDocClass(contracts);
		long index = dbm.addIndex(new com.talrarex.database.IndexTable(contracts.getId(), "Numer umowy", "", "string", ""));
		Long invoices = dbm.getDocClassByName("Faktury").getId();
		try (java.sql.Connection c = DataSourceFactory.getDataSource().getConnection(); java.sql.PreparedStatement ps = c.prepareStatement(
				"insert into pm_docclass_actions (docclassid, name, source, handler_type, value, value2) values (?, 'Nowa faktura', 'newDocument', 'newProcess', 'sample_process', ?)")) {
			ps.setLong(1, invoices);
			ps.setString(2, index + "=comment");
			ps.execute();
		}
		// The finally block removes the action, then the index, then the class, so later tests see
		// only "Faktury" even when an assertion fails.
		try {
			File xls = new File(dir.getRoot(), "akcje.xls");
			JobRunner.runTask(ExportDocClasses.class, "ExportDocClassesToXLS", xls.getPath());
			Sheet sheet = Workbook.getWorkbook(xls).getSheet(0);
			// The action is expected in column 16 of row 2 and "Umowy" on row 3, so the export
			// must get past the foreign index mapping and still write the next class.
			assertEquals("Nowa faktura", sheet.getCell(16, 2).getContents());
			assertEquals("Umowy", sheet.getCell(0, 3).getContents());
		} finally {
			try (java.sql.Connection c = DataSourceFactory.getDataSource().getConnection(); java.sql.Statement st = c.createStatement()) {
				st.execute("delete from pm_docclass_actions where docclassid = " + invoices);
				st.execute("delete from pm_docclass_indexes where docclassid = " + contracts.getId());
				st.execute("delete from pm_docclasses where id = " + contracts.getId());
			}
		}
	}

	@Test
	public void aClassIsMadeAgainFromTheExportedWorkbook() throws Exception {
		File xls = new File(dir.getRoot(), "kopia.xls");
		JobRunner.runTask(ExportDocClasses.class, "ExportDocClassesToXLS", xls.getPath());
		try (java.sql.Connection c = DataSourceFactory.getDataSource().getConnection(); java.sql.Statement st = c.createStatement()) {
			// Every class row is removed, so the "Faktury" read afterwards can only have come from
			// the import.
			st.execute("delete from pm_docclasses");
		}
		JobRunner.runTask(ImportDocClasses.class, "ImportDocClassesFromXLS", xls.getPath());
		DocClassTable imported = new DBManagement().getDocClassByName("Faktury");
		assertEquals("Faktury zakupu", imported.getDocClassDescription());
		assertEquals("period", imported.getDocClassExpiretionType());
		assertEquals("30", imported.getDocClassExpiretionDate());
	}
}
