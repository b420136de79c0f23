/*
 * Parses a template whose only element is a barcode filled from an activityContext value, then
 * expects createRaport to throw a RuntimeException while writing the PDF to an in-memory stream.
 */
package com.talrarex.util.PlusReportGenerator;

import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/**
 * The PDF report of a template schema, as addFileFromXMLTemplate renders it before archiving it.
 */
public class ReportGeneratorTest {

	@Test
	public void aBarcodeThatCannotBeDrawnFailsTheReport() throws Exception {
		Map<String, Map<String, Object>> sources = Collections.<String, Map<String, Object>>singletonMap("activityContext",
				Collections.<String, Object>singletonMap("numer", "fv/7/2024"));
		ReportParsedData data = new ReportParser().parsePdfSchema(sources, "<barcode>{activityContext.numer}</barcode>");
		// The output stream is thrown away; only the exception is checked.
		assertThrows(RuntimeException.class, () -> new ReportGenerator().createRaport(data, new ByteArrayOutputStream()));
	}
}
