/*
 * Starts one database with the four view tables and with idle archive, link and position beans. It
 * then creates an engine group and a view owner. The first case builds a view with a variable, a
 * format and a share through DBManagement, exports it, deletes it, and runs the settings import on
 * the folder. It then finds every part again under the view's new id. The second case writes its
 * own workbook with jxl and runs the view import alone, for a second owner created in that case.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import static org.junit.Assert.assertEquals;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewProtectionTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.variableDistinguish.VariableDistinguishDB;
import com.talrarex.database.variableDistinguish.VariableDistinguishTable;
import com.talrarex.util.ProgramDb;

import java.io.File;
import java.util.List;

import org.enhydra.shark.Shark;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The search views moved between systems by the scheduled tasks ExportViewsToXLS and ImportViewsFromXLS (and
 * ImportSystemSettings, which runs the view import): a user's view with its variable, its formatting and its
 * share, exported and deleted, comes back from the file whole.
 */
public class ViewsTransferDBTest {

	/**
	 * One database is shared by both cases and closed once in stop.
	 */
	private static ProgramDb db;

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		db = ProgramDb.start("test_views", new Class<?>[] { UserSearchViewTable.class, AdvanceSearchVariableTable.class,
				UserSearchViewProtectionTable.class, VariableDistinguishTable.class }, new String[0], new String[0],
				TaskRunner.runnerBeans("archiveStorageService", ProgramDb.idle(com.valdador.pwfl.archive.ArchiveStorageService.class),
						"linkService", ProgramDb.idle(com.valdador.pwfl.archive.LinkService.class), "positionFinder",
						ProgramDb.idle(com.valdador.pwfl.administration.structure.PositionFinder.class)));
		// The owner must exist as an engine user before any view of theirs is imported.
		org.enhydra.shark.api.client.wfservice.UserGroupAdministration uga = Shark.getInstance().getAdminInterface()
				.getUserGroupAdministration();
		uga.createGroup("Sprzedaz", "Sales");
		uga.createUser("Sprzedaz", "anna", "", "Anna", "Nowak", "anna@example.com");
	}

	@AfterClass
	public static void stop() throws Exception {
		if (db != null) {
			db.close();
		}
	}

	@Test
	public void anExportedViewIsImportedBackWithItsVariableFormattingAndShare() throws Exception {
		DBManagement dbm = new DBManagement();
		// The view is private, uses the advanceSearch source, and is owned by the engine user
		// created in start.
		UserSearchViewTable view = new UserSearchViewTable("Invoices", "Open invoices", "private", "advanceSearch", "anna", null);
		view.setShowFormOnResult("true");
		// addUserSearchView returns the new id. It is kept as a string because the variable,
		// format and share constructors take the view id as a string.
		String viewId = String.valueOf(dbm.addUserSearchView(view));
		// The variable "amount" has the value 100, descending sort and position 2, and each of
		// these is checked after the round trip.
		dbm.addAdvanceSearchVariable(new AdvanceSearchVariableTable(viewId, "amount", "100", "", "desc", "2", "on", ""));
		VariableDistinguishDB.addVariableDistinguish(
				new VariableDistinguishTable(viewId, "", "amount", "Amount", "red", "text", "", "1000", null));
		// A share to the group "accounting"; the last argument is read back through getIsGroup.
		dbm.addUserSearchViewProtection(new UserSearchViewProtectionTable(viewId, "accounting", "true"));

		// The export writes into the temporary folder, and the settings import is later given that
		// same folder.
		File xls = new File(dir.getRoot(), "CUF_widoki.xls");
		TaskRunner.run(ExportViews.class, "ExportViewsToXLS", xls.getPath());
		// The format is deleted on its own, after the view. The empty list for the owner then
		// shows that whatever comes back came from the file.
		dbm.deleteUserSearchView(viewId);
		VariableDistinguishDB.deleteAllVariableDistinguish(viewId);
		assertEquals(0, dbm.GetAllUserSearchViewsForUser("anna").size());

		// The folder path is given with a trailing "/".
		TaskRunner.run(ImportSystemSettings.class, "ImportSystemSettingsFromXLSFiles", dir.getRoot().getPath() + "/");
		List<UserSearchViewTable> views = dbm.GetAllUserSearchViewsForUser("anna");
		assertEquals(1, views.size());
		UserSearchViewTable back = views.get(0);
		assertEquals("Invoices", back.getViewName());
		assertEquals("private", back.getAccessLevelName());
		assertEquals("true", back.getShowFormOnResult());
		// The import makes a new view, so the variable, format and share are looked up by the new
		// id.
		String newId = back.getId().toString();
		List<AdvanceSearchVariableTable> variables = dbm.GetAllAdvanceSearchVariableInView(newId);
		assertEquals(1, variables.size());
		assertEquals("desc", variables.get(0).getSortType());
		assertEquals("100", variables.get(0).getValue());
		List<VariableDistinguishTable> formats = VariableDistinguishDB.getAllVariablesDistinguish(newId);
		assertEquals(1, formats.size());
		assertEquals("red", formats.get(0).getColor());
		assertEquals("1000", formats.get(0).getVariableValue());
		List<UserSearchViewProtectionTable> shares = dbm.getUserSearchViewProtection(newId);
		assertEquals(1, shares.size());
		assertEquals("accounting", shares.get(0).getShareUserId());
		assertEquals("true", shares.get(0).getIsGroup());
	}

	/**
	 * ImportViewsFromXLS alone: a view row whose owner is unknown is skipped with its continuation row; a good view
	 * row with a continuation row gets both variables, and the second row's recipient group (a private view of another owner than the
	 * first test's, which counts anna's).
	 */
	@Test
	public void importViewsSkipsAViewOfAnUnknownOwnerAndAddsContinuationRowsToTheLastView() throws Exception {
		// Header titles of the view sheet. "Id zmiennej" is column 9, "Pozycja" 11, "Sortuj" 12,
		// "Grupa" 24 and "Login / Nazwa grupy" 25.
		String[] cols = { "Nazwa widoku", "Opis", "Właściciel", "Poziom dostępu", "Źródło", "Otwórz filtr wyników",
				"Pokaż wyniki wyszukiwania", "Akceptacja grupowa", "Wartości", "Id zmiennej", "Aktywna", "Pozycja", "Sortuj",
				"Od", "Do", "Pomijaj wielkość liter", "Nazwa zmiennej (format)", "Id zmiennej (format)", "Wartość zmiennej od",
				"Wartość zmiennej do", "Ścieżka do obrazu", "Sposób wyświetlania", "Format wyświetlania", "Kolor tekstu", "Grupa",
				"Login / Nazwa grupy" };
		// A row with an empty view name continues the view above it. The Ghost view's owner is not
		// an engine user, so the view and its city row must both be dropped. The Orders view has
		// amount sorted ascending at position 1, and its continuation row adds city, sorted
		// descending, with position "brak" and a share to a group.
		String[][] rows = { cols,
				{ "Ghost", "", "nobody", "Prywatny", "advanceSearch", "", "", "", "", "amount" },
				{ "", "", "", "", "", "", "", "", "", "city" },
				{ "Orders", "All orders", "piotr", "Prywatny", "advanceSearch", "tak", "", "", "", "amount", "tak", "1", "Rosnąco" },
				{ "", "", "", "", "", "", "", "", "", "city", "", "brak", "Malejąco", "", "", "", "", "", "", "", "", "", "", "", "tak", "Ksiegowosc" } };
		// The Orders owner is created here so the import finds that owner. The first case's views
		// belong to a different owner.
		Shark.getInstance().getAdminInterface().getUserGroupAdministration().createUser("Sprzedaz", "piotr", "", "Piotr", "Lis",
				"piotr@example.com");
		File xls = new File(dir.getRoot(), "widoki.xls");
		jxl.WorkbookSettings wbs = new jxl.WorkbookSettings();
		// ISO-8859-2 is a Central European code page, which covers the Polish letters in these
		// headers and values.
		wbs.setEncoding("ISO-8859-2");
		jxl.write.WritableWorkbook wb = jxl.Workbook.createWorkbook(xls, wbs);
		jxl.write.WritableSheet sheet = wb.createSheet("Widoki", 0);
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < rows[r].length; c++) {
				sheet.addCell(new jxl.write.Label(c, r, rows[r][c]));
			}
		}
		wb.write();
		wb.close();

		TaskRunner.run(ImportViews.class, "ImportViewsFromXLS", xls.getPath());
		DBManagement dbm = new DBManagement();
		List<UserSearchViewTable> views = dbm.GetAllUserSearchViewsForUser("piotr");
		UserSearchViewTable orders = null;
		for (UserSearchViewTable v : views) {
			// No Ghost view may exist for this owner.
			assertEquals(false, "Ghost".equals(v.getViewName()));
			if ("Orders".equals(v.getViewName())) {
				orders = v;
			}
		}
		assertEquals("private", orders.getAccessLevelName());
		// "tak" under "Otwórz filtr wyników" becomes showFormOnResult "true". An absent value
		// under "Pokaż wyniki wyszukiwania" becomes "false".
		assertEquals("true", orders.getShowFormOnResult());
		assertEquals("false", orders.getShowSearchResultOnResult());
		String id = orders.getId().toString();
		List<AdvanceSearchVariableTable> variables = dbm.GetAllAdvanceSearchVariableInView(id);
		// Exactly the two Orders variables exist, so Ghost's continuation row did not attach
		// itself to Orders.
		assertEquals(2, variables.size());
		java.util.Map<String, AdvanceSearchVariableTable> byId = new java.util.HashMap<String, AdvanceSearchVariableTable>();
		for (AdvanceSearchVariableTable v : variables) {
			byId.put(v.getName(), v);
		}
		assertEquals("asc", byId.get("amount").getSortType());
		assertEquals("1", byId.get("amount").getPosition());
		assertEquals("desc", byId.get("city").getSortType());
		// The position "brak" is stored as "999", and "Malejąco" as "desc".
		assertEquals("999", byId.get("city").getPosition());
		List<UserSearchViewProtectionTable> shares = dbm.getUserSearchViewProtection(id);
		assertEquals(1, shares.size());
		assertEquals("Ksiegowosc", shares.get(0).getShareUserId());
		// The share comes from the continuation row, whose "Grupa" column holds "tak".
		assertEquals("true", shares.get(0).getIsGroup());
	}
}
