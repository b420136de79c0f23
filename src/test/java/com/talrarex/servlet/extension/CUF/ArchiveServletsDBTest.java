/*
 * Starts a schema through CufDb with the listed Hibernate mapping files and entity classes, and
 * installs the data source and a transaction manager as beans. Setup creates two document classes
 * through DBManagement and grants a test user read on the first only. Tests call each servlet
 * through CufStoredSettingsServletsDBTest.call and check substrings or fields of the answer. Some
 * tests add their own class, index, action, process or files to the shared schema, and one briefly
 * installs a stub user service. The invoices id set in setup is read by several tests.
 */
package com.talrarex.servlet.extension.CUF;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrarex.CUF.CufDb;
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
public class ArchiveServletsDBTest {

	private static final String SCHEMA = "test_h008_archive_servlets";
	private static SessionFactory sf;
	private static TestBeans beans;
	/**
	 * This holds the id of "Faktury", used for rights, lookups and file attachment.
	 */
	private static long invoices;

	@BeforeClass
	public static void start() throws Exception {
		sf = CufDb.start(SCHEMA, new String[] { "hbm/Right.hbm.xml", "hbm/IndexTable.hbm.xml", "hbm/ActionTable.hbm.xml" },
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
		org.springframework.orm.hibernate4.HibernateTransactionManager tm = com.talrarex.database.TestSchema.transactionManager(sf);
		// The data source and the transaction manager over sf are registered under these names for
		// the code under test.
		beans = TestBeans.install("dataSource", DataSourceFactory.getDataSource(), "transactionManager", tm);
		invoices = docClass("Faktury");
		docClass("Umowy");
		// The right path runs system, archive, docClasses, the invoices id, then "read". Only
		// "Faktury" gets it, which is why "Umowy" must stay out of the available list.
		Authorization.addRight(RightTreeBuilder.builder().system().archive().docClasses().custom(String.valueOf(invoices))
				.custom("read").build(), "jkowal", false);
	}

	/**
	 * The helper fills the remaining class fields with an empty cipher, a zero key length,
	 * indexing "false" and order 0, and returns the id from addDocClass.
	 */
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
		// The null check lets teardown still stop the schema when setup failed before the beans
		// were installed.
		if (beans != null) {
			beans.close();
		}
		CufDb.stop(SCHEMA, sf);
	}

	@Test
	public void getAvailableDocClassesListsTheClassesTheUserMaySearch() throws Exception {
		// The call passes null in the second argument, then name/value parameter pairs. The user
		// may search only "Faktury".
		String json = CufStoredSettingsServletsDBTest.call(new GetAvailableDocClasses(), null, "userId", "jkowal");
		assertTrue(json, json.contains("\"success\":true"));
		assertTrue(json, json.contains("\"searchIn\":[{\"docClassName\":\"Faktury\""));
		assertFalse(json, json.contains("Umowy"));
	}

	@Test
	public void checkDocClassGivesTheIdOfTheNamedClass() throws Exception {
		// An existing name yields its id, and an unknown name yields -1.
		String answer = CufStoredSettingsServletsDBTest.call(new CheckDocClass(), null, "docClassName", "Faktury");
		assertTrue(answer, answer.contains(String.valueOf(invoices)));
		String none = CufStoredSettingsServletsDBTest.call(new CheckDocClass(), null, "docClassName", "Brak");
		assertTrue(none, none.contains("-1"));
	}

