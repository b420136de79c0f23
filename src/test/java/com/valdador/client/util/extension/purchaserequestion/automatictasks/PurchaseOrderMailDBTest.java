/*
 * Builds a test schema for the archive, process and user entities, then runs the two mailing tasks
 * against a process created in the engine. DOCX and mail templates are written into a temporary
 * folder, and a local SMTP listener receives the mails. The file saver proxy copies each stored
 * PDF into an archive folder under an id starting at 42, so that tests can read it back as text,
 * and the document service proxy records attachments. Each test writes its templates, fills the
 * context, calls its task once, then checks the archive entries, the PDF text, the attachments and
 * the SMTP dialogue.
 */
package com.valdador.client.util.extension.purchaserequestion.automatictasks;

import static com.valdador.client.util.extension.TaskFixture.param;
import static com.valdador.client.util.extension.TaskFixture.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.database.TestSchema;
import com.talrarex.database.hibernate.SpringOrThreadSessionContext;
import com.valdador.client.util.extension.TaskFixture;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassAction;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.DocumentTemplateService;
import com.valdador.pwfl.archive.FileSaver;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.WfFileVersion;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.transaction.SharkTransactionManagerImpl;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.TestSmtp;
import com.valdador.pwfl.workflow.activity.ActivityAssignment;
import com.valdador.pwfl.workflow.activity.ActivityDocument;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityStateEntity;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessEntity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.orm.hibernate4.HibernateTransactionManager;

/**
 * 004's CreatePDFAndSendEmail and CreateRfqPdfAndSendEmail to the end: the PDF made from the DOCX template of the
 * language (and country), stored in the archive class (the file saver keeps it in a folder), attached to the process and
 * mailed from its mail template, copying the buyer and the country's purchasing box (SMTP: a listener on this machine).
 */
public class PurchaseOrderMailDBTest {

	private static final String SCHEMA = "test_po_mail";
	/**
	 * Built once for the class and closed in tearDown; the Hibernate transaction manager
	 * registered for each test is bound to it.
	 */
	private static SessionFactory sessionFactory;
	private static Object[] previous;
	/**
	 * Both classes are saved in setUp so that they have ids, and each archive record starts with
	 * the class id the tests compare.
	 */
	private static DocumentClass poDocuments;
	private static DocumentClass rfqDocuments;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void setUp() throws Exception {
		TestSchema.create(SCHEMA);
		Configuration cfg = TestSchema.configuration(SCHEMA, "create", WfFile.class, WfFileVersion.class, DocumentClass.class,
				DocumentClassIndex.class, DocumentClassAction.class, Directory.class, Device.class, ActivityDocument.class,
				ProcessEntity.class, ActivityEntity.class, ActivityStateEntity.class, ActivityAssignment.class, ProcessDefinition.class,
				User.class, UserGroup.class, Domain.class, Position.class, OrganizationalUnit.class, Role.class)
				.setProperty("hibernate.current_session_context_class", SpringOrThreadSessionContext.class.getName());
		// Saved before the new factory is built, so that tearDown can put the previous state back.
		previous = TestSchema.hibernateUtilState();
		sessionFactory = TestSchema.sessionFactory(cfg);
		Session s = sessionFactory.openSession();
		s.beginTransaction();
		poDocuments = new DocumentClass();
		poDocuments.setName("PO documents");
		s.save(poDocuments);
		rfqDocuments = new DocumentClass();
		rfqDocuments.setName("PR RFQ docs");
		s.save(rfqDocuments);
		s.getTransaction().commit();
		s.close();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// These null checks let tearDown still drop the schema when setUp failed before the fields
		// were set.
		if (previous != null) {
			TestSchema.restoreHibernateUtil(previous);
		}
		if (sessionFactory != null) {
			sessionFactory.close();
		}
		TestSchema.drop(SCHEMA);
	}

