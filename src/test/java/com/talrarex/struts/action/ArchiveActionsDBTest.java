/*
 * Tests archive actions against a database started by ProgramDb with Hibernate entities, a rights
 * mapping, SQL scripts and named services. The document protection service is a real
 * implementation, given its DAO and a query executor by reflection; document classes come from the
 * database, while file and archive storage services are proxies that record their calls into the
 * static lists checkedIn and storage. start saves two classes, Invoices and Contracts, and inserts
 * pm_rights rows for piotr, jan and admin. The sql helper reads and writes tables over its own
 * JDBC connection, so tests can check rows the actions changed. The tests share this state and the
 * static directories, device and call records.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talrarex.database.TestSchema;
import com.talrarex.struts.form.CheckInFileForm;
import com.talrarex.struts.form.ProtectionForm;
import com.talrarex.util.ProgramDb;
import com.talrarex.util.JobRunner;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentProtection;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.internal.DocumentProtectionDaoImpl;
import com.valdador.pwfl.archive.DocumentProtectionServiceImpl;
import com.valdador.pwfl.archive.util.DocumentDefinition;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.struts.upload.FormFile;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The 002 archive actions on the rights of pm_rights and the document classes: changing and removing rights, the
 * classes a user may see, the archive's tabs, removing a directory and checking in a file's new version.
 */
public class ArchiveActionsDBTest {

	private static ProgramDb db;
	private static long invoicesId;
	private static long contractsId;
	/**
	 * Arguments of each call made on the file service proxy, in order, checked by the check-in
	 * tests.
	 */
	private static final List<Object[]> checkedIn = new ArrayList<>();
	/**
	 * One "methodName firstArgument" entry for each archive storage call outside the three that
	 * return directories, in call order.
	 */
	private static final List<Object> storage = new ArrayList<>();
	/**
	 * The device starts with 1000 free, and directory 10 has size 300, so removing it should leave
	 * 1300 free.
	 */
	private static final Device disk = new Device(1L);
	private static final Directory empty = new Directory(10L);
	/**
	 * Directory 11 is the one with a subdirectory (10), so removing it is refused.
	 */
	private static final Directory parent = new Directory(11L);

