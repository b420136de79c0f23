/*
 * Turns an ExportModel into one of three file formats on the caller's stream, and export picks the
 * writer by the format. Each writer emits the column names as a heading row. It then walks rows 0
 * to getRowCount()-1 and takes value r of every column. So every column must hold at least as many
 * values as the first, or the writer fails with an index error.
 */
package com.valdador.pwfl.export.service;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportModel;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.stereotype.Service;

/**
 * Writes an exported list (a heading row, then one row per entry) as a spreadsheet, a CSV file (";"
 * separated, quoted where needed) or a PDF table under the list's title.
 */
@Service
public class ExportService {

	public void export(ExportModel model, ExportExtension extension, OutputStream out) throws IOException {
		switch (extension) {
		case XLSX:
			exportXlsx(model, out);
			break;
		case CSV:
			exportCsv(model, out);
			break;
		case PDF:
			exportPdf(model, out);
			break;
		default:
			throw new IllegalArgumentException("Unsupported export format " + extension);
		}
	}

	private static void exportXlsx(ExportModel model, OutputStream out) throws IOException {
		try (XSSFWorkbook workbook = new XSSFWorkbook()) {
			// A null title gives the sheet the name "export"; any other title is reduced to a name
			// the spreadsheet accepts.
			Sheet sheet = workbook.createSheet(model.getTitle() == null ? "export" : sheetName(model.getTitle()));
			List<ExportColumn> columns = model.getColumns();
			Row heading = sheet.createRow(0);
			for (int c = 0; c < columns.size(); c++) {
				heading.createCell(c).setCellValue(columns.get(c).getName());
			}
			// Data rows start at sheet row 1 because row 0 holds the headings.
			for (int r = 0; r < model.getRowCount(); r++) {
				Row row = sheet.createRow(r + 1);
				for (int c = 0; c < columns.size(); c++) {
					row.createCell(c).setCellValue(columns.get(c).getValues().get(r));
				}
			}
			workbook.write(out);
		}
	}

	/** A sheet name holds at most 31 characters and none of []*?/\: */
	private static String sheetName(String title) {
		// Each forbidden character becomes a space, then the result is cut to its first 31
		// characters: "Q1/Q2: sales" becomes "Q1 Q2  sales".
		String name = title.replaceAll("[\\[\\]*?/\\\\:]", " ");
		return name.length() > 31 ? name.substring(0, 31) : name;
	}

	private static void exportCsv(ExportModel model, OutputStream out) throws IOException {
		// The writer is only flushed at the end, never closed, since closing it would also close
		// the caller's stream; no byte-order mark is written.
		Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		List<ExportColumn> columns = model.getColumns();
		for (int c = 0; c < columns.size(); c++) {
			writer.write((c > 0 ? ";" : "") + csv(columns.get(c).getName()));
		}
		writer.write("\r\n");
		for (int r = 0; r < model.getRowCount(); r++) {
			for (int c = 0; c < columns.size(); c++) {
				writer.write((c > 0 ? ";" : "") + csv(columns.get(c).getValues().get(r)));
			}
			writer.write("\r\n");
		}
		// Without this flush, text still buffered in the writer would never reach the stream.
		writer.flush();
	}

	private static String csv(String value) {
		if (value == null) {
			return "";
		}
		// A value holding the separator, a quote or a line break is wrapped in quotes with inner
		// quotes doubled, so say "hi" becomes "say ""hi""". Other values pass unchanged, and null
		// becomes empty.
		if (value.contains(";") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
			return "\"" + value.replace("\"", "\"\"") + "\"";
		}
		return value;
	}

	private static void exportPdf(ExportModel model, OutputStream out) throws IOException {
		List<ExportColumn> columns = model.getColumns();
		Document document = new Document();
		try {
			PdfWriter.getInstance(document, out);
			document.open();
			// Helvetica in Cp1250, as PdfAuditExtractor writes: iText's default font drops the Polish letters
			Font font = new Font(BaseFont.createFont(BaseFont.HELVETICA, "Cp1250", true));
			if (model.getTitle() != null) {
				document.add(new Paragraph(model.getTitle(), font));
			}
			// At least one column is requested, so a model without columns still gets a table. The
			// table wraps to a new row every columns.size() cells, so adding cells in row order
			// lays out the grid.
			PdfPTable table = new PdfPTable(Math.max(1, columns.size()));
			table.setWidthPercentage(100);
			table.setSpacingBefore(8);
			for (ExportColumn column : columns) {
				table.addCell(new Phrase(column.getName(), font));
			}
			for (int r = 0; r < model.getRowCount(); r++) {
				for (ExportColumn column : columns) {
					table.addCell(new Phrase(column.getValues().get(r), font));
				}
			}
			document.add(table);
		} catch (DocumentException e) {
			// iText's DocumentException is rethrown as IOException so that export keeps a single
			// checked exception type.
			throw new IOException(e.getMessage(), e);
		} finally {
			document.close();
		}
	}
}
