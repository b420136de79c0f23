/*
 * Installs a stub document finder that returns three documents for process 12_proc, two in class
 * Faktury (id 7) and one in Umowy (id 8), and a class service that resolves only the name Faktury.
 * Each verify call builds one condition on Faktury with a file-name pattern and a count, and runs
 * it through a new controller backed by a real DocumentVerifierImpl. The pattern fv-.*\.pdf
 * matches only fv-1.pdf among the Faktury documents, so a count of 1 holds. A null pattern counts
 * both documents, so 1 fails with a message and 2 holds.
 */
package com.valdador.cuf.web.controller.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valdador.cuf.archive.verification.model.VerificationCondition;
import com.valdador.cuf.archive.verification.model.VerificationDefinition;
import com.valdador.cuf.archive.verification.model.VerificationResult;
import com.valdador.cuf.archive.verification.internal.DocumentVerifierImpl;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.util.TestBeans;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

/** The document verification of a form (POST cuf/document/verifier): the process's documents against the conditions. */
public class DocumentVerifierControllerTest {

	private TestBeans beans;
	/**
	 * One shared object, so the documents' class and the class service's answer carry the same id
	 * 7.
	 */
	private final DocumentClass invoices = new DocumentClass();

	/**
	 * The class is attached both to the file and to the document as an id; fileId only tells the
	 * files apart.
	 */
	private static WfDocument doc(long fileId, DocumentClass dc, String name) {
		WfFile file = new WfFile();
		file.setId(fileId);
		file.setFileName(name);
		file.setDocumentClass(dc);
		WfDocument d = new WfDocument();
		d.setFile(file);
		d.setDocumentClassId(dc.getId());
		return d;
	}

	@Before
	public void setUp() {
		invoices.setId(7L);
		invoices.setName("Faktury");
		DocumentClass other = new DocumentClass();
		other.setId(8L);
		other.setName("Umowy");
		// Both proxies answer on their first argument whatever method is called, and give null for
		// anything else.
		beans = TestBeans.install(
				"documentFinder", Proxy.newProxyInstance(DocumentFinder.class.getClassLoader(), new Class<?>[] { DocumentFinder.class },
						(p, m, a) -> "12_proc".equals(a[0]) ? Arrays.asList(doc(1, invoices, "fv-1.pdf"), doc(2, invoices, "notatka.txt"),
								doc(3, other, "fv-9.pdf")) : null),
				"documentClassService", Proxy.newProxyInstance(DocumentClassService.class.getClassLoader(),
						new Class<?>[] { DocumentClassService.class }, (p, m, a) -> "Faktury".equals(a[0]) ? invoices : null));
	}

	@After
	public void tearDown() {
		// Uninstalls the beans so they do not reach other tests.
		beans.close();
	}

	private VerificationResult verify(String regExp, int count) {
		VerificationCondition cond = new VerificationCondition();
		cond.setDocumentClassName("Faktury");
		cond.setFileNameRegExp(regExp);
		cond.setDocumentCount(count);
		VerificationDefinition def = new VerificationDefinition();
		def.setProcessId("12_proc");
		def.setConditions(Arrays.asList(cond));
		DocumentVerifierController controller = new DocumentVerifierController();
		ReflectionTestUtils.setField(controller, "documentVerifier", new DocumentVerifierImpl());
		return controller.find(def);
	}

	@Test
	public void countsTheProcessDocumentsOfTheClassWhoseNameMatches() {
		// fv-9.pdf also matches the pattern, but it is in class Umowy, so it is not counted.
		assertTrue(verify("fv-.*\\.pdf", 1).isValid());
		VerificationResult wrong = verify(null, 1);
		assertFalse(wrong.isValid());
		// The message starts with the class name and the 2 documents actually found.
		assertTrue(wrong.getMessage(), wrong.getMessage().startsWith("Do klasy dokumentów o nazwie Faktury podłączono 2 dokumentów"));
		assertEquals(true, verify(null, 2).isValid());
	}
}