	@BeforeClass
	public static void start() throws Exception {
		DocumentProtectionServiceImpl protections = new DocumentProtectionServiceImpl();
		// The real service gets its DAO by reflection; its query executor is set below, once the
		// session factory exists.
		ReflectionTestUtils.setField(protections, "dao", new DocumentProtectionDaoImpl());
		disk.setDeviceFreeSpace(1000L);
		empty.setDevice(disk);
		empty.setDirectorySize(300L);
		empty.setDocClasses(new HashSet<DocumentClass>());
		parent.setDevice(disk);
		parent.setDocClasses(new HashSet<DocumentClass>());
		// Besides the schema, ProgramDb registers the services the actions look up by name; the
		// protection service runs inside a transaction, and the user settings service is idle.
		db = ProgramDb.start("test_archive_actions", new Class<?>[] { DocumentProtection.class, DocumentClass.class,
				com.valdador.pwfl.archive.DocumentClassIndex.class, com.valdador.pwfl.archive.DocumentClassAction.class, Directory.class,
				Device.class, com.valdador.pwfl.archive.WfFile.class, com.valdador.pwfl.archive.WfFileVersion.class,
				com.valdador.pwfl.workflow.activity.ActivityDocument.class, com.valdador.pwfl.workflow.process.ProcessEntity.class,
				com.valdador.pwfl.workflow.activity.ActivityEntity.class, com.valdador.pwfl.workflow.activity.ActivityStateEntity.class,
				com.valdador.pwfl.workflow.activity.ActivityAssignment.class, com.valdador.pwfl.workflow.process.ProcessDefinition.class,
				com.valdador.pwfl.administration.user.User.class, com.valdador.pwfl.administration.user.UserGroup.class,
				com.valdador.pwfl.administration.user.Domain.class, com.valdador.pwfl.administration.structure.Position.class,
				com.valdador.pwfl.administration.structure.OrganizationalUnit.class, com.valdador.pwfl.administration.structure.Role.class },
				new String[] { "hbm/Right.hbm.xml" },
				new String[] { "src/main/resources/sql/10-shark.sql", "src/main/resources/sql/20-rights.sql" },
				"documentProtectionService", ProgramDb.inTransaction(com.valdador.pwfl.archive.DocumentProtectionService.class, protections),
				"userSettingsService", ProgramDb.idle(com.valdador.pwfl.administration.user.UserSettingsService.class),
				"documentClassService", JobRunner.proxy(DocumentClassService.class, (m, a) -> db.all(DocumentClass.class)),
				"fileService", JobRunner.proxy(FileService.class, (m, a) -> checkedIn.add(a) ? 77L : null),
				"archiveStorageService", JobRunner.proxy(ArchiveStorageService.class, (m, a) -> {
					// Dispatches on the method name: directory 10 resolves to empty and any other
					// id to parent; only 11 has a subdirectory. All other calls, such as updates
					// and deletes, are recorded and return null.
					switch (m) {
					case "getDirectory":
						return (Long) a[0] == 10L ? empty : parent;
					case "getSubDirectories":
						return (Long) a[0] == 11L ? Arrays.asList(empty) : Collections.emptyList();
					case "findDirectoriesByCriteria":
						return Arrays.asList(empty, parent);
					default:
						storage.add(m + " " + a[0]);
						return null;
					}
				}));
		// Needs db.sessionFactory, which exists only after ProgramDb.start, so it is set on the
		// service afterwards.
		com.valdador.pwfl.util.QueryExecutorImpl executor = new com.valdador.pwfl.util.QueryExecutorImpl();
		executor.setSessionFactory(db.sessionFactory);
		ReflectionTestUtils.setField(protections, "ex", executor);
		DocumentClass invoices = new DocumentClass();
		invoices.setName("Invoices");
		invoices.setDescription("");
		invoices.setIndexing(true);
		invoicesId = (Long) db.save(invoices);
		DocumentClass contracts = new DocumentClass();
		contracts.setName("Contracts");
		contracts.setDescription("");
		contractsId = (Long) db.save(contracts);
		// piotr gets a right of type 1 on Invoices only, jan gets system.admin and
		// system.archive.links, and admin gets the root "system" right.
		sql("insert into pm_rights (is_resource_a_group, right_level, resource_id, right_type) values "
				+ "(false, 'system.archive.docclasses." + invoicesId + "', 'piotr', 1), (false, 'system.admin', 'jan', 0), "
				+ "(false, 'system.archive.links', 'jan', 0), (false, 'system', 'admin', 0)");
	}

	@AfterClass
	public static void stop() throws Exception {
		if (db != null) {
			db.close();
		}
	}

