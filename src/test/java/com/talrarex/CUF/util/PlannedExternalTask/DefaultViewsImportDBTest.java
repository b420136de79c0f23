/*
 * Feeds a workbook built with jxl to the default-view import task and checks what reached a
 * recording user-settings service and the operation panel tables. The settings service is a proxy
 * that stores each setUserSetting call in a static map, so assertions read that map instead of a
 * real service. Only "anna" is created as a Shark user, which makes "nikt" in the sheet a user the
 * task cannot find.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import static org.junit.Assert.assertEquals;

import com.talrarex.database.operationPanel.OperationPanelParametersTable;
import com.talrarex.database.operationPanel.OperationPanelTable;
import com.talrarex.util.ProgramDb;
import com.talrarex.util.JobRunner;
import com.valdador.pwfl.administration.user.UserSettingsService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.enhydra.shark.Shark;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The scheduled task that gives users their settings, default view and operation panel from a workbook. */
public class DefaultViewsImportDBTest {

	private static ProgramDb db;
	/**
	 * Filled by the proxy below with the key user + "." + setting name. For example,
	 * setUserSetting("anna", "language", "en") stores "anna.language" = "en". Every other proxied
	 * method returns null.
	 */
	private static final Map<String, String> settings = new HashMap<>();

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		db = ProgramDb.start("test_default_views", new Class<?>[] { OperationPanelTable.class, OperationPanelParametersTable.class },
				new String[0], new String[0], JobRunner.runnerBeans("userSettingsService", JobRunner.proxy(UserSettingsService.class,
						(m, a) -> m.equals("setUserSetting") ? settings.put(a[0] + "." + a[1], (String) a[2]) : null)));
		// The user "anna" is put in group "office"; "nikt" is never created, and the test expects
		// nothing to be set for it.
		Shark.getInstance().getAdminInterface().getUserGroupAdministration().createGroup("office", "");
		Shark.getInstance().getAdminInterface().getUserGroupAdministration().createUser("office", "anna", "x", "Anna", "Nowak", null);
	}

	@AfterClass
	public static void stop() throws Exception {
		Shark.configure(new Properties());
		if (db != null) {
			db.close();
		}
	}

	/**
	 * The twelve column titles in the order the data rows use; cell c of row r is written as
	 * Label(c, r), so column order and header order must match.
	 */
	private static final String[] HEADER = { "Użytkownik", "Wersja językowa", "Szablon", "Ilość pozycji na stronie", "Typ widoku domyślnego",
			"Podtyp widoku domyślnego", "Nazwa panelu", "Opis", "Typ parametru", "Nazwa parametru", "Pozycja", "Czy liczyć?" };

	@Test
	public void aUserGetsHisSettingsAndAPanelWithItsElementsButAnUnknownUserNothing() throws Exception {
		File xls = new File(dir.getRoot(), "widoki.xls");
		// The second data row leaves the user and panel columns blank and gives only an element,
		// with position "x". The third row names the unknown user "nikt".
		String[][] rows = { HEADER, { "anna", "en", "classic", "Domyślna", "Skrzynka zadań", "", "Moj panel", "Na start", "Skrzynka zadań", "Zadania", "1", "tak" },
				{ "", "", "", "", "", "", "", "", "Archiwum dokumentów", "Archiwum", "x", "" },
				{ "nikt", "pl", "classic", "20", "Skrzynka zadań", "", "Panel", "", "", "", "", "" } };
		WritableWorkbook wb = Workbook.createWorkbook(xls);
		WritableSheet sheet = wb.createSheet("Widoki domyślne", 0);
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < rows[r].length; c++) {
				sheet.addCell(new Label(c, r, rows[r][c]));
			}
		}
		// write() and close() must both run before the task starts, or the file the task opens is
		// incomplete.
		wb.write();
		wb.close();
		JobRunner.runTask(ImportDefaultViews.class, "ImportDefaultViewsFromXLS", xls.getPath());
		// The sheet's "Domyślna" page size is expected as "default", "Skrzynka zadań" as "task",
		// and the count column "tak" as Boolean.TRUE.
		assertEquals("en", settings.get("anna.language"));
		assertEquals("default", settings.get("anna.pageSize"));
		assertEquals("task", settings.get("anna.defaultView"));
		assertEquals(null, settings.get("nikt.language"));
		assertEquals(1, db.all(OperationPanelTable.class).size());
		assertEquals("Moj panel", db.all(OperationPanelTable.class).get(0).getName());
		OperationPanelParametersTable element = db.all(OperationPanelParametersTable.class).get(0);
		// Only one panel element is expected, so the continuation row whose position is "x" must
		// not add a second one.
		assertEquals(1, db.all(OperationPanelParametersTable.class).size());
		assertEquals("task", element.getType());
		assertEquals(Boolean.TRUE, element.getIs_count());
	}
}
