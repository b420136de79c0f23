/*
 * Covers the archive's document screens and APIs on one schema: the link search action, the class
 * search builder, the process documents action, the show-document and show-file controllers, and
 * the link, class and full-text search controllers. start runs ProgramDb with Hibernate entities
 * and mappings, the Shark and rights scripts, and services built here as dynamic proxies. Raw JDBC
 * then adds classes 7 and 8, their index tables, documents 501, 502 and 601, the read and delete
 * rights of anna and jan, document views and class actions. files() also writes 501 to 504 into a
 * temporary directory, and the tests that take FileService from SpringContext read those files.
 * ewa has no rights row, so her requests follow the refusal paths.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talrarex.database.TestSchema;
import com.talrarex.database.files.FileVersions;
import com.talrarex.database.files.Files;
import com.talrarex.struts.form.VariableListForm;
import com.talrarex.util.DocumentData;
import com.talrarex.util.ProgramDb;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentProtectionService;
import com.valdador.pwfl.archive.DocumentSearchCache;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkConnection;
import com.valdador.pwfl.archive.LinkIndex;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.archive.links.mapper.DocumentLinkSearchModelMapper;
import com.valdador.pwfl.archive.links.service.DocumentLinksSearchServiceImpl;
import com.valdador.pwfl.web.controller.api.documents.links.DocumentLinksSearchController;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.DocumentViewsService;
import com.valdador.pwfl.archive.DocumentViewsServiceImpl;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.WfFileVersion;
import com.valdador.pwfl.administration.archive.DocumentHookCache;
import com.valdador.pwfl.form.service.internal.DocumentsServiceImpl;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.security.XSSContentTypeProvider;
import com.valdador.pwfl.webapp.controllers.documents.show.DocumentShowController;
import com.valdador.pwfl.webapp.controllers.documents.show.ShowFileController;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.struts.action.DynaActionForm;
import org.apache.struts.action.DynaActionFormClass;
import org.apache.struts.config.FormBeanConfig;
import org.apache.struts.config.FormPropertyConfig;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The archive's documents as 001's actions show them: the search over a link (set) of document classes
 * (SearchLinks.do) and a process's documents (ShowDocuments.do). Link 3 connects its indexes Number (31) and Client
 * (32) to the indexes 71 and 72 of the class 7; the class 8 has only Number connected (81).
 */
public class DocumentActionsDBTest {

	private static final String SCHEMA = "test_actions";
	private static ProgramDb db;

