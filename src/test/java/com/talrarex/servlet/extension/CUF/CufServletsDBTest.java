/*
 * Drives the servlets through the shared call helper of CufStoredSettingsServletsDBTest against
 * one schema that is started once for the class. The archive's class and file services are
 * replaced by proxies installed as beans. Setup starts the sample process, whose process and
 * activity ids the template and upload calls send, and seeds an index table and two process rows
 * for the duplicate-invoice check. The proxies record into two static lists, deleted file ids and
 * stored document definitions, which the delete and upload checks read back afterwards. Teardown
 * closes the beans before CufDb.stop is given the schema.
 */
package com.talrarex.servlet.extension.CUF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.CUF.CufDb;
import com.talrarex.CUF.database.formTemplate.FormTemplate;
import com.talrarex.CUF.database.formTemplate.FromTemplateService;
import com.talrarex.util.JobRunner;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.util.TestBeans;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.SessionFactory;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The 006 form servlets on the program's database and engine (the shipped sample process): saving the form as a
 * template of the user, the check that an invoice is not entered twice, removing a document, and what the archive
 * servlets answer to a request they cannot serve, and storing the bytes a request carries as a document of the task.
 */
public class CufServletsDBTest {

	/**
	 * Schema name passed to both CufDb.start and CufDb.stop; it differs from the one the sibling
	 * class uses.
	 */
	private static final String SCHEMA = "test_cuf_servlets";
	private static SessionFactory sf;
	private static TestBeans beans;
	private static String processId;
	private static String activityId;
	/**
	 * File ids that reach the file service's last branch, in call order; the delete check reads
	 * the newest entry.
	 */
	private static final List<Long> deleted = new ArrayList<>();
	/**
	 * Definitions handed to the proxied file saver; static because the proxy built in setup
	 * outlives each test instance.
	 */
	private static final List<com.valdador.pwfl.archive.util.DocumentDefinition> stored = new ArrayList<>();

