package com.talrarex.CUF.util.PlannedExternalTask;

import static org.junit.Assert.assertEquals;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewProtectionTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.variableDistinguish.VariableDistinguishDB;
import com.talrarex.database.variableDistinguish.VariableDistinguishTable;
import com.talrarex.util.part002.Part002Db;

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

	private static Part002Db db;

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		db = Part002Db.start("test_r5p8_views", new Class<?>[] { UserSearchViewTable.class, AdvanceSearchVariableTable.class,
				UserSearchViewProtectionTable.class, VariableDistinguishTable.class }, new String[0], new String[0],
				Part006Tasks.runnerBeans("archiveStorageService", Part002Db.idle(com.valdador.pwfl.archive.ArchiveStorageService.class),
						"linkService", Part002Db.idle(com.valdador.pwfl.archive.LinkService.class), "positionFinder",
						Part002Db.idle(com.valdador.pwfl.administration.structure.PositionFinder.class)));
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
		UserSearchViewTable view = new UserSearchViewTable("Invoices", "Open invoices", "private", "advanceSearch", "anna", null);
		view.setShowFormOnResult("true");
		String viewId = String.valueOf(dbm.addUserSearchView(view));
		dbm.addAdvanceSearchVariable(new AdvanceSearchVariableTable(viewId, "amount", "100", "", "desc", "2", "on", ""));
		VariableDistinguishDB.addVariableDistinguish(
				new VariableDistinguishTable(viewId, "", "amount", "Amount", "red", "text", "", "1000", null));
		dbm.addUserSearchViewProtection(new UserSearchViewProtectionTable(viewId, "accounting", "true"));

		File xls = new File(dir.getRoot(), "CUF_widoki.xls");
		Part006Tasks.run(ExportViews.class, "ExportViewsToXLS", xls.getPath());
		dbm.deleteUserSearchView(viewId);
		VariableDistinguishDB.deleteAllVariableDistinguish(viewId);
		assertEquals(0, dbm.GetAllUserSearchViewsForUser("anna").size());

		Part006Tasks.run(ImportSystemSettings.class, "ImportSystemSettingsFromXLSFiles", dir.getRoot().getPath() + "/");
		List<UserSearchViewTable> views = dbm.GetAllUserSearchViewsForUser("anna");
		assertEquals(1, views.size());
		UserSearchViewTable back = views.get(0);
		assertEquals("Invoices", back.getViewName());
		assertEquals("private", back.getAccessLevelName());
		assertEquals("true", back.getShowFormOnResult());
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
}