	@BeforeClass
	public static void start() throws Exception {
		// Arguments after the three arrays are bean name and object pairs; six of the objects come
		// from the proxy builders further down this class.
		db = ProgramDb.start(SCHEMA, new Class<?>[] { Files.class, FileVersions.class, com.talrarex.database.DocumentTemplateTable.class },
				new String[] { "hbm/IndexTable.hbm.xml", "hbm/ActionTable.hbm.xml", "hbm/DocumentViewsTable.hbm.xml", "hbm/Right.hbm.xml" },
				new String[] { "src/main/resources/sql/10-shark.sql", "src/main/resources/sql/20-rights.sql" },
				"linkService", links(), "documentClassService", ProgramDb.idle(DocumentClassService.class),
				"documentSearchCache", new DocumentSearchCache(), "documentProtectionService", ProgramDb.idle(DocumentProtectionService.class),
				"userSettingsService", ProgramDb.idle(UserSettingsService.class), "userService", users(), "fileService", files(),
				"documentService", documents(), "documentDataService", documentData(), "documentClassIndexFinder", indexFinder(), "documentViewsService", ProgramDb.inTransaction(DocumentViewsService.class, new DocumentViewsServiceImpl()));
		try (Connection c = DriverManager.getConnection(TestSchema.url(SCHEMA), TestSchema.USER, TestSchema.PASSWORD);
				Statement s = c.createStatement()) {
			// pm_docclasses is created here because none of the mappings passed to start covers
			// it; only id, name, description and the three flags are filled.
			s.execute("create table pm_docclasses (id bigint primary key, name varchar(255), description varchar(255), directoryid bigint,"
					+ " index_path varchar(255), expiration_type varchar(255), expiration varchar(255), indexing boolean, encoding boolean,"
					+ " compressing boolean, cipher_algorithm varchar(255), key_length bigint)");
			s.execute("insert into pm_docclasses (id, name, description, indexing, encoding, compressing) values"
					+ " (7, 'Invoices', '', false, false, false), (8, 'Orders', '', false, false, false)");
			// Index ids 71, 72 and 81 are the ones the connections in links() point at, and the
			// index-table columns below are named idx000 followed by them.
			s.execute("insert into pm_docclass_indexes (id, docclassid, name, description, type, orderid) values"
					+ " (71, 7, 'Number', '', 'string', 1), (72, 7, 'Client', '', 'string', 2), (81, 8, 'Number', '', 'string', 1)");
			// The inserts below give values by position, so the order id, fileid, expired,
			// expiretion_date and then the index columns must stay as declared.
			s.execute("create table pm_idx0007 (id bigint, fileid bigint, expired int, expiretion_date timestamp, idx00071 varchar(255), idx00072 varchar(255))");
			s.execute("create table pm_idx0008 (id bigint, fileid bigint, expired int, expiretion_date timestamp, idx00081 varchar(255))");
			// Files 503 and 504 exist only on disk and in the proxies, not in pm_files.
			s.execute("insert into pm_files (id, file_date, uploader, org_name, file_size, docclassid) values"
					+ " (501, now(), 'anna', 'a1.pdf', 10, 7), (502, now(), 'anna', 'a2.pdf', 10, 7), (601, now(), 'anna', 'o1.pdf', 10, 8)");
			s.execute("insert into pm_file_versions (id, fileid, newest_fileid, version, state) values (1, 501, 501, 1, 'STATE_READY'),"
					+ " (2, 502, 502, 1, 'STATE_READY'), (3, 601, 601, 1, 'STATE_READY')");
			// Class 7 holds 501 (A-1, ACME) and 502 (A-2, Other) and class 8 holds 601 (A-1), so a
			// search for A-1 across both classes hits 501 and 601.
			s.execute("insert into pm_idx0007 values (1, 501, 0, null, 'A-1', 'ACME'), (2, 502, 0, null, 'A-2', 'Other')");
			s.execute("insert into pm_idx0008 values (1, 601, 0, null, 'A-1')");
			// anna reads classes 7 and 8 and may delete in 7; jan reads only 7 and holds the link
			// 3 right built by RightTreeBuilder, lowercased as written into pm_rights.
			s.execute("insert into pm_rights (is_resource_a_group, right_level, resource_id, right_type) values"
					+ " (false, 'system.archive.docclasses.7.read', 'anna', 0), (false, 'system.archive.docclasses.8.read', 'anna', 0),"
					+ " (false, 'system.archive.docclasses.7.delete', 'anna', 0),"
					+ " (false, 'system.archive.docclasses.7.read', 'jan', 0), (false, '"
					+ com.talrarex.database.authorization.RightTreeBuilder.builder().system().archive().links().custom(3).build().toLowerCase()
					+ "', 'jan', 0)");
			// Office 365 may show the Word files of the class 7, Google Docs none
			s.execute("insert into pm_document_views (document_view_name, doc_class_id, regex, is_descending, amount, display_by_office365,"
					+ " display_by_google_docs) values ('word', 7, '.*\\.docx', true, 2, true, false), ('any', 8, '', true, 2, false, true)");
			// class 7 rewrites the process's indexes when its document is detached; class 8 only when one is attached
			s.execute("insert into pm_docclass_actions (docclassid, name, source, handler_type) values"
					+ " (7, 'fix', 'dettachDocument', 'rewriteIdxFromDocToProcess'), (8, 'fix', 'attachDocument', 'rewriteIdxFromDocToProcess')");
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		if (db != null) {
			db.close();
		}
	}

	/**
	 * Answers by method name with link 3 "Contracts", its two indexes and three connections; any
	 * method not listed answers the string "Contracts".
	 */
	private static LinkService links() {
		Link link = new Link(3L);
		link.setName("Contracts");
		LinkIndex number = LinkIndex.builder().id(31L).link(link).name("Number").type("string").order(1L).build();
		LinkIndex client = LinkIndex.builder().id(32L).link(link).name("Client").type("string").order(2L).build();
		List<LinkConnection> connections = Arrays.asList(connection(link, number, 7L, 71L), connection(link, client, 7L, 72L),
				connection(link, number, 8L, 81L));
		return (LinkService) Proxy.newProxyInstance(LinkService.class.getClassLoader(), new Class<?>[] { LinkService.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getLink":
						return link;
					case "getLinkIndicesForLink":
						return Arrays.asList(number, client);
					case "getLinkConnectionsForLink":
						return connections;
					case "getLinkIndex":
						// Any id other than 31 yields Client.
						return ((Long) args[0]) == 31L ? number : client;
					case "getLinkConnectionsForLinkIndex":
						// Filters by link index id: 31 gives the two Number connections, to 71 and
						// 81, and 32 gives only the Client connection to 72.
						return connections.stream().filter(c -> c.getLinkIndex().getId().equals(args[0])).collect(java.util.stream.Collectors.toList());
					case "getLinkIndexByName":
						// args[1] holds the index name; a name other than Number or Client gives
						// an empty Optional.
						return java.util.Optional.ofNullable("Number".equals(args[1]) ? number : "Client".equals(args[1]) ? client : null);
					case "getByName":
						return "Contracts".equals(args[0]) ? link : null;
					case "getLinkIndexTranslation":
						return ((Long) args[0]) == 31L ? "Number" : "Client";
					default:
						return "Contracts";
					}
				});
	}

	/**
	 * Only the ids of the document class and its index are set; no other field of either is
	 * filled.
	 */
	private static LinkConnection connection(Link link, LinkIndex linkIndex, Long docClassId, Long indexId) {
		LinkConnection c = new LinkConnection();
		c.setLink(link);
		c.setLinkIndex(linkIndex);
		DocumentClass documentClass = new DocumentClass();
		documentClass.setId(docClassId);
		c.setDocumentClass(documentClass);
		DocumentClassIndex index = new DocumentClassIndex();
		index.setId(indexId);
		c.setDocumentClassIndex(index);
		return c;
	}

	/**
	 * getUser gives a user with the requested login and fixed first and last names; every other
	 * method returns null.
	 */
	private static UserService users() {
		return (UserService) Proxy.newProxyInstance(UserService.class.getClassLoader(), new Class<?>[] { UserService.class },
				(proxy, method, args) -> method.getName().equals("getUser") ? new User(String.valueOf(args[0]), "Anna", "Nowak", "") : null);
	}

	private static VariableListForm line(String name, String id, String value, String show) {
		VariableListForm v = new VariableListForm();
		v.setVarName(name);
		v.setVarID(id);
		v.setVarValue(value);
		v.setVarShow(show);
		return v;
	}