	@Test
	public void checkDocClassFillsTheIndexFromTheProcessOnlyForTheUserOfTheTask() throws Exception {
		// The new class gets an index "uwagi" and a "rewriteIdxFromProcessToDoc" action whose
		// mapping "indexId=comment" ties that index to the process variable comment. The sample
		// process starts with comment = "pilne", and ids holds the process id then the activity
		// id. The same request must return the value when made as "tester" and must not when made
		// as "jan".
		long orders = docClass("Zlecenia");
		long index = new DBManagement().addIndex(new com.talrarex.database.IndexTable(orders, "uwagi", "", "string", ""));
		new DBManagement().addAction(new com.talrarex.database.ActionTable(orders, "uwagi", "", "rewriteIdxFromProcessToDoc",
				"sample_process", index + "=comment"));
		org.enhydra.shark.Shark.getInstance().getProperties().setProperty("SchedulerToolAgent.sharkUsername", "\"admin\"");
		String[] ids = CufDb.startSample(java.util.Collections.<String, Object>singletonMap("comment", "pilne"));
		String tester = CufStoredSettingsServletsDBTest.call(new CheckDocClass(), "tester", "docClassName", "Zlecenia", "processId", ids[0],
				"activityId", ids[1]);
		assertTrue(tester, tester.contains("\"indexValue\":\"pilne\""));
		String jan = CufStoredSettingsServletsDBTest.call(new CheckDocClass(), "jan", "docClassName", "Zlecenia", "processId", ids[0],
				"activityId", ids[1]);
		assertFalse(jan, jan.contains("pilne"));
	}

	@Test
	public void checkDocClassProtectionLetsTheMembersOfAGroupWithTheReleaseRightAdd() throws Exception {
		// The map gives each user one group. The stub user service answers every call with a User
		// named by the first argument, in that user's mapped group.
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
			// The release right goes to "Ksiegowosc", so anna (in it) passes and piotr (in
			// "Magazyn") fails. The finally block closes the stub beans whatever the assertions
			// do.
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

	@Test
	public void getDocumentsForProcessListsTheFilesAttachedInTheActivity() throws Exception {
		// The sample starts with no variables. The file is saved under the invoices class, given a
		// row in that class's index table (created only when absent), and attached to the process
		// and activity through pm_activity_document. The process and activity are found by their
		// ids.
		String[] ids = CufDb.startSample(null);
		org.hibernate.Session s = sf.openSession();
		s.beginTransaction();
		com.valdador.pwfl.archive.WfFile file = new com.valdador.pwfl.archive.WfFile();
		file.setFileName("faktura.pdf");
		file.setSystemFileName("f1");
		file.setPath("/tmp/");
		file.setFileDate(new java.util.Date());
		file.setDocumentClass((com.valdador.pwfl.archive.DocumentClass) s.get(com.valdador.pwfl.archive.DocumentClass.class, invoices));
		s.save(file);
		s.createSQLQuery("create table if not exists pm_idx000" + invoices + " (id bigserial primary key, fileid int8 unique, "
				+ "expiretion_date timestamp, expired integer default 0)").executeUpdate();
		s.createSQLQuery("insert into pm_idx000" + invoices + " (fileid) values (:file)").setParameter("file", file.getId()).executeUpdate();
		s.createSQLQuery("insert into pm_activity_document (process, activity, fileid, date, addedhere) select p.oid, a.oid, :file, now(), true"
				+ " from processes p, activities a where p.id = :p and a.id = :a").setParameter("file", file.getId())
				.setParameter("p", ids[0]).setParameter("a", ids[1]).executeUpdate();
		s.getTransaction().commit();
		s.close();
		// With both ids the answer must have status 0 and exactly one data row naming the file.
		// Without activityId it must say so.
		String json = CufStoredSettingsServletsDBTest.call(new GetDocumentsForProcess(), null, "processId", ids[0], "activityId", ids[1]);
		org.json.JSONObject answer = new org.json.JSONObject(json);
		assertTrue(json, answer.getInt("status") == 0);
		assertTrue(json, answer.getJSONArray("data").length() == 1 && json.contains("faktura.pdf"));
		String missing = CufStoredSettingsServletsDBTest.call(new GetDocumentsForProcess(), null, "processId", ids[0]);
		assertTrue(missing, missing.contains("Nie podano activityId"));
	}
}
