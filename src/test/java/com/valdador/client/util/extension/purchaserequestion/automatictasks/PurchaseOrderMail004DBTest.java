package com.valdador.client.util.extension.purchaserequestion.automatictasks;

import static com.valdador.client.util.extension.TaskFixture004.param;
import static com.valdador.client.util.extension.TaskFixture004.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.database.TestSchema;
import com.talrarex.database.hibernate.DatabaseVendor;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.hibernate.SpringOrThreadSessionContext;
import com.valdador.client.util.extension.TaskFixture004;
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
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.PostgreSQLDialect;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.orm.hibernate4.HibernateTransactionManager;

/**
 * 004's CreatePDFAndSendEmail to the end: the purchase order PDF made from the country's DOCX template, stored in the
 * archive class "PO documents" (the file saver keeps it in a folder), attached to the process and mailed from its mail
 * template to the supplier, copying the buyer and the country's purchasing box (SMTP: a listener on this machine).
 */
public class PurchaseOrderMail004DBTest {

	private static final String SCHEMA = "test_r5ldap_po_mail";
	private static SessionFactory sessionFactory;
	private static Object[] previous;
	private static DocumentClass poDocuments;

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
		previous = new Object[] { HibernateUtil.getSessionFactory(), HibernateUtil.getDialect(), HibernateUtil.getDatabaseVendor(),
				HibernateUtil.getConfiguration() };
		sessionFactory = cfg.buildSessionFactory();
		HibernateUtil.init(sessionFactory, new PostgreSQLDialect(), DatabaseVendor.PostgreSQL, cfg);
		Session s = sessionFactory.openSession();
		s.beginTransaction();
		poDocuments = new DocumentClass();
		poDocuments.setName("PO documents");
		s.save(poDocuments);
		s.getTransaction().commit();
		s.close();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		if (previous != null) {
			HibernateUtil.init((SessionFactory) previous[0], (Dialect) previous[1], (DatabaseVendor) previous[2], (Configuration) previous[3]);
		}
		if (sessionFactory != null) {
			sessionFactory.close();
		}
		TestSchema.drop(SCHEMA);
	}

	/** A table of one column, a row per text. */
	private static Object table(String... rows) throws Exception {
		StringBuilder xml = new StringBuilder("<w:tbl xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">"
				+ "<w:tblGrid><w:gridCol w:w=\"2000\"/></w:tblGrid>");
		for (String row : rows) {
			xml.append("<w:tr><w:tc><w:p><w:pPr><w:rPr><w:sz w:val=\"20\"/></w:rPr></w:pPr><w:r><w:t>").append(row).append("</w:t></w:r></w:p></w:tc></w:tr>");
		}
		return org.docx4j.XmlUtils.unmarshalString(xml.append("</w:tbl>").toString());
	}

	@Test
	public void theOrderPdfIsArchivedAttachedAndMailedToTheSupplier() throws Exception {
		File templates = folder.newFolder("templates");
		WordprocessingMLPackage docx = WordprocessingMLPackage.createPackage();
		docx.getMainDocumentPart().addParagraphOfText("Order #purchase_requsition_no# for #supplier_name#");
		// the order template's seven tables (the task scales the seventh, the order lines)
		for (int i = 1; i <= 6; i++) {
			docx.getMainDocumentPart().addObject(table("Part " + i));
		}
		docx.getMainDocumentPart().addObject(table("Line", "#po_line_number#"));
		File poTemplate = new File(templates, "po-en-pl.docx");
		docx.save(poTemplate);
		File mailTemplate = new File(templates, "po-mail-en-pl.txt");
		Files.write(mailTemplate.toPath(), "Please find our order @po_number@ attached.".getBytes());
		Map<String, String> templatePaths = Map.of("PO TEMPLATE EN-PL", poTemplate.getPath(), "PO MAIL TEMPLATE EN-PL", mailTemplate.getPath());
		File archive = folder.newFolder("archive");
		List<String> archived = new ArrayList<>();
		List<String> attached = new ArrayList<>();
		WfFile stored = new WfFile();
		FileSaver saver = stub(FileSaver.class, (m, a) -> {
			DocumentDefinition def = (DocumentDefinition) a[0];
			try {
				Files.copy(def.getInputStream(), new File(archive, "f42").toPath());
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
			archived.add(def.getDocumentClassId() + " " + def.getFileName().endsWith(".pdf") + " " + def.getUserName());
			stored.setId(42L);
			stored.setFileName(def.getFileName());
			stored.setSystemFileName("f42");
			stored.setPath(archive.getPath() + File.separator);
			return stored;
		});
		User buyer = new User("jbuyer", "Jan", "Buyer", "buyer@examplecorp.example");
		try (TestSmtp smtp = new TestSmtp();
				TaskFixture004 f = new TaskFixture004("fileSaver", saver,
						"sharkTransactionManager", new SharkTransactionManagerImpl(),
						"userService", stub(UserService.class, (m, a) -> "jbuyer".equals(a[0]) ? buyer : null),
						"documentClassService", stub(DocumentClassService.class, (m, a) -> "PO documents".equals(a[0]) ? poDocuments : null),
						"documentFinder", stub(DocumentFinder.class, (m, a) -> m.equals("findByFileId") && Long.valueOf(42).equals(a[0])
								? new WfDocument(42L, poDocuments.getId(), stored) : m.startsWith("getDocumentsFrom") ? List.of() : null),
						"documentService", stub(DocumentService.class, (m, a) -> attached.add(m + " " + a[0] + " " + a[3])),
						"documentTemplateService", stub(DocumentTemplateService.class, (m, a) -> {
							DocumentTemplateTable t = new DocumentTemplateTable();
							t.setTemplatePath(templatePaths.get(a[0]));
							return t;
						}))) {
			// the program's Hibernate transaction manager is the primary one beside the engine's
			RootBeanDefinition hibernateTransactions = new RootBeanDefinition(HibernateTransactionManager.class);
			hibernateTransactions.setPrimary(true);
			hibernateTransactions.getPropertyValues().add("sessionFactory", sessionFactory).add("autodetectDataSource", false);
			((GenericApplicationContext) SpringContext.getInstance()).registerBeanDefinition("transactionManager", hibernateTransactions);
			Properties mail = new Properties();
			mail.setProperty("DefaultMailMessageHandler.SMTPMailServer", "127.0.0.1");
			mail.setProperty("DefaultMailMessageHandler.SMTPPortNo", String.valueOf(smtp.getPort()));
			mail.setProperty("DefaultMailMessageHandler.SMTPAuth", "false");
			mail.setProperty("DefaultMailMessageHandler.UseSTARTTLS", "false");
			mail.setProperty("DefaultMailMessageHandler.UseSSL", "false");
			mail.setProperty("DefaultMailMessageHandler.Email", "workflow@examplecorp.example");
			mail.setProperty("TransactionManagerClassName", "com.talrarex.enhydra.shark.transaction.DODSExtendedTransactionFactory");
			Shark.configure(mail);
			// the order's process, whose definition the PDF's line table is read against
			String processId;
			SharkTransaction t = Shark.getInstance().createTransaction();
			try {
				SharkConnection connection = Shark.getInstance().getSharkConnection();
				connection.connect(t, "jbuyer", "", "PlusWorkflow", null);
				WfProcess process = connection.createProcess(t, "sample", "sample_process");
				t.commit();
				processId = process.key();
			} finally {
				t.release();
			}
			Map<String, Object> c = f.context;
			c.put("Action", "send_po_to_supplier_from_pp");
			c.put("local_procurement", "jbuyer");
			c.put("country_symbol", "PL");
			c.put("supplier_name", "Monitors Ltd");
			c.put("supplier_email_adress", "sales@monitors.example");
			c.put("short_material_text", "Monitor;Cable");
			c.put("sap_country", "NO");
			c.put("supplier_payment_condit", "30 days");
			c.put("po_template_language", "EN");
			c.put("purchase_requsition_no", "PR-5");
			c.put("po_number", "4500000123");
			c.put("send_yesno", "");
			c.put("attachment_fileid", "");
			c.put("attachment_document_cla", "");

			CreatePDFAndSendEmail.execute(param(processId), param("a1"));

			assertEquals(List.of(), f.comments);
			assertEquals(List.of(poDocuments.getId() + " true admin"), archived);
			try (PDDocument pdf = PDDocument.load(new File(archive, "f42"))) {
				String text = new PDFTextStripper().getText(pdf);
				assertTrue(text, text.contains("Order PR-5 for Monitors Ltd"));
			}
			assertEquals(List.of("attachDocumentToProcess 42 " + processId), attached);
			assertEquals(1, smtp.getMails().size());
			String sent = smtp.getMails().get(0);
			assertTrue(sent, sent.contains("RCPT TO:<sales@monitors.example>") && sent.contains("RCPT TO:<buyer@examplecorp.example>")
					&& sent.contains("RCPT TO:<pl.purchasing@examplecorp.example>"));
			assertTrue(sent, sent.contains("Subject: Examplecorp PO: PR-5") && sent.contains("Please find our order 4500000123 attached.")
					&& sent.contains("PO PR-5.pdf"));
		}
	}
}