	/** The search form as SearchLinks.do gets it: the link, the searched link indexes and the chosen classes. */
	private static DynaActionForm form(VariableListForm[] lines) throws Exception {
		// Builds the DynaActionForm from a FormBeanConfig by hand, so the properties declared here
		// are the only ones the form holds.
		FormBeanConfig config = new FormBeanConfig();
		config.setName("searchLinkForm");
		config.setType(DynaActionForm.class.getName());
		config.addFormPropertyConfig(new FormPropertyConfig("lines", "com.talrarex.struts.form.VariableListForm[]", null, 0));
		config.addFormPropertyConfig(new FormPropertyConfig("docclasses", "com.talrarex.struts.form.VariableListForm[]", null, 0));
		config.addFormPropertyConfig(new FormPropertyConfig("dateStart", "java.lang.String", ""));
		config.addFormPropertyConfig(new FormPropertyConfig("dateFinish", "java.lang.String", ""));
		config.addFormPropertyConfig(new FormPropertyConfig("showDate", "java.lang.String", ""));
		DynaActionForm form = (DynaActionForm) DynaActionFormClass.createDynaActionFormClass(config).newInstance();
		form.set("lines", lines);
		// Both classes are marked "on", followed by an empty entry.
		form.set("docclasses", new VariableListForm[] { line(null, "7", "on", null), line(null, "8", "on", null), new VariableListForm() });
		return form;
	}

	@SuppressWarnings("unchecked")
	private static List<DocumentData> searchLinks(MockHttpServletRequest request, String number, String client, String forward)
			throws Exception {
		// The first line holds the link id 3 in its value, then comes one line per link index with
		// the searched value and a shown flag, then an empty line.
		VariableListForm[] lines = { line(null, null, "3", null), line("31", null, number, "on"), line("32", null, client, "on"),
				new VariableListForm() };
		// The mapping offers four forwards, and the caller states which one the action must pick.
		assertEquals(forward, new SearchLinksAction().execute(
				ProgramDb.mapping("showSearchLinksResult", "showSearchLinkResultTable", "showLinkSearchError", "welcome"), form(lines),
				request, new MockHttpServletResponse()).getName());
		return (List<DocumentData>) request.getAttribute("alDocuments");
	}

	@Test
	public void aClassSearchShowsTheChosenDateAndOwnerColumnsAfterTheShownIndex() throws Exception {
		VariableListForm number = line("Number", "71", "A-1", "on");
		number.setVarType("string");
		// The builder takes class 7's Number index and then adds two more columns; the first
		// document's list holds three values, with the uploader anna third.
		List<com.talrarex.util.IndexData> shown = new com.talrarex.database.files.DocumentSearch("anna", -651234L)
				.addIndexes(new VariableListForm[] { line("DocClassId", null, "7", null), number }).addDates(null, null, true)
				.addAuthorRestriction(null, true).list().get(0).getAlIndecies();
		assertEquals(3, shown.size());
		assertEquals("anna", shown.get(2).getValue());
	}

	@Test
	public void aClassSearchFormTakesNoSqlTextFromACustomLine() throws Exception {
		FormBeanConfig config = new FormBeanConfig();
		config.setName("searchDocClassForm");
		config.setType(DynaActionForm.class.getName());
		config.addFormPropertyConfig(new FormPropertyConfig("lines", "com.talrarex.struts.form.VariableListForm[]", null, 0));
		// Declares each of these string properties with an empty default, next to the lines array.
		for (String name : new String[] { "dateStart", "dateFinish", "showDate", "author", "showAuthor", "versionFrom", "versionTo", "showVersion",
				"documentState", "showDocumentState", "checkoutDateFrom", "checkoutDateTo", "showCheckoutDate", "checkOutUser", "showCheckOutUser",
				"comment", "showComment", "orgFileName", "showOrgFileName", "showAllVersions" }) {
			config.addFormPropertyConfig(new FormPropertyConfig(name, "java.lang.String", ""));
		}
		DynaActionForm form = (DynaActionForm) DynaActionFormClass.createDynaActionFormClass(config).newInstance();
		VariableListForm client = line("Client", "72", "ACME", "on");
		// The Client line is typed "custom"; a real condition on ACME would leave only file 501 of
		// class 7.
		client.setVarType("custom");
		form.set("lines", new VariableListForm[] { line("DocClassId", null, "7", null), client, new VariableListForm() });
		// the form's value is no SQL: the line adds no condition, both documents of the class are found
		assertEquals(2, com.talrarex.database.files.DocumentSearch.buildFromDynaForm(form, "anna", -651234L, 0, 0, 0, 0, true,
				new java.util.ArrayList<String[]>()).count());
	}

	@Test
	public void searchLinksFindsTheDocumentsOfTheReadableClassesByTheConnectedIndexes() throws Exception {
		MockHttpServletRequest anna = ProgramDb.request("anna");
		// anna reads both classes, so A-1 matches 501 in class 7 and 601 in class 8, but not 502,
		// which holds A-2.
		List<DocumentData> found = searchLinks(anna, "A-1", "", "showSearchLinksResult");
		assertEquals("2", anna.getAttribute("iMaxPageSize"));
		assertEquals(501L, found.get(0).getLFileId());
		assertEquals("ACME", found.get(0).getIndexValue(32L));
		assertEquals("A-1", found.get(0).getIndexValue(31L));
		assertEquals(601L, found.get(1).getLFileId());
		assertEquals("Orders", found.get(1).getLDocClassName());
		// Class 8 connects no index to Client (32), so 601 has no value for it.
		assertNull(found.get(1).getIndexValue(32L));

		MockHttpServletRequest jan = ProgramDb.request("jan");
		// jan reads only class 7, so only 501 remains.
		found = searchLinks(jan, "A-1", "", "showSearchLinksResult");
		assertEquals(1, found.size());
		assertEquals(501L, found.get(0).getLFileId());
	}

