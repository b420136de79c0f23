/*
 * Runs the CUF archive servlets, the ArchiveServices lookups and one planned import task against a
 * real schema built once for the whole class. create() makes the tables and installs beans, then
 * stores two document classes and two files with their index rows. The documentClassService and
 * fileService beans are dynamic proxies: they answer only the methods named in their handlers and
 * record what they receive in changedIndexes, archived and detached, which later tests read back.
 * All tests share these static collections and the rows made in create(); the move test, for
 * example, takes movedFileId out of "Faktury" for good.
 */
package com.talrarex.CUF.util.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Date;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.orm.hibernate4.HibernateTransactionManager;

import com.talrarex.database.TestSchema;
import com.talrarex.database.hibernate.SpringOrThreadSessionContext;
import com.talrarex.servlet.extension.CUF.GetDocumentComment;
import com.talrarex.servlet.extension.CUF.SaveDocumentComment;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassAction;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.WfFileVersion;
import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.workflow.activity.ActivityDocument;
import com.valdador.pwfl.workflow.activity.ActivityAssignment;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityStateEntity;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessEntity;

/**
 * The CUF archive servlets and planned tasks on the archive's tables: two document classes with an
 * index of the same name, their index tables pm_idx000&lt;classId&gt; and two stored files.
 */
public class ArchiveServicesDBTest {

	/**
	 * Schema name used by create() to build the schema, configuration and data source, and by
	 * drop() to remove them.
	 */
	private static final String SCHEMA = "test_cuf_archive";

	private static SessionFactory sessionFactory;
	private static TestBeans beans;
	/**
	 * Id of faktura.pdf in "Faktury", whose processId index row holds proc_7; set only after the
	 * setup transaction commits.
	 */
	private static long fileId;
	/**
	 * Id of umowa.pdf, which starts in "Faktury" with processId proc_9 and is moved to "Umowy" by
	 * the move test.
	 */
	private static long movedFileId;
	/**
	 * Temporary directory that the documentClassService proxy gives as the full path of any class,
	 * so a moved file's stored content is expected to land here.
	 */
	private static File contractsDir;
	/** The index values the servlets gave the file service, by file id. */
	private static final java.util.Map<Long, java.util.Map<?, ?>> changedIndexes = new java.util.HashMap<>();
	/** What the planned tasks gave the file saver to archive. */
	private static final java.util.List<com.valdador.pwfl.archive.util.DocumentDefinition> archived = new java.util.ArrayList<>();
	/** The files the servlets detached, as "fileId@processId". */
	private static final java.util.List<String> detached = new java.util.ArrayList<>();

