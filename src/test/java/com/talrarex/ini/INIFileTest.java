/*
 * Writes a small INI file and reads it back through INIFile, the way the report generator asks for
 * settings.
 */
package com.talrarex.ini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** The report generator's INI settings: sections and keys ignoring case, comments, action names in file order. */
public class INIFileTest {

	@Test
	public void readsTheReportSettingsAsTheReportGeneratorAsksForThem() throws Exception {
		File f = File.createTempFile("report", ".ini");
		// The temporary file is removed when the JVM exits.
		f.deleteOnExit();
		// Lines starting with ";" or "#" are comments, and "ignored" precedes any section.
		// "ReportAction1=C=D" shows that the value starts after the first "=".
		Files.write(f.toPath(), ("; report settings\n" + "ignored=before any section\n" + "[ReportOptions]\n"
				+ "EnableReport = TRUE\n" + "# SendReport=TRUE\n" + "[Actions]\n" + "ReportAction2=B\n"
				+ "ErrorReportAction1=A\n" + "ReportAction1=C=D\n").getBytes(StandardCharsets.UTF_8));
		INIFile ini = new INIFile(f.getPath());
		assertEquals("TRUE", ini.getStringProperty("reportoptions", "enablereport"));
		assertNull(ini.getStringProperty("ReportOptions", "SendReport"));
		assertNull(ini.getStringProperty("NoSection", "ignored"));
		assertEquals("C=D", ini.getStringProperty("Actions", "ReportAction1"));
		// Names come back in file order, not sorted.
		assertArrayEquals(new String[] { "ReportAction2", "ErrorReportAction1", "ReportAction1" }, ini.getPropertyNames("Actions"));
		// An unknown section gives an empty array, not null.
		assertEquals(0, ini.getPropertyNames("Missing").length);
	}
}
