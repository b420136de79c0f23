/*
 * Writes the same Polish phrase through two PDF paths and checks that PDFBox extracts it back
 * unchanged from each result. The first path is the comments export of CommentsServiceImpl, which
 * runs while TestBeans are installed. The second is the generic ExportService with one column,
 * which runs without them.
 */
package com.valdador.pwfl.form.service.internal;

import static org.junit.Assert.assertTrue;

import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumnBuilder;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.form.dto.comments.CommentDto;
import com.valdador.pwfl.util.TestBeans;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Locale;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.junit.Test;

/** The comments PDF (/form/comments/exportToPdf) and the exported lists' PDF (the process history's export/pdf) keep Polish letters. */
public class PolishPdfExportsTest {

	/**
	 * The phrase holds all nine lowercase Polish letters with diacritics, so a font missing any of
	 * them would lose it from the extracted text.
	 */
	private static final String TEXT = "zażółć gęślą jaźń";

	private static String text(byte[] pdf) throws Exception {
		try (PDDocument document = PDDocument.load(new ByteArrayInputStream(pdf))) {
			// The stripper's output carries line breaks and page text around the phrase, so the
			// checks use contains rather than equality.
			return new PDFTextStripper().getText(document);
		}
	}

	@Test
	public void bothPdfsShowThePolishLetters() throws Exception {
		CommentDto comment = new CommentDto();
		comment.setComment(TEXT);
		try (TestBeans messages = TestBeans.install()) {
			assertTrue(text(new CommentsServiceImpl().exportToPdf(List.of(comment), new Locale("pl"))).contains(TEXT));
		}

		ExportModel history = ExportModel.builder().title("Historia").columns(List.of(ExportColumnBuilder.create().name("Komentarz")
				.data(List.of(TEXT)).by(s -> s).build())).build();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new ExportService().export(history, ExportExtension.PDF, out);
		assertTrue(text(out.toByteArray()).contains(TEXT));
	}
}