	/**
	 * Order matters: the schema and its rights script come first, then the mapped configuration,
	 * session factory, data source and transaction manager, then the beans, and only then the rows
	 * that the beans and tests need.
	 */
	@BeforeClass
	public static void create() throws Exception {
		TestSchema.create(SCHEMA, "src/main/resources/sql/20-rights.sql");
		// Maps every entity the archive code touches plus the IndexTable and Right resource
		// mappings, and makes SpringOrThreadSessionContext resolve the current session.
		Configuration cfg = TestSchema.configuration(SCHEMA, "create", WfFile.class, WfFileVersion.class,
				DocumentClass.class, DocumentClassIndex.class, DocumentClassAction.class, Directory.class, Device.class,
				ActivityDocument.class, ProcessEntity.class, ActivityEntity.class, ActivityStateEntity.class, ActivityAssignment.class,
				ProcessDefinition.class, User.class,
				UserGroup.class, Domain.class, Position.class, OrganizationalUnit.class, Role.class,
				com.talrarex.database.files.Files.class)
				.addResource("hbm/IndexTable.hbm.xml").addResource("hbm/Right.hbm.xml")
				.setProperty("hibernate.current_session_context_class", SpringOrThreadSessionContext.class.getName());
		sessionFactory = TestSchema.sessionFactory(cfg);
		TestSchema.bindDataSource(SCHEMA);
		HibernateTransactionManager tm = TestSchema.transactionManager(sessionFactory);
		contractsDir = Files.createTempDirectory("contracts").toFile();
		beans = TestBeans.install("workflowComponentRegistry", new com.valdador.pwfl.workflow.component.WorkflowComponentRegistry(),
				"pluginClassLoaderRegistry", new com.valdador.pwfl.reflection.PluginClassLoaderRegistry(),
				"transactionManager", tm, "documentClassService", Proxy.newProxyInstance(
				DocumentClassService.class.getClassLoader(), new Class<?>[] { DocumentClassService.class }, (proxy, method, args) -> {
					// Only getFullPathForDocClass is answered, whatever the class; any other call
					// on this service throws UnsupportedOperationException with the method's name,
					// so an unexpected use fails the test.
					if (method.getName().equals("getFullPathForDocClass")) {
						return contractsDir.getPath();
					}
					throw new UnsupportedOperationException(method.getName());
				}), "fileService", Proxy.newProxyInstance(com.valdador.pwfl.archive.FileService.class.getClassLoader(),
						new Class<?>[] { com.valdador.pwfl.archive.FileService.class }, (proxy, method, args) -> {
							// Records the index map by file id; a later call for the same file
							// replaces the earlier map, so each UpdateDocumentIndexes test reads
							// the entry its own call left.
							if (method.getName().equals("changeFileIndexes")) {
								changedIndexes.put((Long) args[0], (java.util.Map<?, ?>) args[1]);
								return null;
							}
							if (method.getName().equals("getFileSaver")) {
								// The saver proxy treats every method alike: it records its first
								// argument as a DocumentDefinition and returns null, so the import
								// test can count what was archived.
								return Proxy.newProxyInstance(com.valdador.pwfl.archive.FileSaver.class.getClassLoader(),
										new Class<?>[] { com.valdador.pwfl.archive.FileSaver.class }, (saver, add, added) -> {
											archived.add((com.valdador.pwfl.archive.util.DocumentDefinition) added[0]);
											return null;
										});
							}
							if (method.getName().equals("getFileInputStream")) {
								// Content is "content of " followed by the id argument, which the
								// extra-method test compares with the document's bytes.
								return new java.io.ByteArrayInputStream(("content of " + args[0]).getBytes());
							}
							if (method.getName().equals("detachFileFromProcess")) {
								// Stored as "fileId@processId", for example 5@proc_7, so one
								// string shows both arguments.
								detached.add(args[0] + "@" + args[1]);
								return null;
							}
							if (method.getName().equals("getFile")) {
								// Returns a new, unsaved file whose class is named "Faktury" for
								// any id; the detach test expects that name back as the servlet's
								// message.
								WfFile file = new WfFile();
								DocumentClass dc = new DocumentClass();
								dc.setName("Faktury");
								file.setDocumentClass(dc);
								return file;
							}
							throw new UnsupportedOperationException(method.getName());
						}));

		// Holds the stored contents f1 and f2; each file's path is this directory plus a
		// separator, so path followed by system file name gives the file on disk.
		File dir = Files.createTempDirectory("archive").toFile();
		Files.write(new File(dir, "f1").toPath(), "pdf".getBytes());
		// All setup rows go in one transaction; the table and column names below are built from
		// the ids that save() gives the class and index, so the saves must come first.
		Session s = sessionFactory.openSession();
		s.beginTransaction();
		DocumentClass dc = new DocumentClass();
		dc.setName("Faktury");
		s.save(dc);
		DocumentClassIndex idx = new DocumentClassIndex();
		idx.setName("processId");
		idx.setType(IndexType.STRING);
		idx.setDocumentClass(dc);
		s.save(idx);
		// Uploader "olka" is the owner the rights test expects to get full rights even without a
		// granted right.
		WfFile f = new WfFile();
		f.setFileName("faktura.pdf");
		f.setSystemFileName("f1");
		f.setPath(dir.getPath() + File.separator);
		f.setFileDate(new Date());
		f.setUploader("olka");
		f.setDocumentClass(dc);
		// Version 1 in state STATE_READY; the comment test expects GetVersionForFile to return
		// "1".
		WfFileVersion v = new WfFileVersion();
		v.setFile(f);
		v.setNewestFile(f);
		v.setVersion(1);
		v.setState("STATE_READY");
		f.setVersion(v);
		s.save(f);
		// Each class gets its own index table pm_idx000 followed by the class id, with one column
		// idx000 followed by the index id; with class id 3 and index id 4 that is table pm_idx0003
		// and column idx0004. fileid is unique, so a file has at most one row per class.
		s.createSQLQuery("create table pm_idx000" + dc.getId() + " (id bigserial primary key, fileid int8 unique, "
				+ "expiretion_date timestamp, expired integer default 0, idx000" + idx.getId() + " varchar(4000))").executeUpdate();
		// The processId value proc_7 for faktura.pdf, which the lookup and search tests find.
		s.createSQLQuery("insert into pm_idx000" + dc.getId() + " (fileid, idx000" + idx.getId() + ") values (:f, 'proc_7')")
				.setParameter("f", f.getId()).executeUpdate();
		// Second class whose index has the same name, processId, so a move can carry the value
		// over by name; its table starts empty.
		DocumentClass contracts = new DocumentClass();
		contracts.setName("Umowy");
		s.save(contracts);
		DocumentClassIndex contractIdx = new DocumentClassIndex();
		contractIdx.setName("processId");
		contractIdx.setType(IndexType.STRING);
		contractIdx.setDocumentClass(contracts);
		s.save(contractIdx);
		s.createSQLQuery("create table pm_idx000" + contracts.getId() + " (id bigserial primary key, fileid int8 unique, "
				+ "expiretion_date timestamp, expired integer default 0, idx000" + contractIdx.getId() + " varchar(4000))").executeUpdate();
		Files.write(new File(dir, "f2").toPath(), "doc".getBytes());
		// Stored in "Faktury" like faktura.pdf, but with no uploader and no version state.
		WfFile moved = new WfFile();
		moved.setFileName("umowa.pdf");
		moved.setSystemFileName("f2");
		moved.setPath(dir.getPath() + File.separator);
		moved.setFileDate(new Date());
		moved.setDocumentClass(dc);
		WfFileVersion mv = new WfFileVersion();
		mv.setFile(moved);
		mv.setNewestFile(moved);
		mv.setVersion(1);
		moved.setVersion(mv);
		s.save(moved);
		// The value proc_9 is looked up by the move test, first expected in "Umowy" and no longer
		// in "Faktury".
		s.createSQLQuery("insert into pm_idx000" + dc.getId() + " (fileid, idx000" + idx.getId() + ") values (:f, 'proc_9')")
				.setParameter("f", moved.getId()).executeUpdate();
		s.getTransaction().commit();
		s.close();
		// Ids are read only after commit and close, once the rows are stored.
		fileId = f.getId();
		movedFileId = moved.getId();
	}

