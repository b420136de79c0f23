package com.valdador.pwfl.audit.util;

import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.object.ExportConfig;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * This class is an extractor of auditable events expressed as a spreadsheet
 * written to the configured output stream.
 */
public class ExcelAuditExtractor extends AuditExtractor {

	/** A list of audits to extract */
	private List<Audit> audits;
	
	private OutputStream outputStream;

	/** Excel workbook */
	private HSSFWorkbook wb;
	/** Excel sheet */
	private HSSFSheet sheet;
	/** Excel row */
	private HSSFRow xlsRow;
	/** Excel cell */
	private HSSFCell cell;
	/** Excel row counter */
	private int rowNum;
	/** Excel cell (column) counter */
	private int colNum;
	/** Date formatter */
	private SimpleDateFormat sdf;

	/**
	 * Constructs a new <code>ExcelAuditExtractor</code> instance.
	 * 
	 * @param config
	 *            export configuration
	 */
	public ExcelAuditExtractor(ExportConfig config) {
		super(config);
		this.audits = config.getAudits();
		this.outputStream = config.getOutputStream();
		this.rowNum = 0;
		this.colNum = 0;
	}

	/**
	 * Builds the whole workbook in memory and writes it only at the end; the output stream is not
	 * closed here. Expects one call per instance, since rowNum keeps counting from the
	 * constructor's 0.
	 */
	@Override
	public void extract() throws Exception {
		// create the excel document.
		wb = new HSSFWorkbook();
		sheet = wb.createSheet(this.getTextTranslation("Elementy_audytowe_systemu_Plus_Workflow"));
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// add table headers
		addHeaders();
		// fill the worksheet
		fillSheet();
		wb.write(outputStream);
	}

	/**
	 * Adds table headers.
	 */
	private void addHeaders() {
		
		// Header captions come from the PdfTableHeaders constants in declaration order. fillSheet
		// writes its values in a fixed order after the number column, so the two must stay
		// aligned.
		PdfTableHeaders[] pdfTableHeaders = PdfTableHeaders.values();

		HSSFCellStyle headerStyle = wb.createCellStyle();
		headerStyle.setFillPattern(org.apache.poi.ss.usermodel.FillPatternType.forInt(2));
		headerStyle.setFillBackgroundColor((short) 0x36);

		HSSFFont bold = wb.createFont();
		bold.setBold(true);
		bold.setColor((short) 9);
		headerStyle.setFont(bold);

		// The header row relies on colNum still being 0 from the constructor; fillSheet resets it
		// for each data row.
		xlsRow = sheet.createRow(rowNum++);
		addStyledCell("Lp.", headerStyle);
		for (int i = 0; i < pdfTableHeaders.length; i++) {
			addStyledCell(this.getTextTranslation(pdfTableHeaders[i].toString()), headerStyle);
		}
	}

	/**
	 * Adds audit objects to the worksheet.
	 */
	private void fillSheet() {
		HSSFCellStyle errorStyle = null;
		for (Audit audit : audits) {
			xlsRow = sheet.createRow(rowNum++);
			colNum = 0;
			// Failed audits get the same six columns, only in a red font.
			if (audit.isAuditSuccess()) {
				// The header takes row 0, so the first audit is created at index 1, rowNum becomes
				// 2, and the number column shows 1.
				addCell(String.valueOf(rowNum - 1));
				addCell(audit.getUserId());
				addCell(getAuditTypeTranslation(audit.getAuditType()));
				// new Date(long) reads the value as milliseconds since the epoch, and sdf formats
				// it in the JVM's default time zone.
				addCell(sdf.format(new Date(audit.getAuditStarted())));
				addCell(sdf.format(new Date(audit.getAuditStopped())));
				addCell(AuditTools.getDurationValue(audit.getAuditDuration()));
			} else {
				if (errorStyle == null) {
					errorStyle = wb.createCellStyle();
					HSSFFont redFont = wb.createFont();
					redFont.setColor(HSSFFont.COLOR_RED);
					errorStyle.setFont(redFont);
				}
				addStyledCell(String.valueOf(rowNum - 1), errorStyle);
				addStyledCell(audit.getUserId(), errorStyle);
				addStyledCell(getAuditTypeTranslation(audit.getAuditType()),
						errorStyle);
				addStyledCell(sdf.format(new Date(audit.getAuditStarted())),
						errorStyle);
				addStyledCell(sdf.format(new Date(audit.getAuditStopped())),
						errorStyle);
				addStyledCell(AuditTools.getDurationValue(audit
						.getAuditDuration()), errorStyle);
			}
		}
	}

	/**
	 * Adds a cell to the current row.
	 * 
	 * @param cellValue
	 *            cell content (string)
	 */
	private void addCell(String cellValue) {
		cell = xlsRow.createCell(colNum++);
		cell.setCellValue(new HSSFRichTextString(cellValue));
	}

	/**
	 * Adds a cell of a given style to the current row.
	 * 
	 * @param cellValue
	 *            cell content (string)
	 * @param cellStyle
	 *            cell style
	 */
	private void addStyledCell(String cellValue, HSSFCellStyle cellStyle) {
		// addCell must run first: it creates the cell and stores it in the cell field that the
		// style is then applied to.
		addCell(cellValue);
		cell.setCellStyle(cellStyle);
	}

}
