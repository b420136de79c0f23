/*
 * Starts the program on its own schema, archives a .docx file in a new document class and creates
 * a sample_process process. It then builds a one-column, two-row Word template with docx4j and
 * asks WordTemplateService to fill it for that process. The file's id is passed as the value of
 * the variable the first row names. The filled document's main part is marshalled to XML and must
 * contain a drawing element, which is where the placeholder image ends up. The finally block stops
 * the program and restores the context that was current before, even when a step fails.
 */
package com.valdador.cuf.template;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Collections;

import org.docx4j.XmlUtils;
import org.docx4j.model.table.TblFactory;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Tr;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

import com.talrarex.servlet.extension.SAPContentServerDBTest;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

/**
 * A template document of the started program whose table has an image column (marker row "I") holding an archived
 * .docx: the attachment is no image, so the cell gets the class path's placeholder for .docx files.
 */
public class WordTemplateAttachmentsDBTest {

	/**
	 * The same schema name is handed to startProgram and stopProgram, so the database the test
	 * writes to is created and dropped with it.
	 */
	private static final String SCHEMA = "test_h_docs_template_attachments";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void aTableWithADocxAttachmentGetsItsPlaceholderImage() throws Exception {
		// The Spring context current before the test is kept so that stopProgram can put it back.
		ApplicationContext previous = SpringContext.getInstance();
		XmlWebApplicationContext context = SAPContentServerDBTest.startProgram(SCHEMA);
		try {
			SAPContentServerDBTest.createArchiveDirectory(context, "dokumenty");
			DocumentClass dc = new DocumentClass();
			dc.setName("Umowy");
			// The class is stored in the first archive directory, which is the one created just
			// above.
			dc.setDirectory(context.getBean(ArchiveStorageService.class).getAllDirectories().get(0));
			context.getBean(DocumentClassService.class).createDocumentClass(dc);
			DocumentDefinition fd = new DocumentDefinition();
			fd.setDocumentClassId(dc.getId());
			fd.setFileName("aneks.docx");
			fd.setUserName("admin");
			// The content is a few plain bytes and no image, so only the file name's .docx
			// extension decides which placeholder is used.
			fd.setInputStream(new ByteArrayInputStream("PK aneks".getBytes()));
			// The stored file's id later becomes the variable's value, passed as a string.
			Long fileId = context.getBean(FileService.class).getFileSaver().addFile(fd).getId();

			ProcessBuilderDefinition process = new ProcessBuilderDefinition();
			process.setPackageId("sample");
			process.setProcessDefId("sample_process");
			process.setCreator("admin");
			String processId = context.getBean(ProcessService.class).createProcessWithResult(process).getProcessId();

			// a table of the process's attachments: the variable's row, then the image column's marker row
			WordprocessingMLPackage docx = WordprocessingMLPackage.createPackage();
			// Two rows, one column, 4000 twentieths of a point wide; row 0 carries the variable,
			// row 1 the marker of an image column.
			Tbl table = TblFactory.createTable(2, 1, 4000);
			String[] cells = { "@zalaczniki@", "I" };
			for (int i = 0; i < 2; i++) {
				// XmlUtils.unwrap returns the Tc itself whether or not the row's first entry is
				// wrapped in a JAXBElement.
				Tc cell = (Tc) XmlUtils.unwrap(((Tr) table.getContent().get(i)).getContent().get(0));
				P paragraph = docx.getMainDocumentPart().createParagraphOfText(cells[i]);
				paragraph.setPPr(new PPr());
				// Setting index 0 replaces the empty paragraph the factory puts in each cell, so
				// each cell holds only its own text.
				cell.getContent().set(0, paragraph);
			}
			docx.getMainDocumentPart().addObject(table);
			File template = dir.newFile("zalaczniki.docx");
			docx.save(template);

			File out = new File(dir.getRoot(), "wynik.docx");
			// The map gives the variable zalaczniki the file's id, the output is written as DOCX
			// into wynik.docx, and the template just saved is the source.
			context.getBean(WordTemplateService.class).generateForProcess(out, "zalaczniki", processId,
					Collections.<String, Object>singletonMap("zalaczniki", String.valueOf(fileId)), WordTemplateService.OutputFormat.DOCX, template.getPath());
			// The true argument asks for pretty-printed XML; the body is also the assertion's
			// message, so a failure shows the whole document.
			String body = XmlUtils.marshaltoString(WordprocessingMLPackage.load(out).getMainDocumentPart().getJaxbElement(), true);
			assertTrue(body, body.contains("<w:drawing>"));
		} finally {
			SAPContentServerDBTest.stopProgram(context, previous, SCHEMA);
		}
	}
}