	@BeforeClass
	public static void start() throws Exception {
		sf = CufDb.start(SCHEMA, FormTemplate.class);
		// Class named Faktury that getFile attaches to the file it returns, so DeleteDocument can
		// answer with that name.
		DocumentClass invoices = new DocumentClass();
		invoices.setName("Faktury");
		// The class service proxy answers any call whose first argument is "Faktury" with class id
		// 7 and gives null otherwise; the upload check expects that 7 in the stored definition.
		beans = TestBeans.install("dataSource", DataSourceFactory.getDataSource(),
				"documentClassService", JobRunner.proxy(com.valdador.pwfl.archive.DocumentClassService.class,
						(m, a) -> "Faktury".equals(a[0]) ? new DocumentClass(7L) : null),
				"fileService", JobRunner.proxy(FileService.class, (m, a) -> {
					// The handler dispatches on m: getFileSaver gets a nested saver proxy, getFile
					// gets a bare file of the invoice class, and the remaining calls fall to the
					// last branch.
					if (m.equals("getFileSaver")) {
						// Each saver call records its first argument as a DocumentDefinition and
						// answers a file with id 88, which the upload servlet writes back as its
						// body.
						return JobRunner.proxy(com.valdador.pwfl.archive.FileSaver.class, (sm, sa) -> {
							stored.add((com.valdador.pwfl.archive.util.DocumentDefinition) sa[0]);
							WfFile f = new WfFile();
							f.setId(88L);
							return f;
						});
					}
					if (m.equals("getFile")) {
						WfFile f = new WfFile();
						f.setDocumentClass(invoices);
						return f;
					}
					// Records the first argument, cast to Long, and returns null whatever add
					// gives.
					return deleted.add((Long) a[0]) ? null : null;
				}));
		// Element 0 is the sample's process id and element 1 its activity id.
		String[] ids = CufDb.startSample(null);
		processId = ids[0];
		activityId = ids[1];
		// Seeds the table the duplicate check is pointed at and two processes in different states;
		// both invoices belong to supplier D100, while the check sends d100 in lower case.
		try (java.sql.Connection c = DataSourceFactory.getDataSource().getConnection(); java.sql.Statement s = c.createStatement()) {
			s.execute("create table pm_idx_faktury (processid varchar(100), nr_faktury varchar(50), dostawca varchar(50), typ varchar(10))");
			s.execute("insert into pm_idx_faktury values ('inv-open', 'FV 1/2027', 'D100', 'VAT'), ('inv-gone', 'FV/2/2027', 'D100', 'VAT')");
			s.execute("insert into processes (id, state) values ('inv-open', 1000000), ('inv-gone', 1000008)");
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		// Null when setup failed before install; the schema is then still handed to CufDb.stop.
		if (beans != null) {
			beans.close();
		}
		CufDb.stop(SCHEMA, sf);
	}

	@Test
	public void theFormIsSavedAsATemplateOfTheUserForTheTask() throws Exception {
		// Saves as dora with default set; the record is then read by activity definition review
		// and process definition sample_process, which the servlet resolves from the sample's ids.
		String json = CufStoredSettingsServletsDBTest.call(new SaveFormTemplate(), "dora", "activityId", activityId, "processId", processId,
				"templateName", "moj", "data", "{\"comment\":\"ok\"}", "default", "true");
		assertTrue(json, json.contains("\"status\":0"));
		FormTemplate saved = new FromTemplateService().getAll("review", "sample_process", "dora").get(0);
		assertEquals("moj", saved.getTemplateName());
		assertEquals(Boolean.TRUE, saved.getDefault());
		// Ids that match no task make the servlet answer status -1.
		String unknown = CufStoredSettingsServletsDBTest.call(new SaveFormTemplate(), "dora", "activityId", "x", "processId", "none",
				"templateName", "moj");
		assertTrue(unknown, unknown.contains("\"status\":-1"));
	}

	/**
	 * No session user; every argument but the invoice number and the current process is fixed,
	 * naming the seeded table, its columns and the VAT type filter, with DataVar sent as the text
	 * null.
	 */
	private static String check(String number, String currentProcess) throws Exception {
		return CufStoredSettingsServletsDBTest.call(new CheckInvoicesCopy(), null, "ProcessId", currentProcess, "KodDostawcy", "d100",
				"NrDokumentu", number, "Tabelka", "pm_idx_faktury", "KodDostawcyVar", "dostawca", "NrDokumentuVar", "nr_faktury",
				"DataVar", "null", "Kontrola", "VAT", "KontrolaVar", "typ", "equalOrNot", "true");
	}

	@Test
	public void anInvoiceOfTheSupplierInAnotherOpenProcessIsACopy() throws Exception {
		// The calls vary only the number and the current process; FV1/2027 is sent while the row
		// holds FV 1/2027, and each assertion only looks for true or false anywhere in the answer.
		assertTrue(check("FV1/2027", "inv-new").contains("false"));
		assertTrue(check("FV1/2027", "inv-open").contains("true"));
		assertTrue(check("FV/2/2027", "inv-new").contains("true"));
	}

	@Test
	public void aDocumentIsDeletedAndItsClassAnswered() throws Exception {
		// The proxy records 42, and the answer carries Faktury, the class of the file that getFile
		// returned.
		String json = CufStoredSettingsServletsDBTest.call(new DeleteDocument(), "anna", "fileId", "42");
		assertTrue(json, json.contains("\"success\":true"));
		assertTrue(json, json.contains("\"message\":\"Faktury\""));
		assertEquals(Long.valueOf(42), deleted.get(deleted.size() - 1));
	}

	@Test
	public void theArchiveServletsRefuseAMissingFileOrClass() throws Exception {
		// Each servlet gets too little: first a non-numeric fileId, then a numeric one with no
		// description, target class or class name; the add servlet also answers fileId -1.
		JSONObject description = new JSONObject(CufStoredSettingsServletsDBTest.call(new ChangeDocumentDescription(), null, "fileId", "x"));
		assertEquals("Podany identyfikator pliku nie jest wartoscia liczbowa", description.getString("message"));
		JSONObject noText = new JSONObject(CufStoredSettingsServletsDBTest.call(new ChangeDocumentDescription(), null, "fileId", "7"));
		assertEquals("Nie podano opisu pliku", noText.getString("message"));
		JSONObject move = new JSONObject(CufStoredSettingsServletsDBTest.call(new MoveDocument(), null, "fileId", "7"));
		assertEquals("Nie podano nazwy docelowej klasy dokumentow", move.getString("message"));
		JSONObject add = new JSONObject(CufStoredSettingsServletsDBTest.call(new AddDocFromArchive(), null, "fileId", "7"));
		assertEquals("Brak nazwy klasy dokumentów.", add.getString("message"));
		assertEquals(-1, add.getLong("fileId"));
	}

	@Test
	public void theBytesOfTheRequestAreStoredAsADocumentOfTheTaskByTheAdministratorForAnUnknownUploader() throws Exception {
		// The administrator name is set with surrounding quotes, yet the stored definition is
		// expected to hold admin without them.
		org.enhydra.shark.Shark.getInstance().getProperties().setProperty("DEFAULT_ADMINISTRATOR_USERNAME", "\"admin\"");
		org.springframework.mock.web.MockHttpServletRequest request = new org.springframework.mock.web.MockHttpServletRequest("POST", "/StoreDocumentBytes");
		request.setParameter("processId", processId);
		request.setParameter("activityId", activityId);
		request.setParameter("docClassName", "Faktury");
		request.setParameter("fileName", "skan.pdf");
		request.setParameter("uploader", "nieznany");
		// Body bytes that the servlet reads from the request content.
		request.setContent(new byte[] { 37, 80, 68, 70 });
		org.springframework.mock.web.MockHttpServletResponse response = new org.springframework.mock.web.MockHttpServletResponse();
		// The body is the id 88 from the saver proxy; trim drops surrounding whitespace.
		new StoreDocumentBytes().service(request, response);
		assertEquals("88", response.getContentAsString().trim());
		// Reads the first stored definition, so it relies on no earlier call in this class having
		// reached the saver; its class id 7 comes from the class service answering Faktury.
		com.valdador.pwfl.archive.util.DocumentDefinition stored = CufServletsDBTest.stored.get(0);
		assertEquals(Long.valueOf(7), stored.getDocumentClassId());
		// The uploader nieznany is not kept; the configured administrator is stored in its place.
		assertEquals("admin", stored.getUserName());
		assertEquals("skan.pdf", stored.getFileName());
		assertEquals(processId, stored.getProcessId());
	}
}