	/** A table of one column, a row per text. */
	private static Object table(String... rows) throws Exception {
		// Row texts are appended without escaping, so they must not contain XML markup characters.
		// Each row is one cell holding one paragraph in a one-column grid.
		StringBuilder xml = new StringBuilder("<w:tbl xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">"
				+ "<w:tblGrid><w:gridCol w:w=\"2000\"/></w:tblGrid>");
		for (String row : rows) {
			xml.append("<w:tr><w:tc><w:p><w:pPr><w:rPr><w:sz w:val=\"20\"/></w:rPr></w:pPr><w:r><w:t>").append(row).append("</w:t></w:r></w:p></w:tc></w:tr>");
		}
		return org.docx4j.XmlUtils.unmarshalString(xml.append("</w:tbl>").toString());
	}

	private final Map<String, String> templatePaths = new HashMap<>();
	private final Map<Long, WfFile> storedFiles = new HashMap<>();
	private final List<String> archived = new ArrayList<>();
	private final List<String> attached = new ArrayList<>();
	private File archive;
	private TestSmtp smtp;
	private TaskFixture f;
	private String processId;

	/**
	 * A DOCX template of the text and the seven tables of the purchasing templates; the seventh, which the task scales,
	 * is the order lines' table: its first row names the variable whose list gives one row per entry.
	 */
	private void docxTemplate(String name, String text) throws Exception {
		WordprocessingMLPackage docx = WordprocessingMLPackage.createPackage();
		docx.getMainDocumentPart().addParagraphOfText(text);
		for (int i = 1; i <= 6; i++) {
			docx.getMainDocumentPart().addObject(table("Part " + i));
		}
		docx.getMainDocumentPart().addObject(table("#po_line_number#", "row"));
		File file = folder.newFile(name + ".docx");
		docx.save(file);
		// The stored path is what the documentTemplateService proxy returns for this name, so the
		// name must match the one the task asks for.
		templatePaths.put(name, file.getPath());
	}

	private void mailTemplate(String name, String text) throws Exception {
		File file = folder.newFile(name + ".txt");
		// Mail templates use @name@ placeholders, unlike the #name# ones in the DOCX. The bytes
		// use the platform's default charset.
		Files.write(file.toPath(), text.getBytes());
		templatePaths.put(name, file.getPath());
	}

