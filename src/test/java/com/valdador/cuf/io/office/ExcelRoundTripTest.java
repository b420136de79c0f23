/*
 * Writes dynamic-table data with ExcelWriter into an in-memory stream and reads it back with
 * ExcelReader, checking header mapping, value types and the replacing of semicolons. Other tests
 * build workbooks directly with POI XSSF to check that formula cells are evaluated on read and
 * that a repeated header is rejected. One test writes many date cells in the XLS format and passes
 * if no exception is thrown.
 */
package com.valdador.cuf.io.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valdador.cuf.io.office.model.CellValue;
import com.valdador.cuf.io.office.model.DuplicatedColumnException;
import com.valdador.cuf.io.office.model.ExcelFormat;
import com.valdador.cuf.io.office.model.ExportSheetDefinition;
import com.valdador.cuf.io.office.model.SheetDefinition;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

/** The dynamic-table export writes a sheet that the import reads back, value types kept. */
public class ExcelRoundTripTest {

	@Test
	public void exportedSheetReadsBackWithTypes() throws Exception {
		// One row holding a string with a semicolon, a Double and a Date, one value of each type
		// the reader must keep.
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("name", "Anna; Nowak");
		row.put("amount", Double.valueOf(12.5));
		row.put("due", new Date(0));
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		data.add(row);
		// The LinkedHashMap keeps the column order. With KeysSource.MAPPING each key is written
		// under its mapped header, so the read rows are keyed Nazwa, Kwota and Termin.
		Map<String, String> headers = new LinkedHashMap<String, String>();
		headers.put("name", "Nazwa");
		headers.put("amount", "Kwota");
		headers.put("due", "Termin");
		ExportSheetDefinition sheet = new ExportSheetDefinition("Arkusz 1", data);
		sheet.setMappings(headers);
		sheet.setKeysSource(ExportSheetDefinition.KeysSource.MAPPING);
		ExcelWriter writer = new ExcelWriter();
		writer.setFormat(ExcelFormat.XLSX);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writer.write(sheet, out);

		ExcelReader reader = new ExcelReader();
		// "Anna; Nowak" comes back as "Anna, Nowak", and the reader notes that a semicolon was
		// found.
		reader.setReplaceSemicolons(true);
		SheetDefinition read = reader.readFirstSheet(new ByteArrayInputStream(out.toByteArray()));
		List<Map<String, CellValue<?>>> rows = read.getImportCellData();
		assertEquals(1, rows.size());
		assertEquals("Anna, Nowak", rows.get(0).get("Nazwa").getValue());
		// Read through Number because the reader's numeric class is not fixed here; the delta 0.0
		// demands the exact value.
		assertEquals(12.5, ((Number) rows.get(0).get("Kwota").getValue()).doubleValue(), 0.0);
		assertTrue(rows.get(0).get("Termin").getValue() instanceof Date);
		assertTrue(reader.isSemicolonPresentInValues());
	}

	@Test
	public void manyDatesAreWrittenInTheOldFormat() throws Exception {
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		// The .xls format allows at most 4000 cell styles per workbook, so 4100 date cells can be
		// written only if they do not each add a style.
		for (int i = 0; i < 4100; i++) {
			data.add(java.util.Collections.<String, Object>singletonMap("due", new Date(0)));
		}
		ExportSheetDefinition sheet = new ExportSheetDefinition("Arkusz 1", data);
		sheet.setMappings(java.util.Collections.singletonMap("due", "Termin"));
		sheet.setKeysSource(ExportSheetDefinition.KeysSource.MAPPING);
		ExcelWriter writer = new ExcelWriter();
		writer.setFormat(ExcelFormat.XLS);
		writer.write(sheet, new ByteArrayOutputStream());
	}

	@Test
	public void formulaCellsReadAsTheirEvaluatedResult() throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		Sheet s = wb.createSheet("A");
		Row h = s.createRow(0);
		h.createCell(0).setCellValue("Kwota");
		h.createCell(1).setCellValue("Razem");
		h.createCell(2).setCellValue("Opis");
		Row r = s.createRow(1);
		r.createCell(0).setCellValue(2.5);
		// written without evaluation, so the cells hold no result of their formulas
		r.createCell(1).setCellFormula("A2*2");
		// The concatenation gives "nr 2.5" from the number 2.5 in A2, just as A2*2 gives 5.0.
		r.createCell(2).setCellFormula("\"nr \"&A2");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		wb.close();
		Map<String, CellValue<?>> row = new ExcelReader().readFirstSheet(new ByteArrayInputStream(out.toByteArray())).getImportCellData().get(0);
		// Compared against a boxed Double, so the reader must return the evaluated result as a
		// Double.
		assertEquals(5.0, row.get("Razem").getValue());
		assertEquals("nr 2.5", row.get("Opis").getValue());
	}

	@Test
	public void duplicatedHeaderIsRejected() throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		Sheet s = wb.createSheet("A");
		Row h = s.createRow(0);
		h.createCell(0).setCellValue("X");
		h.createCell(1).setCellValue("X");
		// A data row under the two equal headers, so the sheet holds a row to read.
		s.createRow(1).createCell(0).setCellValue("v");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		wb.close();
		try {
			new ExcelReader().readFirstSheet(new ByteArrayInputStream(out.toByteArray()));
			fail("a duplicated column must be rejected");
		} catch (DuplicatedColumnException e) {
			assertEquals("X", e.getHeader());
		}
	}
}