	@Test
	public void searchLinksByAnIndexTheClassDoesNotConnectIsAConfigurationError() throws Exception {
		MockHttpServletRequest anna = ProgramDb.request("anna");
		// Client is connected for class 7 only, yet both classes are chosen, so the action takes
		// the error forward, sets no document list and keeps the link id.
		assertNull(searchLinks(anna, "", "ACME", "showLinkSearchError"));
		assertEquals("3", anna.getAttribute("linkId"));
	}

	@Test
	public void showDocumentsMarksTheDocumentsWhoseClassRewritesTheProcessOnDetaching() throws Exception {
		// the sample process, as a package of its own whose process keeps its documents' ids in DocIds
		String xpdl = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/resources/xpdl/sample.xpdl")), "UTF-8")
				.replace("Id=\"sample\" Name=", "Id=\"documents\" Name=").replaceFirst("<DataFields>",
						"<DataFields><DataField Id=\"DocIds\" IsArray=\"FALSE\" Name=\"DocIds\"><DataType><BasicType Type=\"STRING\"/></DataType></DataField>");
		Shark.getInstance().getEngine().loadPackage(xpdl.getBytes("UTF-8"));
		WfProcess process;
		SharkTransaction t = Shark.getInstance().createTransaction();
		try {
			SharkConnection c = Shark.getInstance().getSharkConnection();
			c.connect(t, "anna", "", "PlusWorkflow", null);
			process = c.createProcess(t, "documents", "sample_process");
			// DocIds lists 501 and 601 with a trailing comma; the finally block releases the
			// engine transaction even if one of these steps throws.
			process.set_process_context(t, Collections.singletonMap("DocIds", "501,601,"));
			process.start(t);
			t.commit();
		} finally {
			t.release();
		}
		WfActivity activity = process.get_activities_in_state("open").get_next_n_sequence(0)[0];
		MockHttpServletRequest anna = ProgramDb.request("anna");
		anna.setParameter("processId", process.key());
		anna.setParameter("activityId", activity.key());
		assertEquals("showDocuments", new ShowDocumentsAction().execute(ProgramDb.mapping("showDocuments", "showNewDocumentsInTask", "disconnect"),
				null, anna, new MockHttpServletResponse()).getName());
		assertEquals(2, ((List<?>) anna.getAttribute("alFiles")).size());
		// Of 501 and 601, only class 7 has a rewrite action on detaching, so rewriteIdxDocIds
		// names 501 alone; class 8's action is tied to attaching.
		assertEquals(true, anna.getAttribute("bRewriteIdxFromDocToProcess"));
		assertEquals("501", anna.getAttribute("rewriteIdxDocIds"));
	}