	/**
	 * Runs one statement on a new connection and returns the first column of every row, sorted so
	 * tests can compare with an ordered list. An update, or a query with no rows, gives an empty
	 * list.
	 */
	private static List<String> sql(String statement) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection c = DriverManager.getConnection(TestSchema.url(db.schema), TestSchema.USER, TestSchema.PASSWORD);
				Statement s = c.createStatement()) {
			if (s.execute(statement)) {
				ResultSet rs = s.getResultSet();
				while (rs.next()) {
					rows.add(rs.getString(1));
				}
			}
		}
		Collections.sort(rows);
		return rows;
	}

	@Test
	public void aDeleteRightOnAClassGivesItsLowerRightsAndStoresTheInCondition() throws Exception {
		// ola is given the delete level on Contracts, with the right to add documents and an IN
		// condition on the index with id 2.
		ProtectionForm form = new ProtectionForm();
		form.setUserName("ola");
		form.setIsGroup("false");
		form.setRightLevel("delete");
		form.setAddDocument(true);
		form.setConditionRight(true);
		form.setConditionType("compareValues");
		form.setIndexId("2");
		form.setVarOperator("IN");
		// The trailing newline adds no value, and the apostrophe tests quoting: the values become
		// 'FV/1' and 'O''Brien' in the stored condition.
		form.setIndexValues("FV/1\nO'Brien\n");
		MockHttpServletRequest request = ProgramDb.request("admin");
		request.setParameter("docclassId", String.valueOf(contractsId));
		assertEquals("showNewDocClassProtections", new ChangeDocClassProtectionAction()
				.execute(ProgramDb.mapping("showNewDocClassProtections", "disconnect"), form, request, new MockHttpServletResponse()).getName());
		String level = "system.archive.docclasses." + contractsId;
		// Besides the class's delete right, ola is expected to get every parent level up to
		// "system" and the lower levels modify, read and release; the list is sorted as sql
		// returns it.
		assertEquals(Arrays.asList("system", "system.archive", "system.archive.docclasses", level, level + ".delete", level + ".modify",
				level + ".read", level + ".release"),
				sql("select right_level from pm_rights where resource_id = 'ola'"));
		// Keeps the last protection belonging to ola, which is the one this test created.
		DocumentProtection condition = null;
		for (DocumentProtection p : db.all(DocumentProtection.class)) {
			condition = "ola".equals(p.getUserId()) ? p : condition;
		}
		// Index id "2" is padded to idx0002, the operator is kept, and each value is quoted with
		// its apostrophe doubled.
		assertEquals("idx0002 IN ('FV/1','O''Brien')", condition.getCondition());
		assertEquals("success", request.getAttribute("messageType"));
	}

	@Test
	public void removingTheSystemRightsOfAUserTakesAllOfThemAndListsTheRest() throws Exception {
		MockHttpServletRequest request = ProgramDb.request("admin");
		request.setParameter("userId", "jan");
		request.setParameter("isGroup", "false");
		assertEquals("showFlatSystemProtection", new DeleteFlatSystemProtectionAction()
				.execute(ProgramDb.mapping("showFlatSystemProtection"), null, request, new MockHttpServletResponse()).getName());
		// Every pm_rights row of jan is gone, including system.archive.links as well as
		// system.admin.
		assertEquals(Collections.emptyList(), sql("select right_level from pm_rights where resource_id = 'jan'"));
		assertTrue(request.getAttribute("alSystemProtection") instanceof List);
		assertEquals(Boolean.TRUE, request.getAttribute("auditSuccess"));
	}

	@Test
	public void aUserWhoIsNoAdministratorCannotRemoveAnothersSystemRights() throws Exception {
		// Gives ewa a row of her own so the test can show that it stays.
		sql("insert into pm_rights (is_resource_a_group, right_level, resource_id, right_type) values (false, 'system.reports', 'ewa', 0)");
		MockHttpServletRequest request = ProgramDb.request("piotr");
		request.setParameter("userId", "ewa");
		request.setParameter("isGroup", "false");
		// piotr holds only a class right, so he is sent to "welcome" and nothing is deleted.
		assertEquals("welcome", new DeleteFlatSystemProtectionAction()
				.execute(ProgramDb.mapping("showFlatSystemProtection", "welcome"), null, request, new MockHttpServletResponse()).getName());
		assertEquals(Arrays.asList("system.reports"), sql("select right_level from pm_rights where resource_id = 'ewa'"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aUserSeesTheClassesHeHasARightToAndTheAdministratorAll() throws Exception {
		MockHttpServletRequest request = ProgramDb.request("piotr");
		assertEquals("showDocClasses", new DocClassesAction()
				.execute(ProgramDb.mapping("showDocClasses", "welcome"), null, request, new MockHttpServletResponse()).getName());
		List<DocumentClass> classes = (List<DocumentClass>) request.getAttribute("alDocClasses");
		// piotr's only right is on Invoices, so Contracts is filtered out of the service's two
		// classes.
		assertEquals(1, classes.size());
		assertEquals("Invoices", classes.get(0).getName());
		// The administrator's "system" right covers both saved classes.
		assertEquals(2, new DocClassesAction().GetDocClasses(ProgramDb.request("admin"), "admin").size());
	}

	@Test
	public void theArchiveOpensOnTheFirstTabTheUserMayUse() throws Exception {
		MockHttpServletRequest admin = ProgramDb.request("admin");
		assertEquals("showArchiveViews", new ShowArchiveViewsAction()
				.execute(ProgramDb.mapping("showArchiveViews", "disconnect"), null, admin, new MockHttpServletResponse()).getName());
		// The administrator may use every tab, so the view opens on docClasses with each flag as
		// the string "true".
		assertEquals("docClasses", admin.getAttribute("defaultTab"));
		assertEquals("true", admin.getAttribute("Links"));
		assertEquals("true", admin.getAttribute("Release"));
		MockHttpServletRequest piotr = ProgramDb.request("piotr");
		new ShowArchiveViewsAction().execute(ProgramDb.mapping("showArchiveViews"), null, piotr, new MockHttpServletResponse());
		// piotr has no tab flags set beyond "false", the DocClasses attribute is not set at all,
		// and the view opens on "search".
		assertEquals("search", piotr.getAttribute("defaultTab"));
		assertNull(piotr.getAttribute("DocClasses"));
		assertEquals("false", piotr.getAttribute("Release"));
	}

	@Test
	public void aDirectoryIsRemovedAndItsSpaceFreedUnlessOthersLieUnderIt() throws Exception {
		MockHttpServletRequest refused = ProgramDb.request("admin");
		refused.setParameter("directoryId", "11");
		// Directory 11 has directory 10 under it, so the action reports an error and must make no
		// storage call.
		new DeleteDirectoryAction().execute(ProgramDb.mapping("showNewDirectories"), null, refused, new MockHttpServletResponse());
		assertEquals("error", refused.getAttribute("messageType"));
		assertTrue(storage.isEmpty());
		MockHttpServletRequest request = ProgramDb.request("admin");
		request.setParameter("directoryId", "10");
		assertEquals("showNewDirectories", new DeleteDirectoryAction()
				.execute(ProgramDb.mapping("showNewDirectories"), null, request, new MockHttpServletResponse()).getName());
		assertEquals("success", request.getAttribute("messageType"));
		// The device's 1000 free plus directory 10's 300 gives 1300.
		assertEquals(Long.valueOf(1300), disk.getDeviceFreeSpace());
		// The device is updated before the directory is deleted, both through the recording proxy.
		assertEquals(Arrays.asList("updateDevice " + disk, "deleteDirectory 10"), storage);
		// After the deletion the list comes from findDirectoriesByCriteria, which the proxy
		// answers with both directories.
		assertEquals(2, ((List<?>) request.getAttribute("alDirectories")).size());
	}

	@Test
	public void aCheckedInFileBecomesANewVersionOfItsParentAndTheArchiveIsShown() throws Exception {
		CheckInFileForm form = new CheckInFileForm();
		// A proxy file that answers only its name and a one-byte stream; every other method
		// returns null.
		form.setTheFile(JobRunner.proxy(FormFile.class, (m, a) -> m.equals("getFileName") ? "umowa-v2.pdf"
				: m.equals("getInputStream") ? new ByteArrayInputStream(new byte[] { 1 }) : null));
		form.setFileId(501L);
		form.setDescription("druga wersja");
		form.setComment("poprawki");
		MockHttpServletRequest request = ProgramDb.request("anna");
		assertEquals("showArchiveViews", new CheckInFileSubmitAction()
				.execute(ProgramDb.mapping("showArchiveViews", "checkInFile"), form, request, new MockHttpServletResponse()).getName());
		// The first recorded file-service call carries the document definition, then the id of the
		// file it is a new version of, then the comment.
		DocumentDefinition definition = (DocumentDefinition) checkedIn.get(0)[0];
		assertEquals("umowa-v2.pdf", definition.getFileName());
		assertEquals("anna", definition.getUserName());
		assertEquals(501L, checkedIn.get(0)[1]);
		assertEquals("poprawki", checkedIn.get(0)[2]);
	}

	@Test
	public void aFileCheckedInFromATaskReturnsToThatTask() throws Exception {
		CheckInFileForm form = new CheckInFileForm();
		form.setTheFile(JobRunner.proxy(FormFile.class, (m, a) -> m.equals("getFileName") ? "umowa-v3.pdf"
				: m.equals("getInputStream") ? new ByteArrayInputStream(new byte[] { 1 }) : null));
		form.setFileId(501L);
		form.setProcessId("proc_7");
		form.setActivityId("act_3");
		// With forward "task" the action is expected to hand the process and activity on to the
		// request, as processKey and activityId.
		form.setForward("task");
		MockHttpServletRequest request = ProgramDb.request("anna");
		new CheckInFileSubmitAction().execute(ProgramDb.mapping("showArchiveViews", "checkInFile", "showActivity", "showMessage"), form,
				request, new MockHttpServletResponse());
		assertEquals("proc_7", request.getAttribute("processKey"));
		assertEquals("act_3", request.getAttribute("activityId"));
		// Empties the shared record of file-service calls that the check-in tests read.
		checkedIn.clear();
	}
}
