/*
 * Builds the controller and its template service by hand and sets two interface proxies into the
 * service's private fields as the process and template services. A real one-paragraph docx is
 * written to a temporary folder, and the PDF that download writes to a mock response is read back
 * with PDFBox. The second test calls the document preparation helper directly on a docx whose only
 * content is an empty table. Each test points Shark's WorkingDirectory into the temporary folder,
 * and @After configures Shark again with empty properties.
 */
package com.valdador.cuf.web.controller.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.enhydra.shark.Shark;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.ReflectionTestUtils;

import com.talrarex.CUF.util.extension.DocTemplates2Pdf.PrepeareDoc;
import com.talrarex.database.DocumentTemplateTable;
import com.valdador.cuf.template.WordTemplateService;
import com.valdador.cuf.web.dto.template.WordTemplateForm;
import com.valdador.pwfl.archive.DocumentTemplateService;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessService;

/**
 * The Word template download: the process's template is filled with the process variables and the
 * form's own values (markers @name@) and comes back as a PDF made by docx4j's FO export.
 */
public class WordTemplateControllerTest {

	@After
	public void reset() {
		// Runs after each test, so a WorkingDirectory inside the temporary folder, which the rule
		// deletes, does not stay in Shark's configuration for later tests.
		Shark.configure(new Properties());
	}

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, java.util.function.Function<Object[], Object> answer) {
		// Every proxy call, including toString, equals and hashCode, reaches answer as {method
		// name, argument array}; the array is null for calls without arguments, and a null answer
		// for a primitive return type makes the call throw NullPointerException.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, args) -> answer.apply(new Object[] { m.getName(), args }));
	}

	@Test
	public void downloadFillsTheProcessTemplateIntoAPdf() throws Exception {
		Properties conf = new Properties();
		conf.setProperty("WorkingDirectory", dir.newFolder("work").getPath());
		Shark.configure(conf);
		File template = dir.newFile("umowa.docx");
		WordprocessingMLPackage docx = WordprocessingMLPackage.createPackage();
		// The two markers have different sources: nr_umowy exists only in the process context
		// below and klient only in the form's mappings, so the expected sentence needs both
		// merged.
		docx.getMainDocumentPart().addParagraphOfText("Umowa nr @nr_umowy@ dla @klient@");
		docx.save(template);

		ProcessDefinition definition = new ProcessDefinition("sample", "sample_process", "Sample process", "1");
		Process process = proxy(Process.class, a -> "getProcessDefinition".equals(a[0]) ? definition : null);
		// Any call other than the two handled ones throws, so an unexpected service call fails the
		// test with the method's name.
		ProcessService processes = proxy(ProcessService.class, a -> {
			switch ((String) a[0]) {
			case "getProcess": return process;
			case "getProcessContext": Map<String, Object> ctx = new HashMap<>(); ctx.put("nr_umowy", "U/7/2026"); return ctx;
			default: throw new UnsupportedOperationException((String) a[0]);
			}
		});
		DocumentTemplateService templates = proxy(DocumentTemplateService.class, a -> {
			Object[] args = (Object[]) a[1];
			// The template is found only for 'umowa' with 'sample_process', not the form's process
			// id 'sample_process_1'; args is dereferenced only after the name matches, so calls
			// without arguments get null.
			return "getByNameAndProcess".equals(a[0]) && "umowa".equals(args[0]) && "sample_process".equals(args[1])
					? new DocumentTemplateTable("umowa", template.getPath(), "sample_process") : null;
		});
		WordTemplateService service = new WordTemplateService();
		// setField writes private fields by name, so renaming them breaks these lines at run time,
		// not at compile time.
		ReflectionTestUtils.setField(service, "processService", processes);
		ReflectionTestUtils.setField(service, "templateService", templates);
		WordTemplateController controller = new WordTemplateController();
		ReflectionTestUtils.setField(controller, "wordTemplateService", service);

		WordTemplateForm form = new WordTemplateForm();
		form.setTemplate("umowa");
		form.setProcessId("sample_process_1");
		form.setFormat(WordTemplateService.OutputFormat.PDF);
		form.setDocumentName("umowa_U7");
		form.getMappings().put("klient", "Jan Kowalski");
		MockHttpServletResponse response = new MockHttpServletResponse();
		controller.download(form, response);

		assertEquals("attachment; filename=\"umowa_U7.pdf\"", response.getHeader("Content-Disposition"));
		byte[] pdf = response.getContentAsByteArray();
		// ISO-8859-1 maps each byte to one char, so the first bytes compare with the PDF header
		// without decoding errors.
		assertTrue(new String(pdf, 0, 5, "ISO-8859-1").startsWith("%PDF"));
		PDDocument doc = PDDocument.load(new ByteArrayInputStream(pdf));
		try {
			String text = new PDFTextStripper().getText(doc);
			// The extracted text is the failure message, so a mismatch shows what the PDF holds.
			assertTrue(text, text.contains("Umowa nr U/7/2026 dla Jan Kowalski"));
		} finally {
			doc.close();
		}
	}

	@Test
	public void theTableFlagsOfAWordDocumentChooseTheTablesThatAreFilled() throws Exception {
		Properties conf = new Properties();
		conf.setProperty("WorkingDirectory", dir.newFolder("work").getPath());
		Shark.configure(conf);
		File template = dir.newFile("lista.docx");
		WordprocessingMLPackage docx = WordprocessingMLPackage.createPackage();
		org.docx4j.wml.Tbl table = org.docx4j.model.table.TblFactory.createTable(2, 1, 4000);
		docx.getMainDocumentPart().addObject(table);
		docx.save(template);
		Map<String, String> people = new HashMap<>();
		people.put("t1c1", "Jan Kowalski;Anna Nowak");

		// No variables, one table map, '@' as marker, null, then two one-element flag lists; the
		// document has one table and each list one element.
		File pdf = PrepeareDoc.prepeareWordDocument(template.getPath(), new File(dir.getRoot(), "lista.pdf").getPath(), new HashMap<>(),
				java.util.Collections.singletonList(people), "@", null, java.util.Collections.singletonList(false),
				java.util.Collections.singletonList(true));
		PDDocument doc = PDDocument.load(pdf);
		try {
			String text = new PDFTextStripper().getText(doc);
			// Only the name after the semicolon is checked, so the test passes only if text past
			// the separator reaches the PDF.
			assertTrue(text, text.contains("Anna Nowak"));
		} finally {
			doc.close();
		}
	}
}
