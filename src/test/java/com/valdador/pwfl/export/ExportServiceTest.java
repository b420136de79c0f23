/*
 * Builds one two-column model over a fixed pair of rows and exports it through the service in each
 * format. The CSV output is compared character for character, and one cell of the XLSX workbook is
 * read back with POI. A separate test shows that an unknown suffix is rejected by the extension
 * lookup itself.
 */
package com.valdador.pwfl.export;

import static org.junit.Assert.assertEquals;

import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.extension.ExportExtensionValueNotFound;
import com.valdador.pwfl.export.model.ExportColumnBuilder;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.service.ExportService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

/** The lists the administration pages export: a heading row, then a row per entry. */
public class ExportServiceTest {

	/**
	 * Two rows picked for the edge cases: one value holds the separator ';', the other holds
	 * double quotes and sits next to a null cell.
	 */
	private static final List<String[]> ROLES = List.of(new String[] { "Approver", "sales;eu" }, new String[] { "Clerk \"A\"", null });

	private static byte[] export(ExportExtension extension) throws Exception {
		// Both columns read the same two rows, and each by function picks one array slot, so the
		// second row gives a null Process cell.
		ExportModel model = ExportModel.builder().title("Role")
				.columns(List.of(ExportColumnBuilder.create().name("Role").data(ROLES).by(role -> role[0]).build(),
						ExportColumnBuilder.create().name("Process").data(ROLES).by(role -> role[1]).build()))
				.build();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new ExportService().export(model, extension, out);
		return out.toByteArray();
	}

	@Test
	public void csvQuotesTheCellsThatHoldTheSeparatorOrQuotes() throws Exception {
		// Expected text traced: sales;eu is quoted for its ';', the quotes in Clerk "A" are
		// doubled and the cell quoted, the null cell becomes empty, and each line ends with CRLF.
		assertEquals("Role;Process\r\nApprover;\"sales;eu\"\r\n\"Clerk \"\"A\"\"\";\r\n", new String(export(ExportExtension.CSV), StandardCharsets.UTF_8));
	}

	@Test
	public void theSpreadsheetHoldsTheHeadingThenTheRows() throws Exception {
		try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(export(ExportExtension.XLSX)))) {
			// Row 0 is the heading, so row 1, cell 1 is the first entry's Process value, kept with
			// its ';' since no quoting applies in a spreadsheet.
			assertEquals("sales;eu", workbook.getSheet("Role").getRow(1).getCell(1).getStringCellValue());
		}
	}

	@Test(expected = ExportExtensionValueNotFound.class)
	public void anUnknownSuffixIsRefused() throws Exception {
		ExportExtension.getExportExtension("docx");
	}
}
