/*
 * Runs the 002 mail and document tasks through their static execute entry points, with parameters
 * built by Part002Jobs. The mail test expects sendMail to report false when the customer's mail
 * server is not there. The document test installs proxied archive services through TestBeans, so
 * GenerateDocument fails with its warning message and that message is compared.
 */
package com.talrarex.util.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.talrarex.util.part002.Part002Jobs;
import com.valdador.client.utils.GenerateDocument;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentTemplateService;
import com.valdador.pwfl.util.TestBeans;

import org.junit.Test;

/**
 * The 002 automatic tasks that reach outside the program, as the tool agent calls them, up to their outside call:
 * the service desk's mails (a fixed SMTP host and template file of the customer's) and the generated document (a
 * class and template of the archive).
 */
public class Part002MailAndDocumentTasksTest {

	@Test
	public void theServiceDeskMailsAreNotSentWithoutTheCustomersMailServer() {
		// execute must finish without throwing even though no mail server answers.
		SendConfirmMail.execute(Part002Jobs.in("mail", "jan@example.com"), Part002Jobs.in("nr", "Z/1"));
		assertFalse(SendConfirmMail.sendMail("jan@example.com", "serwis", "x", "Z/1"));
		SendEndMail.execute(Part002Jobs.in("mail", "jan@example.com"), Part002Jobs.in("nr", "Z/1"), Part002Jobs.in("opis", "naprawione"),
				Part002Jobs.in("cc", "anna@example.com,piotr@example.com"));
		assertFalse(SendEndMail.sendMail("jan@example.com", "serwis", "x", "Z/1", "naprawione", new String[] { "anna@example.com" }));
	}

	@Test
	public void aDocumentIsNotGeneratedIntoAClassOrFromATemplateThatDoesNotExist() throws Exception {
		DocumentClass invoices = new DocumentClass();
		invoices.setName("Faktury");
		// try-with-resources closes TestBeans, so both proxies are gone after this test; the class
		// service knows just the one class name, and the template service knows none.
		try (TestBeans beans = TestBeans.install(
				"documentClassService", Part002Jobs.proxy(DocumentClassService.class, (m, a) -> "Faktury".equals(a[0]) ? invoices : null),
				"documentTemplateService", Part002Jobs.proxy(DocumentTemplateService.class, (m, a) -> null))) {
			// An unknown class is reported before the template is looked at, hence the class name
			// in the message.
			assertEquals("UWAGA: Klasa dokumentów nie istnieje:Umowy", generate("Metryczka", "Umowy"));
			assertEquals("UWAGA: Szablon dokumentów nie istnieje:Metryczka", generate("Metryczka", "Faktury"));
		}
	}

	private static String generate(String template, String docClass) {
		try {
			GenerateDocument.execute(Part002Jobs.in("transaction", null), Part002Jobs.in("processId", "p1"), Part002Jobs.in("activityId", "a1"),
					Part002Jobs.in("template", template), Part002Jobs.in("docClass", docClass));
			// Reached only if execute did not throw, which fails the test; otherwise the
			// exception's message is the result.
			fail();
			return null;
		} catch (Exception e) {
			return e.getMessage();
		}
	}
}