	/**
	 * The null checks let the schema still be dropped when create() failed before the beans or
	 * session factory existed; beans close before the session factory.
	 */
	@AfterClass
	public static void drop() throws Exception {
		if (beans != null) {
			beans.close();
		}
		if (sessionFactory != null) {
			sessionFactory.close();
		}
		TestSchema.drop(SCHEMA);
	}

	/**
	 * Writes the comment through one servlet, then reads it back both through ArchiveServices and
	 * through the GetDocumentComment servlet.
	 */
	@Test
	public void saveDocumentCommentServletStoresTheCommentOnTheFilesVersion() throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/SaveDocumentComment");
		req.setParameter("fileId", String.valueOf(fileId));
		req.setParameter("comment", "do zapłaty");
		MockHttpServletResponse resp = new MockHttpServletResponse();
		new SaveDocumentComment().doGet(req, resp);
		assertTrue(resp.getContentAsString(), new JSONObject(resp.getContentAsString()).getBoolean("success"));
		assertEquals("do zapłaty", ArchiveServices.GetCommentForFile(String.valueOf(fileId)));
		assertEquals("1", ArchiveServices.GetVersionForFile(String.valueOf(fileId)));

		req = new MockHttpServletRequest("GET", "/GetDocumentComment");
		req.setParameter("fileId", String.valueOf(fileId));
		resp = new MockHttpServletResponse();
		new GetDocumentComment().doGet(req, resp);
		assertEquals("do zapłaty", new JSONObject(resp.getContentAsString()).getString("message"));
	}

	/**
	 * Expects the move to rewrite the file's class, carry proc_9 from Faktury's index table into
	 * Umowy's, copy f2 into contractsDir, and return false for a class name that doesn't exist.
	 */
	@Test
	public void moveDocumentCarriesTheFileAndTheIndexValuesOfTheSameNameIntoTheOtherClass() {
		String id = String.valueOf(movedFileId);
		assertTrue(ArchiveServices.MoveDocumentBetweenDocClasses(id, "Umowy", true, false));
		assertEquals("Umowy", ArchiveServices.GetDocClassNameForDocument(id));
		assertEquals(id, ArchiveServices.CheckIfDocumentExists("Umowy", new String[] { "processId=proc_9" }));
		assertEquals("-1", ArchiveServices.CheckIfDocumentExists("Faktury", new String[] { "processId=proc_9" }));
		assertTrue(new File(contractsDir, "f2").exists());
		assertFalse(ArchiveServices.MoveDocumentBetweenDocClasses(id, "Nieznana", true, false));
	}

	@Test
	public void documentVersionsGiveTheOlderVersionTheDocumentsIdAndIndexes() {
		// Makes two files sharing one version chain: both point at newest as their newest file,
		// with version 2 for newest and 1 for older.
		Session s = sessionFactory.openSession();
		s.beginTransaction();
		DocumentClass dc = (DocumentClass) s.createQuery("from DocumentClass where name = 'Faktury'").uniqueResult();
		WfFile newest = new WfFile(), older = new WfFile();
		for (WfFile f : new WfFile[] { newest, older }) {
			f.setDocumentClass(dc);
			f.setVersion(new WfFileVersion(f, "olka"));
			f.getVersion().setNewestFile(newest);
			f.getVersion().setVersion(f == newest ? 2 : 1);
			s.save(f);
		}
		// The class has exactly one index, processId, from create(), so the first index's column
		// is that one; only the newest file gets an index row.
		s.createSQLQuery("insert into pm_idx000" + dc.getId() + " (fileid, " + dc.getIndexes().iterator().next().getColumnName()
				+ ") values (:f, 'proc_11')").setParameter("f", newest.getId()).executeUpdate();
		s.getTransaction().commit();
		s.close();
		// Asked by the older file's id; versions[0] is expected to carry proc_11 although only the
		// newest has an index row, and both entries to report the same document id.
		com.talrarex.CUF.util.objects.PlusWorkflowDocument[] versions = ArchiveServices.GetDocumentVersions(String.valueOf(older.getId())).getVersions();
		assertEquals("proc_11", versions[0].getMIndexes().get("processId"));
		assertEquals(versions[1].getLDocumentId(), versions[0].getLDocumentId());
	}

	@Test
	public void documentsAreFoundByIndexNameAndValue() {
		// Misses give "-1", a non-numeric file id gives an empty class name, an unknown index name
		// gives null, and saving a comment on a missing file gives false.
		assertEquals(String.valueOf(fileId), ArchiveServices.CheckIfDocumentExists("Faktury", new String[] { "processId=proc_7" }));
		assertEquals("-1", ArchiveServices.CheckIfDocumentExists("Faktury", new String[] { "processId=proc_8" }));
		assertEquals("-1", ArchiveServices.CheckIfDocumentExists("Faktury", new String[] { "unknown=proc_7" }));
		assertEquals("Faktury", ArchiveServices.GetDocClassNameForDocument(String.valueOf(fileId)));
		assertEquals("", ArchiveServices.GetDocClassNameForDocument("x"));
		assertNull(ArchiveServices.GetIndexIdForDocClass("Faktury", "missing"));
		assertFalse(ArchiveServices.SaveCommentForFile("999999", "none"));
	}

	/**
	 * Same as the overload below, with no user in the session.
	 */
	private static JSONObject call(javax.servlet.http.HttpServlet servlet, String... params) throws Exception {
		return call(null, servlet, params);
	}

	/**
	 * Builds a POST named after the servlet's class, puts an optional username in the session and
	 * sets the parameters taken in name and value pairs, so an odd count throws
	 * ArrayIndexOutOfBoundsException. service() sends the POST to doPost, and the body must be
	 * JSON.
	 */
	private static JSONObject call(String user, javax.servlet.http.HttpServlet servlet, String... params) throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/" + servlet.getClass().getSimpleName());
		if (user != null) {
			req.getSession().setAttribute("username", user);
		}
		for (int i = 0; i < params.length; i += 2) {
			req.setParameter(params[i], params[i + 1]);
		}
		MockHttpServletResponse resp = new MockHttpServletResponse();
		servlet.service(req, resp);
		return new JSONObject(resp.getContentAsString());
	}

	@Test
	public void documentIndexesInfoGivesEachIndexsNameTypeAndValue() throws Exception {
		JSONObject answer = call(new com.talrarex.servlet.extension.CUF.GetDocumentIndexesInfo(), "fileId", String.valueOf(fileId));
		assertTrue(answer.toString(), answer.getBoolean("success"));
		JSONObject index = answer.getJSONArray("records").getJSONObject(0);
		assertEquals("processId", index.getString("name"));
		assertEquals("proc_7", index.getString("value"));
		// A non-numeric fileId is expected to give success false rather than an exception.
		assertFalse(call(new com.talrarex.servlet.extension.CUF.GetDocumentIndexesInfo(), "fileId", "x").getBoolean("success"));
	}

	@Test
	public void documentsInfoDescribesEachFileOfTheList() throws Exception {
		// Of "fileId,x" only the numeric id yields a record, so exactly one is expected.
		JSONObject answer = call(new com.talrarex.servlet.extension.CUF.GetDocumentsInfo(), "fileIds", fileId + ",x");
		assertTrue(answer.toString(), answer.getBoolean("success"));
		assertEquals(1, answer.getJSONArray("records").length());
		assertTrue(answer.toString(), answer.getJSONArray("records").getJSONObject(0).toString().contains("faktura.pdf"));
	}

	@Test
	public void updateDocumentIndexesGivesTheFileServiceTheValuesOfTheClasssIndexes() throws Exception {
		// hmMapping is expected to be split at ";" into pairs and each pair at its first "=":
		// "processId=proc=77" gives proc=77, "unknown=1" is dropped as no index of the class, and
		// "bad" has no "=". Only the processId index id remains, mapped to proc=77.
		JSONObject answer = call(new com.talrarex.servlet.extension.CUF.UpdateDocumentIndexes(), "fileId", String.valueOf(fileId),
				"hmMapping", "processId=proc=77;unknown=1;bad");
		assertTrue(answer.toString(), answer.getBoolean("success"));
		Long processIdIndex = ArchiveServices.GetIndexIdForDocClass("Faktury", "processId");
		assertEquals(java.util.Collections.singletonMap(processIdIndex, "proc=77"), changedIndexes.get(fileId));
	}

	@Test
	public void updateDocumentIndexesClearsAnIndexGivenWithAnEmptyValue() throws Exception {
		// An empty value is passed on as an empty string, not dropped.
		JSONObject answer = call(new com.talrarex.servlet.extension.CUF.UpdateDocumentIndexes(), "fileId", String.valueOf(fileId),
				"hmMapping", "processId=");
		assertTrue(answer.toString(), answer.getBoolean("success"));
		Long processIdIndex = ArchiveServices.GetIndexIdForDocClass("Faktury", "processId");
		assertEquals(java.util.Collections.singletonMap(processIdIndex, ""), changedIndexes.get(fileId));
	}

	@Test
	public void detachDocumentFromProcessDetachesTheFileAndNamesItsClass() throws Exception {
		JSONObject answer = call(new com.talrarex.servlet.extension.CUF.DetachDocumentFromProcess(), "sProcessId", "proc_7",
				"sActivityId", "act_1", "sFileId", String.valueOf(fileId));
		assertTrue(answer.toString(), answer.getBoolean("success"));
		assertEquals("Faktury", answer.getString("message"));
		// Exactly one detach is expected, since no other test calls DetachDocumentFromProcess with
		// a valid id.
		assertEquals(java.util.Arrays.asList(fileId + "@proc_7"), detached);
		// A non-numeric sFileId is expected to give the servlet's validation message instead of a
		// detach.
		answer = call(new com.talrarex.servlet.extension.CUF.DetachDocumentFromProcess(), "sProcessId", "proc_7", "sActivityId", "act_1",
				"sFileId", "x");
		assertEquals("Podany identyfikator pliku nie jest wartością liczbową.", answer.getString("message"));
	}

	/** An extra method for documents as a process names it: takes the documents of the files chosen; true when some. */
	public static class ExtraMethod {
		/**
		 * Static and never cleared, so it holds the process id and then the documents of every
		 * call in order.
		 */
		static final java.util.List<Object> seen = new java.util.ArrayList<>();

		/**
		 * Named by the test in the servlet's extraFuncClass parameter; returns true only when at
		 * least one document came in.
		 */
		public static boolean ExecuteExtraMethodForDocs(String processId, String activityId, java.util.ArrayList<?> documents) {
			seen.add(processId);
			seen.addAll(documents);
			return !documents.isEmpty();
		}
	}

	@Test
	public void executeExtraMethodForDocsGivesTheNamedClassTheDocumentsOfTheFiles() throws Exception {
		// Of the ids fileId, x and 999999, only fileId is expected to yield a document, so seen
		// holds the process id and one document.
		JSONObject answer = call(new com.talrarex.servlet.extension.CUF.ExecuteExtraMethodForDocs(), "processId", "proc_7", "activityId", "a1",
				"fileIds", fileId + ",x,999999", "extraFuncClass", ExtraMethod.class.getName());
		assertTrue(answer.getBoolean("success"));
		assertEquals(2, ExtraMethod.seen.size());
		assertEquals("proc_7", ExtraMethod.seen.get(0));
		com.talrarex.CUF.util.objects.PlusWorkflowDocument document = (com.talrarex.CUF.util.objects.PlusWorkflowDocument) ExtraMethod.seen.get(1);
		assertEquals("faktura.pdf", document.getSFileName());
		assertEquals("content of " + fileId, new String(document.getAbContent()));
		// An empty fileIds list gives no documents, so false, and the servlet reports success
		// false.
		assertFalse(call(new com.talrarex.servlet.extension.CUF.ExecuteExtraMethodForDocs(), "processId", "proc_7", "activityId", "a1",
				"fileIds", "", "extraFuncClass", ExtraMethod.class.getName()).getBoolean("success"));
	}

	@Test
	public void checkFileRightsGivesFullRightsToWhoHoldsTheRightOnTheFilesClassOrOwnsTheFile() throws Exception {
		// Grants jkowal the read right on the node for the "Faktury" class id; anowak has no
		// right, and olka owns the file as its uploader.
		long invoices = new com.talrarex.database.DBManagement().getDocClassByName("Faktury").getId();
		com.talrarex.util.Authorization.addRight(com.talrarex.database.authorization.RightTreeBuilder.builder().system().archive()
				.docClasses().custom(invoices).custom("read").build(), "jkowal", false);
		String id = String.valueOf(fileId);
		JSONObject full = call("jkowal", new com.talrarex.servlet.extension.CUF.CheckFileRights(), "fileId", id, "type", "read");
		assertEquals(full.toString(), "full", full.optString("data"));
		JSONObject none = call("anowak", new com.talrarex.servlet.extension.CUF.CheckFileRights(), "fileId", id, "type", "read");
		assertEquals(none.toString(), "noRights", none.optString("data"));
		assertEquals("the uploader owns the file", "full",
				call("olka", new com.talrarex.servlet.extension.CUF.CheckFileRights(), "fileId", id, "type", "delete").getString("data"));
		// "print" is expected to be rejected as a type, with errorMsg notValidType.
		assertEquals("notValidType", call("jkowal", new com.talrarex.servlet.extension.CUF.CheckFileRights(), "fileId", id, "type", "print")
				.getString("errorMsg"));
	}

	@Test
	public void searchDocsInArchiveFindsTheClasssDocumentsWhoseIndexContainsTheValue() throws Exception {
		// OC_7 is expected to find proc_7, so a condition matches part of the value regardless of
		// case; the condition on an unknown index is expected not to remove the hit, and limit 0
		// still returns it.
		JSONObject answer = call(new com.talrarex.servlet.extension.CUF.SearchDocsInArchive(), "docClassName", "Faktury", "conditions",
				"[{\"indexName\":\"processId\",\"indexValue\":\"OC_7\"},{\"indexName\":\"unknown\",\"indexValue\":\"x\"}]",
				"start", "0", "limit", "0");
		assertEquals(answer.toString(), 1, answer.getInt("total"));
		JSONObject document = answer.getJSONArray("documents").getJSONObject(0);
		assertEquals(String.valueOf(fileId), document.getString("fileId"));
		assertEquals("proc_7", document.getString("processId"));
	}

	@Test
	public void importDocumentsFromExcelArchivesTheListedFilesWithTheirIndexes() throws Exception {
		// An empty temporary scan file is enough, because the file saver proxy only records the
		// definition.
		File scan = File.createTempFile("skan", ".pdf");
		File xlsx = File.createTempFile("dokumenty", ".xlsx");
		try (org.apache.poi.xssf.usermodel.XSSFWorkbook wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
				java.io.FileOutputStream out = new java.io.FileOutputStream(xlsx)) {
			org.apache.poi.ss.usermodel.Sheet sheet = wb.createSheet("Dokumenty");
			// The header row names the index column processId, then a path and a description
			// column; the second data row has no path and is expected not to be archived.
			String[][] rows = { { "processId", "Ścieżka", "Opis" }, { "proc_20", scan.getPath(), "Skan faktury" }, { "proc_21", "", "bez pliku" } };
			for (int r = 0; r < rows.length; r++) {
				org.apache.poi.ss.usermodel.Row row = sheet.createRow(r);
				for (int c = 0; c < rows[r].length; c++) {
					row.createCell(c).setCellValue(rows[r][c]);
				}
			}
			wb.write(out);
		}
		// The task calls importDocuments on ImportDocumentsFromExcel with these parameter types
		// and arguments: class name, workbook path, user and false.
		com.talrarex.util.scheduledTasks.MemoryTask task = new com.talrarex.util.scheduledTasks.MemoryTask("import",
				com.talrarex.CUF.util.PlannedExternalTask.ImportDocumentsFromExcel.class, "importDocuments",
				new Class<?>[] { String.class, String.class, String.class, boolean.class },
				new Object[] { "Faktury", xlsx.getPath(), "olka", false });
		task.start();
		assertTrue(String.valueOf(task.getStatus().getError()), task.getStatus().isSuccess());
		// Only this test uses the file saver, so the one row with a path is the only entry.
		assertEquals(1, archived.size());
		com.valdador.pwfl.archive.util.DocumentDefinition document = archived.get(0);
		assertEquals(scan.getName(), document.getFileName());
		assertEquals("Skan faktury", document.getDescription());
		assertEquals("olka", document.getUserName());
		// Indexes are keyed by the index id of "Faktury", with the value from the processId
		// column.
		assertEquals(java.util.Collections.singletonMap(ArchiveServices.GetIndexIdForDocClass("Faktury", "processId"), "proc_20"),
				document.getIndexes());
	}
}