	/** Per test: the archive folder, the SMTP listener, the services, and a process of the engine stand-in's sample package (the PDF's tables are read against its definition). */
	@Before
	public void setUpTask() throws Exception {
		archive = folder.newFolder("archive");
		FileSaver saver = stub(FileSaver.class, (m, a) -> {
			DocumentDefinition def = (DocumentDefinition) a[0];
			// Ids are 42 plus the number of files stored so far in this test, so the first PDF is
			// f42 and the second f43. Files.copy fails if the target exists, and the fresh folder
			// for each test keeps the names new.
			long id = 42 + storedFiles.size();
			try {
				Files.copy(def.getInputStream(), new File(archive, "f" + id).toPath());
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
			// Records the class id, whether the name ends in .pdf, and the user, for example
			// "<class id> true admin".
			archived.add(def.getDocumentClassId() + " " + def.getFileName().endsWith(".pdf") + " " + def.getUserName());
			WfFile stored = new WfFile();
			stored.setId(id);
			stored.setFileName(def.getFileName());
			stored.setSystemFileName("f" + id);
			// The path and the system file name together point at the copy just written.
			stored.setPath(archive.getPath() + File.separator);
			storedFiles.put(id, stored);
			return stored;
		});
		User buyer = new User("jbuyer", "Jan", "Buyer", "buyer@examplecorp.example");
		smtp = new TestSmtp();
		// The user proxy answers the buyer to any method whose first argument is jbuyer. The
		// finder serves only stored ids and an empty list for getDocumentsFrom calls, and the
		// document service records the method with its first and fourth arguments. The template
		// proxy gives a null path for an unknown name.
		f = new TaskFixture("fileSaver", saver, "sharkTransactionManager", new SharkTransactionManagerImpl(),
				"userService", stub(UserService.class, (m, a) -> "jbuyer".equals(a[0]) ? buyer : null),
				"documentClassService", stub(DocumentClassService.class, (m, a) -> "PO documents".equals(a[0]) ? poDocuments
						: "PR RFQ docs".equals(a[0]) ? rfqDocuments : null),
				"documentFinder", stub(DocumentFinder.class, (m, a) -> m.equals("findByFileId") && storedFiles.containsKey(a[0])
						? new WfDocument((Long) a[0], (Long) a[1], storedFiles.get(a[0])) : m.startsWith("getDocumentsFrom") ? List.of() : null),
				"documentService", stub(DocumentService.class, (m, a) -> attached.add(m + " " + a[0] + " " + a[3])),
				"documentTemplateService", stub(DocumentTemplateService.class, (m, a) -> {
					DocumentTemplateTable t = new DocumentTemplateTable();
					t.setTemplatePath(templatePaths.get(a[0]));
					return t;
				}));
		// the program's Hibernate transaction manager is the primary one beside the engine's
		RootBeanDefinition hibernateTransactions = new RootBeanDefinition(HibernateTransactionManager.class);
		hibernateTransactions.setPrimary(true);
		hibernateTransactions.getPropertyValues().add("sessionFactory", sessionFactory).add("autodetectDataSource", false);
		((GenericApplicationContext) SpringContext.getInstance()).registerBeanDefinition("transactionManager", hibernateTransactions);
		Properties mail = new Properties();
		// The engine's mail handler is pointed at the local listener's port with no authentication
		// or encryption, and mails leave from the configured sender.
		mail.setProperty("DefaultMailMessageHandler.SMTPMailServer", "127.0.0.1");
		mail.setProperty("DefaultMailMessageHandler.SMTPPortNo", String.valueOf(smtp.getPort()));
		mail.setProperty("DefaultMailMessageHandler.SMTPAuth", "false");
		mail.setProperty("DefaultMailMessageHandler.UseSTARTTLS", "false");
		mail.setProperty("DefaultMailMessageHandler.UseSSL", "false");
		mail.setProperty("DefaultMailMessageHandler.Email", "workflow@examplecorp.example");
		mail.setProperty("TransactionManagerClassName", "com.talrarex.enhydra.shark.transaction.DODSExtendedTransactionFactory");
		// This runs after the fixture's constructor, which also configures the engine;
		// TaskFixture.close configures empty properties again.
		Shark.configure(mail);
		SharkTransaction t = Shark.getInstance().createTransaction();
		try {
			SharkConnection connection = Shark.getInstance().getSharkConnection();
			// Connects as the buyer with an empty password and creates one sample_process; its key
			// becomes the process id the tasks get.
			connection.connect(t, "jbuyer", "", "PlusWorkflow", null);
			WfProcess process = connection.createProcess(t, "sample", "sample_process");
			t.commit();
			processId = process.key();
		} finally {
			// Released in finally so the transaction is given back even when connect or
			// createProcess throws.
			t.release();
		}
		Map<String, Object> c = f.context;
		// The buyer known to the user proxy, whose address is copied on the order mail.
		c.put("local_procurement", "jbuyer");
		c.put("country_symbol", "PL");
		// Two material texts, so the line table gets two rows, numbered 1 and 2.
		c.put("short_material_text", "Monitor;Cable");
		c.put("sap_country", "NO");
		c.put("purchase_requsition_no", "PR-5");
		c.put("po_number", "4500000123");
		c.put("send_yesno", "");
		c.put("attachment_fileid", "");
		c.put("attachment_document_cla", "");
	}

	@After
	public void tearDownTask() throws Exception {
		// Closing the fixture removes its beans and resets the engine settings, and then the
		// listener is closed.
		f.close();
		smtp.close();
	}

	private String pdfText(long id) throws Exception {
		// Reads the copy the file saver wrote under f<id> and returns its plain text.
		try (PDDocument pdf = PDDocument.load(new File(archive, "f" + id))) {
			return new PDFTextStripper().getText(pdf);
		}
	}

	@Test
	public void theOrderPdfIsArchivedAttachedAndMailedToTheSupplier() throws Exception {
		// The template names join the template language to the country, here EN and PL.
		docxTemplate("PO TEMPLATE EN-PL", "Order #purchase_requsition_no# for #supplier_name#");
		mailTemplate("PO MAIL TEMPLATE EN-PL", "Please find our order @po_number@ attached.");
		f.context.put("Action", "send_po_to_supplier_from_pp");
		f.context.put("supplier_name", "Monitors Ltd");
		f.context.put("supplier_email_adress", "sales@monitors.example");
		f.context.put("supplier_payment_condit", "30 days");
		f.context.put("po_template_language", "EN");

		CreatePDFAndSendEmail.execute(param(processId), param("a1"));

		assertEquals(List.of(), f.comments);
		assertEquals(List.of(poDocuments.getId() + " true admin"), archived);
		// Runs of whitespace are collapsed to one space so the checks do not depend on line and
		// cell breaks in the extracted text.
		String pdf = pdfText(42).replaceAll("\\s+", " ");
		// the order's variables, and the line table a row per order line (numbered from the material texts)
		assertTrue(pdf, pdf.contains("Order PR-5 for Monitors Ltd") && pdf.contains("po_line_number 1 2"));
		assertEquals(List.of("attachDocumentToProcess 42 " + processId), attached);
		assertEquals(1, smtp.getMails().size());
		String sent = smtp.getMails().get(0);
		// The supplier, the buyer from local_procurement and the country's purchasing box each get
		// an SMTP RCPT line.
		assertTrue(sent, sent.contains("RCPT TO:<sales@monitors.example>") && sent.contains("RCPT TO:<buyer@examplecorp.example>")
				&& sent.contains("RCPT TO:<pl.purchasing@examplecorp.example>"));
		// @po_number@ in the mail template is filled from the context, and the attachment name is
		// built from the requisition number.
		assertTrue(sent, sent.contains("Subject: Examplecorp PO: PR-5") && sent.contains("Please find our order 4500000123 attached.")
				&& sent.contains("PO PR-5.pdf"));
	}

	@Test
	public void anRfqGoesToEachSupplierWithItsOwnPdfAndIncoterms() throws Exception {
		// RFQ templates are named by language only, DE here.
		docxTemplate("RFQ TEMPLATE DE", "RFQ #purchase_requsition_no# to #rfq_rec_supplier# (#rfq_rec_contact_name#), #supplier_incoterms#");
		mailTemplate("RFQ MAIL TEMPLATE DE", "Bitte um Angebot.");
		// Each ';'-separated list gives supplier i its name, address, contact, response date and
		// incoterms at position i.
		f.context.put("rfq_suppliers", "Monitors Ltd;Cables SA");
		f.context.put("rfq_email", "sales@monitors.example;rfq@cables.example");
		f.context.put("rfq_contact_name", "Ann;Bob");
		f.context.put("rfq_response_date", "2026-04-01;2026-04-02");
		f.context.put("rfq_template_language", "DE");
		f.context.put("rfq_incoterms", ";EXW");

		CreateRfqPdfAndSendEmail.execute(param(processId), param("a1"), param("PL"));

		// Two suppliers give two PDFs in the RFQ class, stored as 42 and 43 in supplier order.
		assertEquals(List.of(rfqDocuments.getId() + " true admin", rfqDocuments.getId() + " true admin"), archived);
		// a supplier without incoterms gets DDP
		assertTrue(pdfText(42), pdfText(42).contains("RFQ PR-5 to Monitors Ltd (Ann), DDP"));
		assertTrue(pdfText(43), pdfText(43).contains("RFQ PR-5 to Cables SA (Bob), EXW"));
		assertEquals(List.of("attachDocumentToProcess 42 " + processId, "attachDocumentToProcess 43 " + processId), attached);
		assertEquals(2, smtp.getMails().size());
		String second = smtp.getMails().get(1);
		// Each supplier gets a separate mail: the second one goes to the second address and not to
		// the first.
		assertTrue(second, second.contains("RCPT TO:<rfq@cables.example>") && !second.contains("sales@monitors.example")
				&& second.contains("RCPT TO:<pl.purchasing@company.example>") && second.contains("Subject: Acme RFQ: PR-5"));
	}
}