	/** The files on disk: 501 a Word file of the class 7, 502 an HTML page of the same class, 504 a PDF stored compressed. */
	private static FileService files() throws Exception {
		java.io.File dir = java.nio.file.Files.createTempDirectory("documents").toFile();
		java.nio.file.Files.write(new java.io.File(dir, "501").toPath(), new byte[] { 1, 2 });
		java.nio.file.Files.write(new java.io.File(dir, "502").toPath(), "<p>x</p>".getBytes("UTF-8"));
		// 503 is a real .docx document written with POI, so its properties can be read back from
		// what showFile sends.
		try (org.apache.poi.xwpf.usermodel.XWPFDocument word = new org.apache.poi.xwpf.usermodel.XWPFDocument();
				java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(dir, "503"))) {
			word.createParagraph().createRun().setText("Letter");
			word.write(out);
		}
		// 504 is a zip with one entry holding the 13 bytes of "%PDF-1.4 scan", which showFile has
		// to unpack.
		try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(new java.io.File(dir, "504")))) {
			zip.putNextEntry(new java.util.zip.ZipEntry("scan.pdf"));
			zip.write("%PDF-1.4 scan".getBytes("UTF-8"));
		}
		// getFile returns a class 7 file for any id. Its name depends on the id, it is compressed
		// only for 504, and it is stored under its id in the temporary directory. Its version's
		// newest file is the file itself. Other methods return null.
		return (FileService) Proxy.newProxyInstance(FileService.class.getClassLoader(), new Class<?>[] { FileService.class },
				(proxy, method, args) -> {
					if (!method.getName().equals("getFile")) {
						return null;
					}
					Long id = (Long) args[0];
					WfFile file = new WfFile(id);
					DocumentClass documentClass = new DocumentClass();
					documentClass.setId(7L);
					file.setDocumentClass(documentClass);
					file.setFileName(id == 501L ? "contract.docx" : id == 503L ? "letter.docx" : id == 504L ? "scan.pdf" : "page.html");
					file.setCompressed(id == 504L);
					file.setSystemFileName(String.valueOf(id));
					file.setPath(dir.getPath() + java.io.File.separator);
					WfFileVersion version = new WfFileVersion();
					version.setNewestFile(file);
					file.setVersion(version);
					return file;
				});
	}

	private static DocumentService documents() {
		return (DocumentService) Proxy.newProxyInstance(DocumentService.class.getClassLoader(), new Class<?>[] { DocumentService.class },
				(proxy, method, args) -> {
					// Each call takes the first argument as a file id and gives a document whose
					// id is 500 less, e.g. 501 gives document 1, the documentId the show test
					// expects.
					WfDocument document = new WfDocument();
					document.setId(((Long) args[0]) - 500L);
					return document;
				});
	}

	private static DocumentShowController showController() {
		DocumentShowController controller = new DocumentShowController(com.valdador.pwfl.util.SpringContext.getBean(FileService.class), null, new MessageHelperBean(),
				com.valdador.pwfl.util.SpringContext.getBean(DocumentSearchCache.class), new DocumentsServiceImpl(), documents(),
				new XSSContentTypeProvider(), new DocumentHookCache());
		org.springframework.test.util.ReflectionTestUtils.invokeMethod(controller, "init");
		return controller;
	}

	@Test
	public void showDocumentFromArchiveFindsTheFileByAnIndexOfTheClassOrOfTheLink() throws Exception {
		// By class, index 72 equal to Other points at 502; by link, Contracts' Number equal to A-1
		// gives 501. An unknown link name gives the message page with an error, as does a value
		// that no document holds.
		ShowFileController controller = new ShowFileController(links(), ProgramDb.idle(FileService.class), new MessageHelperBean(),
				ProgramDb.idle(DocumentClassService.class));
		MockHttpServletRequest byClass = ProgramDb.request("anna");
		byClass.setParameter("type", "docclass");
		byClass.setParameter("object", "7");
		byClass.setParameter("index", "72");
		byClass.setParameter("value", "Other");
		assertEquals("redirect:/documents/502/show.do", controller.showDocumentFromArchive(byClass));

		MockHttpServletRequest byLink = ProgramDb.request("anna");
		byLink.setParameter("type", "link");
		byLink.setParameter("objectName", "Contracts");
		byLink.setParameter("indexName", "Number");
		byLink.setParameter("value", "A-1");
		assertEquals("redirect:/documents/501/show.do", controller.showDocumentFromArchive(byLink));

		MockHttpServletRequest unknown = ProgramDb.request("anna");
		unknown.setParameter("type", "link");
		unknown.setParameter("objectName", "Nothing");
		assertEquals("/archive/showFileMessage.jsp", controller.showDocumentFromArchive(unknown));
		assertEquals("error", unknown.getAttribute("messageType"));

		byClass.setParameter("value", "Nobody"); // no document holds that value
		assertEquals("/archive/showFileMessage.jsp", controller.showDocumentFromArchive(byClass));
	}

	@Test
	public void documentShowOffersTheViewsPreviewAndSandboxesMarkupOnlyToUsersWithRights() throws Exception {
		MockHttpServletRequest anna = ProgramDb.request("anna");
		// Binds anna's request as the current one for the calls below; the finally block unbinds
		// it. The second show, for page, still runs with anna's request bound, which matches its
		// user.
		org.springframework.web.context.request.RequestContextHolder
				.setRequestAttributes(new org.springframework.web.context.request.ServletRequestAttributes(anna));
		try {
			assertEquals("/documents/documentShowFile.jsp", showController().show(501L, null, null, null, anna));
			assertEquals(true, anna.getAttribute("success"));
			assertEquals(1L, anna.getAttribute("documentId"));
			// contract.docx matches class 7's view, so the first preview is offered, while that
			// view's second flag is off.
			assertEquals(true, anna.getAttribute("oneDrivePreviewAvailable"));
			assertEquals(false, anna.getAttribute("googleDocsPreviewAvailable"));
			assertEquals(false, anna.getAttribute("sandbox"));

			MockHttpServletRequest page = ProgramDb.request("anna");
			showController().show(502L, null, null, null, page);
			// page.html matches no view of class 7, and its markup is shown sandboxed.
			assertEquals(false, page.getAttribute("oneDrivePreviewAvailable"));
			assertEquals(true, page.getAttribute("sandbox"));

			MockHttpServletRequest ewa = ProgramDb.request("ewa");
			org.springframework.web.context.request.RequestContextHolder
					.setRequestAttributes(new org.springframework.web.context.request.ServletRequestAttributes(ewa));
			showController().show(501L, null, null, null, ewa);
			// ewa has no read right, so the show fails and no fileId is set.
			assertEquals(false, ewa.getAttribute("success"));
			assertNull(ewa.getAttribute("fileId"));
		} finally {
			org.springframework.web.context.request.RequestContextHolder.resetRequestAttributes();
		}
	}

	@Test
	public void linkSearchApiFindsTheUsersDocumentsAndRefusesUsersWithoutTheLinksRight() throws Exception {
		DocumentLinksSearchController controller = new DocumentLinksSearchController(new DocumentLinksSearchServiceImpl(),
				new com.valdador.pwfl.web.security.AuthorizationHelper(), ProgramDb.idle(DocumentClassService.class),
				new DocumentLinkSearchModelMapper(), null, links(), new MessageHelperBean(), new com.valdador.pwfl.cache.CacheFactory());
		// MockMvc runs the controller on its own; the andDo below rethrows a resolved exception,
		// so a failure surfaces its cause instead of an error response.
		org.springframework.test.web.servlet.MockMvc mvc = org.springframework.test.web.servlet.setup.MockMvcBuilders.standaloneSetup(controller).build();
		// Searches classes 7 and 8 by link index 31 with "A-*" and asks for that column to be
		// shown.
		String search = "{\"documentClasses\":[{\"id\":7},{\"id\":8}],\"addToArchiveDate\":{\"id\":\"addToArchiveDate\",\"value\":{}},"
				+ "\"linkFilters\":[{\"id\":\"31\",\"name\":\"Number\",\"value\":{\"value\":\"A-*\",\"extraValueSearchModel\":{\"showColumn\":true}}}]}";
		// The user context is activated for jan and deactivated in finally, so it does not carry
		// over to other tests.
		com.valdador.pwfl.administration.user.UserContext.activate(new com.valdador.pwfl.administration.user.UserInfo(new User("jan")));
		try {
			String found = mvc.perform(org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post("/documents/links/search/3/results")
					.sessionAttr("username", "jan").param("orderBy", "2").param("orderDirection", "DESC")
					.accept(org.springframework.http.MediaType.APPLICATION_JSON).contentType(org.springframework.http.MediaType.APPLICATION_JSON).content(search))
					.andDo(r -> { if (r.getResolvedException() != null) throw r.getResolvedException(); }).andReturn().getResponse().getContentAsString();
			com.fasterxml.jackson.databind.JsonNode page = new com.fasterxml.jackson.databind.ObjectMapper().readTree(found);
			// jan reads only the class 7: its two documents whose number begins with "A-", by the number (the second column after the class), the higher first
			assertEquals(2, page.get("total").asInt());
			assertEquals("A-2", page.get("data").get(0).get("alIndecies").get(0).get("value").asText());
			assertEquals("A-1", page.get("data").get(1).get("alIndecies").get(0).get("value").asText());

			try {
				mvc.perform(org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post("/documents/links/search/3/results")
						.sessionAttr("username", "ewa").accept(org.springframework.http.MediaType.APPLICATION_JSON).contentType(org.springframework.http.MediaType.APPLICATION_JSON).content(search));
				org.junit.Assert.fail("ewa holds no right to the link");
			} catch (org.springframework.web.util.NestedServletException e) {
				assertEquals(com.valdador.pwfl.web.security.exception.NotFullRightsException.class, e.getCause().getClass());
			}
		} finally {
			com.valdador.pwfl.administration.user.UserContext.deactivate();
		}
	}

	/**
	 * getDocumentDataByFileId takes the file id from the second argument and gives document id =
	 * file id minus 500, with one Number index (71) valued "A-" plus that id. For example, 503
	 * gives document 3 and A-3. Other methods return null.
	 */
	private static com.valdador.pwfl.archive.DocumentDataService documentData() {
		return (com.valdador.pwfl.archive.DocumentDataService) Proxy.newProxyInstance(com.valdador.pwfl.archive.DocumentDataService.class.getClassLoader(),
				new Class<?>[] { com.valdador.pwfl.archive.DocumentDataService.class }, (proxy, method, args) -> {
					if (!method.getName().equals("getDocumentDataByFileId")) {
						return null;
					}
					DocumentData document = new DocumentData(((Long) args[1]) - 500L, (Long) args[1], "", "Invoices", 0);
					com.talrarex.util.IndexData number = new com.talrarex.util.IndexData(71L, "A-" + document.getLDocumentId());
					number.setName("Number");
					document.getAlIndecies().add(number);
					return document;
				});
	}

	/** The indexes of the classes 7 and 8, all of them text. */
	private static com.valdador.pwfl.archive.DocumentClassIndexFinder indexFinder() {
		return (com.valdador.pwfl.archive.DocumentClassIndexFinder) Proxy.newProxyInstance(
				com.valdador.pwfl.archive.DocumentClassIndexFinder.class.getClassLoader(),
				new Class<?>[] { com.valdador.pwfl.archive.DocumentClassIndexFinder.class }, (proxy, method, args) -> {
					// For other methods, a List return type gets an empty list and any other type
					// gets null.
					if (!method.getName().equals("get")) {
						return method.getReturnType() == List.class ? new java.util.ArrayList<Object>() : null;
					}
					DocumentClassIndex index = new DocumentClassIndex();
					index.setId((Long) args[0]);
					index.setType(com.valdador.pwfl.archive.IndexType.STRING);
					return index;
				});
	}

	@Test
	public void fullTextSearchFindsTheIndexedContentInTheUsersClasses() throws Exception {
		java.io.File index = java.nio.file.Files.createTempDirectory("documents-index").toFile();
		// Creates a new Lucene index in the temporary directory (the true argument) with unlimited
		// field length.
		org.apache.lucene.index.IndexWriter writer = new org.apache.lucene.index.IndexWriter(org.apache.lucene.store.FSDirectory.open(index),
				new org.apache.lucene.analysis.standard.StandardAnalyzer(), true, org.apache.lucene.index.IndexWriter.MaxFieldLength.UNLIMITED);
		String[][] files = { { "501", "1", "payment due from ACME" }, { "502", "2", "holiday plan" } };
		for (String[] file : files) {
			org.apache.lucene.document.Document doc = new org.apache.lucene.document.Document();
			// physical_id, document_id and type_id are stored unanalysed for exact matching;
			// content is analysed by StandardAnalyzer, so the phrase "acme" matches ACME.
			doc.add(new org.apache.lucene.document.Field("physical_id", file[0], org.apache.lucene.document.Field.Store.YES, org.apache.lucene.document.Field.Index.NOT_ANALYZED));
			doc.add(new org.apache.lucene.document.Field("document_id", file[1], org.apache.lucene.document.Field.Store.YES, org.apache.lucene.document.Field.Index.NOT_ANALYZED));
			doc.add(new org.apache.lucene.document.Field("type_id", "7", org.apache.lucene.document.Field.Store.YES, org.apache.lucene.document.Field.Index.NOT_ANALYZED));
			doc.add(new org.apache.lucene.document.Field("content", file[2], org.apache.lucene.document.Field.Store.YES, org.apache.lucene.document.Field.Index.ANALYZED));
			writer.addDocument(doc);
		}
		writer.close();
		DocumentClass invoices = new DocumentClass();
		invoices.setId(7L);
		invoices.setIndexPath(index.getPath());
		// getDocumentClassesForUser and get both give class 7 with this index path; any other
		// method returns the string "Invoices".
		DocumentClassService classes = (DocumentClassService) Proxy.newProxyInstance(DocumentClassService.class.getClassLoader(),
				new Class<?>[] { DocumentClassService.class }, (proxy, method, args) -> method.getName().equals("getDocumentClassesForUser")
						? Collections.singletonList(invoices) : method.getName().equals("get") ? invoices : "Invoices");
		org.springframework.test.web.servlet.MockMvc mvc = org.springframework.test.web.servlet.setup.MockMvcBuilders.standaloneSetup(
				new com.valdador.pwfl.web.controller.api.documents.fulltextsearch.DocumentsFullTextSearchController(classes, null, new MessageHelperBean())).build();
		String found = mvc.perform(org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post("/documents/search/fullText")
				.sessionAttr("username", "anna").accept(org.springframework.http.MediaType.APPLICATION_JSON).contentType(org.springframework.http.MediaType.APPLICATION_JSON)
				.content("{\"phrase\":\"acme\",\"selectedClasses\":[7],\"showContent\":true,\"start\":0,\"limit\":10}"))
				.andReturn().getResponse().getContentAsString();
		com.fasterxml.jackson.databind.JsonNode page = new com.fasterxml.jackson.databind.ObjectMapper().readTree(found);
		assertEquals(1, page.get("total").asInt());
		assertEquals(501, page.get("data").get(0).get("fileId").asInt());
		assertEquals("Invoices", page.get("data").get(0).get("docClassName").asText());
		assertEquals("payment due from ACME", page.get("data").get(0).get("extract").asText());
		// anna has no modify right on class 7 but holds the delete right inserted in start.
		assertEquals(false, page.get("data").get(0).get("hasModifyRight").asBoolean());
		assertEquals(true, page.get("data").get(0).get("hasDeleteRight").asBoolean()); // anna may delete the class's documents

		// an index that can no longer be read fails the search instead of finding nothing
		for (java.io.File file : index.listFiles()) {
			file.delete();
		}
		// The directory now holds only one byte of junk, so opening it as an index fails.
		java.nio.file.Files.write(new java.io.File(index, "junk").toPath(), new byte[] { 1 });
		try {
			mvc.perform(org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post("/documents/search/fullText").sessionAttr("username", "anna")
					.contentType(org.springframework.http.MediaType.APPLICATION_JSON).content("{\"phrase\":\"acme\",\"selectedClasses\":[7],\"start\":0,\"limit\":10}"));
			org.junit.Assert.fail("the broken index gave a page");
		} catch (org.springframework.web.util.NestedServletException e) {
			assertEquals(IllegalStateException.class, e.getCause().getClass());
		}
	}

	@Test
	public void classSearchApiFindsAndDeletesOnlyWithTheClassRights() throws Exception {
		DocumentClass invoices = new DocumentClass();
		invoices.setId(7L);
		// get gives class 7 and every other method gives null.
		DocumentClassService classes = (DocumentClassService) Proxy.newProxyInstance(DocumentClassService.class.getClassLoader(),
				new Class<?>[] { DocumentClassService.class }, (proxy, method, args) -> method.getName().equals("get") ? invoices : null);
		java.util.List<Long> deleted = new java.util.ArrayList<>();
		// deleteFile records each file id it receives; every call returns null either way.
		FileService fileService = (FileService) Proxy.newProxyInstance(FileService.class.getClassLoader(), new Class<?>[] { FileService.class },
				(proxy, method, args) -> method.getName().equals("deleteFile") && deleted.add((Long) args[0]) ? null : null);
		com.valdador.pwfl.web.controller.api.documents.docclass.DocumentClassSearchController controller =
				new com.valdador.pwfl.web.controller.api.documents.docclass.DocumentClassSearchController(
						new com.valdador.pwfl.web.security.AuthorizationHelper(),
						new com.valdador.pwfl.archive.documentclass.service.DocumentClassSearchServiceImpl(),
						new com.valdador.pwfl.archive.documentclass.mapper.DocumentClassSearchModelMapper(), fileService, new MessageHelperBean(), null,
						classes, new com.valdador.pwfl.administration.archive.DocumentClassProtectionServiceImpl(), users(),
						new com.valdador.pwfl.cache.CacheFactory());
		org.springframework.test.web.servlet.MockMvc mvc = org.springframework.test.web.servlet.setup.MockMvcBuilders.standaloneSetup(controller).build();
		// %s takes the value for index 71: "A-*" for the search and "A-2" for both deletes.
		String search = "{\"indexFilters\":[{\"id\":\"71\",\"value\":{\"value\":\"%s\",\"extraValueSearchModel\":{\"showColumn\":true}}}],"
				+ "\"owner\":{\"id\":\"owner\",\"value\":{}},\"addToArchiveDate\":{\"id\":\"date\",\"value\":{}},\"additionalFilters\":[]}";
		String found = mvc.perform(org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post("/documents/class/search/7/results")
				.sessionAttr("username", "jan").param("orderBy", "1").param("orderDirection", "DESC")
				.accept(org.springframework.http.MediaType.APPLICATION_JSON).contentType(org.springframework.http.MediaType.APPLICATION_JSON).content(String.format(search, "A-*")))
				.andDo(r -> { if (r.getResolvedException() != null) throw r.getResolvedException(); }).andReturn().getResponse().getContentAsString();
		com.fasterxml.jackson.databind.JsonNode page = new com.fasterxml.jackson.databind.ObjectMapper().readTree(found);
		// jan reads class 7, so both A- documents are found, with A-2 first under descending
		// order.
		assertEquals(found, 2, page.get("total").asInt());
		assertEquals("A-2", page.get("data").get(0).get("alIndecies").get(0).get("value").asText());

		try {
			mvc.perform(org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post("/documents/class/search/7/results/delete")
					.sessionAttr("username", "jan").accept(org.springframework.http.MediaType.APPLICATION_JSON).contentType(org.springframework.http.MediaType.APPLICATION_JSON).content(String.format(search, "A-2")));
			org.junit.Assert.fail("jan may not delete the class's documents");
		} catch (org.springframework.web.util.NestedServletException e) {
			assertEquals(com.valdador.pwfl.web.security.exception.NotFullRightsException.class, e.getCause().getClass());
		}
		// anna holds the delete right on class 7, and only 502 carries A-2, so 502 is the one id
		// passed to deleteFile.
		String result = mvc.perform(org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post("/documents/class/search/7/results/delete")
				.sessionAttr("username", "anna").accept(org.springframework.http.MediaType.APPLICATION_JSON).contentType(org.springframework.http.MediaType.APPLICATION_JSON).content(String.format(search, "A-2")))
				.andReturn().getResponse().getContentAsString();
		assertEquals(true, new com.fasterxml.jackson.databind.ObjectMapper().readTree(result).get("success").asBoolean());
		assertEquals(Collections.singletonList(502L), deleted);
	}

	@Test
	public void showFileForTheEditorGivesTheWordFileWithItsIndexesAsCustomProperties() throws Exception {
		ShowFileController controller = new ShowFileController(links(), com.valdador.pwfl.util.SpringContext.getBean(FileService.class),
				new MessageHelperBean(), ProgramDb.idle(DocumentClassService.class));
		// anna's last search found the file
		com.valdador.pwfl.util.SpringContext.getBean(DocumentSearchCache.class).put("anna", Collections.singleton(503L));
		MockHttpServletRequest request = ProgramDb.request("anna");
		// fileName carries the file id in Base64, the form showFile decodes.
		request.setParameter("fileName", com.talrarex.util.Tools.encodeStringBase64("503"));
		request.setParameter("applet", "true");
		MockHttpServletResponse response = new MockHttpServletResponse();
		// null means the controller wrote the file into the response itself rather than naming a
		// page.
		assertNull(controller.showFile(request, response));
		try (org.apache.poi.xwpf.usermodel.XWPFDocument word = new org.apache.poi.xwpf.usermodel.XWPFDocument(
				new java.io.ByteArrayInputStream(response.getContentAsByteArray()))) {
			// The Number property A-3 comes from documentData(): file 503 maps to document 3.
			assertEquals("A-3", word.getProperties().getCustomProperties().getProperty("Number").getLpwstr());
		}
		org.junit.Assert.assertTrue(response.getHeader("Content-Disposition").contains("letter.docx"));
	}

	@Test
	public void showFileSendsTheWholeLengthOfACompressedPdf() throws Exception {
		ShowFileController controller = new ShowFileController(links(), com.valdador.pwfl.util.SpringContext.getBean(FileService.class),
				new MessageHelperBean(), ProgramDb.idle(DocumentClassService.class));
		// anna's last search found the file
		com.valdador.pwfl.util.SpringContext.getBean(DocumentSearchCache.class).put("anna", Collections.singleton(504L));
		MockHttpServletRequest request = ProgramDb.request("anna");
		request.setParameter("fileName", com.talrarex.util.Tools.encodeStringBase64("504"));
		request.setParameter("applet", "true");
		MockHttpServletResponse response = new MockHttpServletResponse();
		assertNull(controller.showFile(request, response));
		// The body is the zip entry's content, so the length 13 counts the unpacked bytes, not the
		// archive.
		assertEquals("%PDF-1.4 scan", response.getContentAsString());
		assertEquals(13, response.getContentLength());
	}

	@Test
	public void showFileForTheEditorGivesTheFileOnlyToUsersWithRightsToIt() throws Exception {
		ShowFileController controller = new ShowFileController(links(), com.valdador.pwfl.util.SpringContext.getBean(FileService.class),
				new MessageHelperBean(), ProgramDb.idle(DocumentClassService.class));
		MockHttpServletRequest ewa = ProgramDb.request("ewa");
		ewa.setParameter("fileName", com.talrarex.util.Tools.encodeStringBase64("502"));
		ewa.setParameter("applet", "true");
		MockHttpServletResponse refused = new MockHttpServletResponse();
		// ewa is refused with the message page and nothing is written to the response.
		assertEquals("/archive/showFileMessage.jsp", controller.showFile(ewa, refused));
		assertEquals("", refused.getContentAsString());

		MockHttpServletRequest jan = ProgramDb.request("jan");
		jan.setParameter("fileName", com.talrarex.util.Tools.encodeStringBase64("502"));
		jan.setParameter("applet", "true");
		MockHttpServletResponse response = new MockHttpServletResponse();
		// jan reads class 7, so 502 is sent as stored on disk.
		assertNull(controller.showFile(jan, response));
		assertEquals("<p>x</p>", response.getContentAsString());
	}
}
