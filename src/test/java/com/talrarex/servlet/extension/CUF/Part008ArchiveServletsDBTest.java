package com.talrarex.servlet.extension.CUF;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrarex.CUF.Part008Db;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.util.TestBeans;

import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Part 008's servlets that tell a form about the archive's document classes, on the program's database. */
public class Part008ArchiveServletsDBTest {

	private static final String SCHEMA = "test_h008_archive_servlets";
	private static SessionFactory sf;
	private static TestBeans beans;
	private static long invoices;

	@BeforeClass
	public static void start() throws Exception {
		sf = Part008Db.start(SCHEMA, new String[] { "hbm/Right.hbm.xml", "hbm/IndexTable.hbm.xml", "hbm/ActionTable.hbm.xml" },
				com.valdador.pwfl.archive.DocumentClass.class, com.valdador.pwfl.archive.DocumentClassIndex.class,
				com.valdador.pwfl.archive.DocumentClassAction.class, com.valdador.pwfl.archive.Directory.class,
				com.valdador.pwfl.archive.Device.class, com.valdador.pwfl.archive.WfFile.class,
				com.valdador.pwfl.archive.WfFileVersion.class, com.valdador.pwfl.workflow.activity.ActivityDocument.class,
				com.valdador.pwfl.workflow.process.ProcessEntity.class, com.valdador.pwfl.workflow.activity.ActivityEntity.class,
				com.valdador.pwfl.workflow.activity.ActivityStateEntity.class, com.valdador.pwfl.workflow.activity.ActivityAssignment.class,
				com.valdador.pwfl.workflow.process.ProcessDefinition.class, com.valdador.pwfl.administration.user.User.class,
				com.valdador.pwfl.administration.user.UserGroup.class, com.valdador.pwfl.administration.user.Domain.class,
				com.valdador.pwfl.administration.structure.Position.class,
				com.valdador.pwfl.administration.structure.OrganizationalUnit.class,
				com.valdador.pwfl.administration.structure.Role.class);
		beans = TestBeans.install("dataSource", DataSourceFactory.getDataSource());
		invoices = docClass("Faktury");
		docClass("Umowy");
		Authorization.addRight(RightTreeBuilder.builder().system().archive().docClasses().custom(String.valueOf(invoices))
				.custom("read").build(), "jkowal", false);
	}

	private static long docClass(String name) {
		DocClassTable dc = new DocClassTable(name, "opis", "", "", null, "false", "false");
		dc.setCipherAlgorithm("");
		dc.setKeyLength(0L);
		dc.setDocClassIndex("false");
		dc.setDocClassOrderId(0L);
		return new DBManagement().addDocClass(dc);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (beans != null) {
			beans.close();
		}
		Part008Db.stop(SCHEMA, sf);
	}

	@Test
	public void getAvailableDocClassesListsTheClassesTheUserMaySearch() throws Exception {
		String json = CufStoredSettingsServletsDBTest.call(new GetAvailableDocClasses(), null, "userId", "jkowal");
		assertTrue(json, json.contains("\"success\":true"));
		assertTrue(json, json.contains("\"searchIn\":[{\"docClassName\":\"Faktury\""));
		assertFalse(json, json.contains("Umowy"));
	}

	@Test
	public void checkDocClassGivesTheIdOfTheNamedClass() throws Exception {
		String answer = CufStoredSettingsServletsDBTest.call(new CheckDocClass(), null, "docClassName", "Faktury");
		assertTrue(answer, answer.contains(String.valueOf(invoices)));
		String none = CufStoredSettingsServletsDBTest.call(new CheckDocClass(), null, "docClassName", "Brak");
		assertTrue(none, none.contains("-1"));
	}

	@Test
	public void checkDocClassProtectionLetsTheMembersOfAGroupWithTheReleaseRightAdd() throws Exception {
		java.util.Map<String, String> groupOf = new java.util.HashMap<String, String>();
		groupOf.put("anna", "Ksiegowosc");
		groupOf.put("piotr", "Magazyn");
		TestBeans users = TestBeans.install("dataSource", DataSourceFactory.getDataSource(), "userService",
				java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
						new Class<?>[] { com.valdador.pwfl.administration.user.UserService.class }, (p, m, a) -> {
							com.valdador.pwfl.administration.user.User u = new com.valdador.pwfl.administration.user.User((String) a[0], "");
							u.setGroups(new java.util.HashSet<com.valdador.pwfl.administration.user.UserGroup>(java.util.Collections.singleton(
									new com.valdador.pwfl.administration.user.UserGroup(groupOf.get(a[0])))));
							return u;
						}));
		try {
			Authorization.addRight(RightTreeBuilder.builder().system().archive().docClasses().custom(invoices).release().build(),
					"Ksiegowosc", true);
			String anna = CufStoredSettingsServletsDBTest.call(new CheckDocClassProtection(), null, "userId", "anna", "docClassName", "Faktury");
			assertTrue(anna, anna.contains("\"success\":true"));
			String piotr = CufStoredSettingsServletsDBTest.call(new CheckDocClassProtection(), null, "userId", "piotr", "docClassName", "Faktury");
			assertTrue(piotr, piotr.contains("\"success\":false"));
		} finally {
			users.close();
		}
	}
}
