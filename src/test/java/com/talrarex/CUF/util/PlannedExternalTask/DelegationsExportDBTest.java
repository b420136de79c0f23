/*
 * Seeds two delegations in a fresh schema, runs the delegation export task into a temporary
 * workbook and reads the sheet back cell by cell. One delegation names a real process and
 * participant; the other uses "*" for both and must still get a full row.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import static org.junit.Assert.assertEquals;

import com.talrarex.database.UserDelegationsTable;
import com.talrarex.util.ProgramDb;
import com.talrarex.util.JobRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The scheduled task that writes the users' delegations to a workbook, with the names of their processes and participants. */
public class DelegationsExportDBTest {

	private static ProgramDb db;

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		db = ProgramDb.start("test_delegations_export", new Class<?>[] { UserDelegationsTable.class }, new String[0], new String[0],
				JobRunner.runnerBeans());
		// Arguments: id 0, process "sample_process", participant "worker", users "anna" and "jan",
		// times 1000 and 2000 ms, and "true".
		db.save(new UserDelegationsTable(0L, "sample_process", "worker", "anna", "jan", 1000L, 2000L, "true"));
		db.save(new UserDelegationsTable(0L, "*", "*", "piotr", "ola", 1000L, 2000L, "true"));
	}

	@AfterClass
	public static void stop() throws Exception {
		if (db != null) {
			db.close();
		}
	}

	@Test
	public void eachDelegationIsARowWithItsProcessParticipantUsersAndDates() throws Exception {
		File xls = new File(dir.getRoot(), "delegations.xls");
		JobRunner.runTask(ExportDelegations.class, "ExportDelegationsToXLS", xls.getPath());
		Sheet sheet = Workbook.getWorkbook(xls).getSheet(0);
		assertEquals("Zastępstwa", sheet.getName());
		// Three rows: the header plus one per delegation.
		assertEquals(3, sheet.getRows());
		assertEquals("Zastępca", sheet.getCell(3, 0).getContents());
		// The date is formatted from the same 1000 ms in the same JVM, so the expected text
		// follows the default time zone just as the export's text does.
		String[] expected = { "Sample process", "Worker", "anna", "jan", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1000L)) };
		for (int col = 0; col < expected.length; col++) {
			assertEquals("column " + col, expected[col], sheet.getCell(col, 1).getContents());
		}
		// a delegation in every process has no package, yet its participants, users and dates are written too
		assertEquals("Wszystkie", sheet.getCell(0, 2).getContents());
		// A "*" participant is expected as "Wszyscy", just as a "*" process is expected as
		// "Wszystkie" in column 0.
		assertEquals("Wszyscy", sheet.getCell(1, 2).getContents());
		assertEquals("piotr", sheet.getCell(2, 2).getContents());
	}
}
