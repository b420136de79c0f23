/*
 * Starts one database with the view and variable tables and a real process helper for the whole
 * class. Each case writes an .xls workbook with POI, runs importViews through JobRunner, and reads
 * the stored rows back. clear runs after every case, so a count or lookup in one case never sees
 * rows from another. Cells given as "" are not created at all, so a blank column reaches the
 * import as an absent cell.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.util.ProgramDb;
import com.talrarex.util.JobRunner;
import com.valdador.cuf.workflow.process.internal.ProcessHelperImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The scheduled task that makes users' search views from a workbook: one view per name, a variable per row, of the named process. */
public class ViewImportDBTest {

	/**
	 * One database is shared by both cases and closed once in stop.
	 */
	private static ProgramDb db;

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		db = ProgramDb.start("test_view_import", new Class<?>[] { UserSearchViewTable.class, AdvanceSearchVariableTable.class },
				new String[0], new String[0], JobRunner.runnerBeans("processHelper", new ProcessHelperImpl()));
	}

	@AfterClass
	public static void stop() throws Exception {
		if (db != null) {
			db.close();
		}
	}

	/** Each case starts from no views. */
	@After
	public void clear() {
		// The variables are deleted before the views, in one committed transaction. The session is
		// closed in finally even if a delete fails.
		org.hibernate.Session s = db.sessionFactory.openSession();
		try {
			s.beginTransaction();
			s.createQuery("delete from AdvanceSearchVariableTable").executeUpdate();
			s.createQuery("delete from UserSearchViewTable").executeUpdate();
			s.getTransaction().commit();
		} finally {
			s.close();
		}
	}

	private static final String[] HEADER = { "Nazwa widoku", "Nazwa użytkownika", "Opis widoku", "Grupowa akceptacja", "Pokaż wyniki wyszukiwania",
			"Otwórz filtr wyników", "Nazwa procesu", "Nazwa zmiennej", "Wartość zmiennej", "Sortowanie", "Pozycja" };

	@Test
	public void aViewIsMadeOnceWithAVariableForEachOfItsRows() throws Exception {
		File xls = new File(dir.getRoot(), "views.xls");
		try (HSSFWorkbook wb = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(xls)) {
			Sheet sheet = wb.createSheet("Widoki");
			// Both rows carry the same view name and user, so they make one view. The positions
			// are Doubles, so they are written as numeric cells.
			Object[][] rows = { HEADER, { "Decyzje", "anna", "Do decyzji", "nie", "tak", "", "Sample process", "Decision", "tak", "Rosnąco", 2.0 },
					{ "Decyzje", "anna", "Do decyzji", "nie", "tak", "", "Sample process", "Comment", "", "", 3.0 } };
			for (int r = 0; r < rows.length; r++) {
				Row row = sheet.createRow(r);
				for (int c = 0; c < rows[r].length; c++) {
					// Doubles become numeric cells, and empty strings leave the cell uncreated.
					if (rows[r][c] instanceof Double) {
						row.createCell(c).setCellValue((Double) rows[r][c]);
					} else if (!"".equals(rows[r][c])) {
						row.createCell(c).setCellValue((String) rows[r][c]);
					}
				}
			}
			wb.write(out);
		}
		JobRunner.runTask(ViewManagement.class, "importViews", xls.getPath());
		// One view is stored for the two rows.
		assertEquals(1, db.all(UserSearchViewTable.class).size());
		UserSearchViewTable view = db.all(UserSearchViewTable.class).get(0);
		assertEquals("anna", view.getUserName());
		// The "tak" in the show-results column is stored as "true", and the "nie" in the
		// group-acceptance column as "false".
		assertEquals("true", view.getShowSearchResultOnResult());
		assertEquals("false", view.getAcceptManyTasks());
		Map<String, AdvanceSearchVariableTable> vars = new HashMap<>();
		for (AdvanceSearchVariableTable v : db.all(AdvanceSearchVariableTable.class)) {
			// Every variable points to the single view through the view's id as a string.
			assertEquals(String.valueOf(view.getId()), v.getViewid());
			vars.put(v.getName(), v);
		}
		// The process-name column gives a procDefId variable. Here "Sample process" becomes
		// "sample_process", and the variable name "Decision" is stored as "decision".
		assertEquals("sample_process", vars.get("procDefId").getValue());
		assertEquals("tak", vars.get("decision").getValue());
		// "Rosnąco" is stored as "asc". The numeric cell 2.0 is stored as "2", with no fraction.
		assertEquals("asc", vars.get("decision").getSortType());
		assertEquals("2", vars.get("decision").getPosition());
		assertFalse(vars.containsKey(null));
		// There are three variables: procDefId plus one for each of the two rows.
		assertEquals(3, vars.size());
	}

	@Test
	public void theProcessStartDateIsImportedApartFromTheTaskStartDate() throws Exception {
		File xls = new File(dir.getRoot(), "dates.xls");
		try (HSSFWorkbook wb = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(xls)) {
			Sheet sheet = wb.createSheet("Widoki");
			// This sheet has no process name. Both rows are plain strings, so only the string
			// branch is needed.
			Object[][] rows = { HEADER, { "Terminy", "jan", "", "nie", "tak", "", "", "Data_rozpoczecia_procesu", "2026-01-01" },
					{ "Terminy", "jan", "", "nie", "tak", "", "", "Data_rozpoczecia", "2026-02-01" } };
			for (int r = 0; r < rows.length; r++) {
				Row row = sheet.createRow(r);
				for (int c = 0; c < rows[r].length; c++) {
					if (!"".equals(rows[r][c])) {
						row.createCell(c).setCellValue((String) rows[r][c]);
					}
				}
			}
			wb.write(out);
		}
		JobRunner.runTask(ViewManagement.class, "importViews", xls.getPath());
		Map<String, String> vars = new HashMap<>();
		for (AdvanceSearchVariableTable v : db.all(AdvanceSearchVariableTable.class)) {
			vars.put(v.getName(), v.getValue());
		}
		// The variable name with the process suffix maps to procStart, while the shorter name maps
		// to taskStart. The two start dates stay separate.
		assertEquals("2026-01-01", vars.get("procStart"));
		assertEquals("2026-02-01", vars.get("taskStart"));
	}
}
