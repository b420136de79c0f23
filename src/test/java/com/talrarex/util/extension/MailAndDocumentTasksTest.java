/*
 * Runs the service desk mail tasks and the document generation task up to their outside call, with
 * the archive services replaced by proxies. The proxies are installed as beans for one block at a
 * time, and JobRunner.in builds each named task parameter. The mail test checks that both send
 * methods return false. The document tests check the messages for a missing class or template, and
 * that archiving a PDF leaves its template file in place.
 */
package com.talrarex.util.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.talrarex.util.JobRunner;
import com.valdador.client.utils.GenerateDocument;
import com.valdador.client.utils.DocTemplates2Pdf.PrepeareDoc;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.DocumentTemplateService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.util.TestBeans;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The 002 automatic tasks that reach outside the program, as the tool agent calls them, up to their outside call:
 * the service desk's mails (a fixed SMTP host and template file of the customer's) and the generated document (a
 * class and template of the archive).
 */
public class MailAndDocumentTasksTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theServiceDeskMailsAreNotSentWithoutTheCustomersMailServer() {
		// Neither execute call is asserted on, so each only has to return without throwing; the
		// send methods below must return false.
		SendConfirmMail.execute(JobRunner.in("mail", "jan@example.com"), JobRunner.in("nr", "Z/1"));
		assertFalse(SendConfirmMail.sendMail("jan@example.com", "serwis", "x", "Z/1"));
		SendEndMail.execute(JobRunner.in("mail", "jan@example.com"), JobRunner.in("nr", "Z/1"), JobRunner.in("opis", "naprawione"),
				JobRunner.in("cc", "anna@example.com,piotr@example.com"));
		assertFalse(SendEndMail.sendMail("jan@example.com", "serwis", "x", "Z/1", "naprawione", new String[] { "anna@example.com" }));
	}

	@Test
	public void aDocumentIsNotGeneratedIntoAClassOrFromATemplateThatDoesNotExist() throws Exception {
		DocumentClass invoices = new DocumentClass();
		invoices.setName("Faktury");
		// The beans exist only inside this block; close runs at its end even when an assertion
		// fails.
		try (TestBeans beans = TestBeans.install(
				"documentClassService", JobRunner.proxy(DocumentClassService.class, (m, a) -> "Faktury".equals(a[0]) ? invoices : null),
				"documentTemplateService", JobRunner.proxy(DocumentTemplateService.class, (m, a) -> null))) {
			// The class proxy answers only "Faktury", so "Umowy" stops at the class lookup.
			// "Faktury" passes that lookup and stops at the template lookup, whose proxy always
			// answers null.
			assertEquals("UWAGA: Klasa dokumentów nie istnieje:Umowy", generate("Metryczka", "Umowy"));
			assertEquals("UWAGA: Szablon dokumentów nie istnieje:Metryczka", generate("Metryczka", "Faktury"));
		}
	}

	@Test
	public void aTemplateWhosePathLacksALowerCaseDocxStaysAfterItsPdfIsArchived() throws Exception {
		File template = tmp.newFile("Umowa.DOCX");
		WordprocessingMLPackage doc = WordprocessingMLPackage.createPackage();
		doc.getMainDocumentPart().addParagraphOfText("Umowa @nr@");
		doc.save(template);
		// A deleted file reports length 0, so equal lengths after the call mean the template still
		// exists at its original size.
		long size = template.length();
		DocumentClass contracts = new DocumentClass();
		contracts.setId(7L);
		WfDocument archived = new WfDocument();
		archived.setFile(new WfFile());
		archived.getFile().setId(11L);
		HashMap<String, Object> variables = new HashMap<>();
		variables.put("nr", "U/1");
		try (TestBeans beans = TestBeans.install(
				"documentClassService", JobRunner.proxy(DocumentClassService.class, (m, a) -> contracts),
				"documentService", JobRunner.proxy(DocumentService.class, (m, a) -> archived))) {
			// The expected 11 is the file id of the WfDocument that the document service proxy
			// returns for any call.
			assertEquals(Long.valueOf(11), PrepeareDoc.createPdfAndSaveInArchive(template.getPath(), "Umowy", variables, new ArrayList<>(),
					Collections.singletonMap("variablesMarker", "@")));
		}
		assertEquals(size, template.length());
	}

	private static String generate(String template, String docClass) {
		try {
			GenerateDocument.execute(JobRunner.in("transaction", null), JobRunner.in("processId", "p1"), JobRunner.in("activityId", "a1"),
					JobRunner.in("template", template), JobRunner.in("docClass", docClass));
			// fail() throws an AssertionError, which is not an Exception, so a task that does not
			// throw fails the test; the return only satisfies the compiler.
			fail();
			return null;
		} catch (Exception e) {
			return e.getMessage();
		}
	}
}
