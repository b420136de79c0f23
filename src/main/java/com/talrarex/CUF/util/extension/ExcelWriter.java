/*
 * Builds an xls or xlsx workbook in memory from a list of row maps, writes it to a stream and
 * returns the number of bytes written. generateExcel fixes the headers and writes them to row 0,
 * then writeData and createRow fill one row per map. For each column, createRow finds the data key
 * through getHeaderIdx, which inverts getHeadersMapping, and the target class through
 * getExcelTypes. setCellValue turns the value's text into a numeric, date, boolean or string cell,
 * and generateScheme writes only the header row. The workbook, its helper and the date style are
 * instance fields replaced on each call, so calls on one writer must not overlap.
 */
package com.talrarex.CUF.util.extension;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.output.CountingOutputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelWriter {
	/**
	 * Dates arrive as text and are parsed with this pattern; HH is the 24-hour field.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * One date style per workbook, created for the first date cell. generateExcel resets it
	 * because a style belongs to the workbook that created it.
	 */
	private CellStyle dateCellStyle;
	private static Logger log = Logger.getLogger(ExcelWriter.class);
	private CreationHelper ch;
	private Workbook wb;
	private String extension = "xlsx";
	private String[] headers;
	/**
	 * Maps a data key to its header label; by default it is the identity over the headers.
	 */
	private Map<String,String> headersMapping;
	/**
	 * Maps a column index to a data key. It is built once and cached, so later changes to the
	 * headers or to headersMapping take effect only after setHeaderIdx replaces it.
	 */
	private Map<Integer,String> headerIdx;
	
	private Map<String,Class<?>> excelTypes;
	
	public long generateExcel(List<Map<String, Object>> data, OutputStream os) throws IOException, ParseException {
		// Without explicit headers, the column order is the key-set iteration order of the first
		// row map. With an empty list and no headers, getHeaders throws.
		if(headers == null && !data.isEmpty()) {
			Map<String, Object> firstRow = data.get(0);
			Set<String> keySet = firstRow.keySet();
			setHeaders(keySet);
		}
		dateCellStyle = null;
		if (getExtension().equals("xls")) {
			wb = new HSSFWorkbook();
		} else {
			wb = new XSSFWorkbook();
		}
		ch = wb.getCreationHelper();
		Sheet sheet = wb.createSheet();
		
		Row firstRow = sheet.createRow(0);
		createHeaderRow(firstRow);
		writeData(data, sheet);
		
        // Closing the counting stream also closes the caller's stream.
        CountingOutputStream cos = new CountingOutputStream(os);
		wb.write(cos);
        cos.close();
        return cos.getByteCount();
	}

	private void setHeaders(Set<String> keySet) {
		headers = new String[keySet.size()];
		int i =0;
		for (String header: keySet) {
			headers[i] = header;
			i++;
		}
	}

	private void writeData(List<Map<String, Object>> map, Sheet sheet) throws ParseException {
		int rowIdx = 1;
		for(Map<String, Object> row : map) {
			Row r = sheet.createRow(rowIdx);
			createRow(row, r);
			rowIdx++;
		}
	}
	private void createRow(Map<String, Object> row, Row r) throws ParseException {

		for (int i = 0; i < getHeaders().length; i++) {
			String field = getHeaders()[i];
			Cell cell = r.createCell(i);
			Class<?> cl = String.class;
			// Types are keyed by data key, not by header label; columns without an entry are
			// written as text.
			if (getExcelTypes().containsKey(getHeaderIdx().get(i))) {
				cl = getExcelTypes().get(getHeaderIdx().get(i));
			}
			// A null value leaves the created cell empty. Other values go through toString, so
			// every type is parsed back from text.
			if(row.get(getHeaderIdx().get(i)) != null) {
				String value = row.get(getHeaderIdx().get(i)).toString();
				log.debug("wpisuje do pola "+field+" w kolumnie "+i+" wartosc "+value);
				setCellValue(cl, value, cell);
			}
		}
	}

	private void setCellValue(Class cl, String value, Cell cell)
			throws ParseException {
		// The literal text "undefined" counts as empty.
		if (value.equals("undefined")) {
			value = null;
		}
		if (isNumeric(cl)) {
			if (!StringUtils.isEmpty(value)) {
				// Example: Integer 42 arrives as "42" and is stored as 42.0. Non-numeric text
				// throws NumberFormatException.
				double d = Double.parseDouble(value);
				cell.setCellValue(d);
				cell.setCellType(CellType.NUMERIC);
			}
		} else if (isDate(cl)) {
			if (dateCellStyle == null) {
				dateCellStyle = wb.createCellStyle();
				dateCellStyle.setDataFormat(ch.createDataFormat().getFormat("yyyy-MM-dd"));
			}
			CellStyle cellStyle = dateCellStyle;
			Date d = null;
			if (!StringUtils.isEmpty(value)) {
				// Date columns expect text in the sdf pattern; a value whose toString does not
				// match it, such as a Date object, makes parse throw ParseException. The cell then
				// shows only the date part through the yyyy-MM-dd style.
				d = sdf.parse(value);
				cell.setCellValue(d);
				cell.setCellStyle(cellStyle);
			}
		} else if (isBoolean(cl)) {
			if(!StringUtils.isEmpty(value)) {
				// Boolean.valueOf gives true only for "true" in any letter case; any other text
				// gives false.
				boolean b = Boolean.valueOf(value);
				cell.setCellValue(b);
				cell.setCellType(CellType.BOOLEAN);
			}
		} else {
			cell.setCellValue(value);
		}
	}

	private boolean isBoolean(Class cl) {
		return cl.equals(Boolean.class);
		
	}

	private boolean isDate(Class cl) {
		return cl.equals(Date.class);
	}

	private boolean isNumeric(Class cl) {
		// Long and Short are not listed, so columns of those types fall back to text.
		return cl.equals(Integer.class) || cl.equals(Double.class) || cl.equals(Float.class) || cl.equals(BigDecimal.class) || cl.equals(BigInteger.class);
	}

	private void createHeaderRow(Row firstRow) {
		for (int i = 0; i < getHeaders().length; i++) {
			String header = getHeaders()[i];
			Cell cell = firstRow.createCell(i);
			cell.setCellValue(header);
		}
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public Map<String,String> getHeadersMapping() {
		if (headersMapping == null) {
			headersMapping = new HashMap<String, String>();
			
			for (String header : getHeaders()) {
				headersMapping.put(header, header);
			}
		}
		return headersMapping;
	}

	public void setHeadersMapping(Map<String,String> headersMapping) {
		this.headersMapping = headersMapping;
	}
	/**
	 * Fails with a message when neither setHeaders nor a non-empty data list has supplied headers.
	 */
	public String[] getHeaders() {
		if (headers == null) {
			throw new NullPointerException("Wymagane jest podanie nag\u0142\u00f3wk\u00f3w danych");
		}
		return headers;
	}
	public void setHeaders(String[] headers) {
		this.headers = headers;
	}
	public Map<String, Class<?>> getExcelTypes() {
		if (excelTypes == null) {
			excelTypes = new HashMap<String, Class<?>>();
		}
		return excelTypes;
	}

	public void setExcelTypes(Map<String, Class<?>> excelTypes) {
		this.excelTypes = excelTypes;
	}

	/**
	 * Writes a template holding only the header row. It replaces the writer's headers but not a
	 * headerIdx that is already cached.
	 */
	public long generateScheme(List<String> headers, OutputStream os) throws IOException {
		setHeaders(headers.toArray(new String[headers.size()]));
		if (getExtension().equals("xls")) {
			wb = new HSSFWorkbook();
		} else {
			wb = new XSSFWorkbook();
		}
		ch = wb.getCreationHelper();
		Sheet sheet = wb.createSheet();
		
		Row firstRow = sheet.createRow(0);
		createHeaderRow(firstRow);
        CountingOutputStream cos = new CountingOutputStream(os);
		wb.write(cos);
        cos.close();
        return cos.getByteCount();
	}
	public Map<Integer, String> getHeaderIdx() {
		// Example: mapping {"amount": "Kwota"} with headers ["Kwota"] gives {0: "amount"}, so
		// column 0 reads row.get("amount"). A header that no key maps to gets no entry, and when
		// two keys map to one label, the first in key-set order wins.
		if (headerIdx == null) {
			headerIdx = new HashMap<Integer, String>();
			Map<String, String> map = getHeadersMapping();
			for (int i=0;i< getHeaders().length;i++) {
				String header = getHeaders()[i];
				for (String key: map.keySet()) {
					if (header.equals(map.get(key))) {
						headerIdx.put(i, key);
						break;
					}
				}
			}
		}
		return headerIdx;
	}

	public void setHeaderIdx(Map<Integer, String> headerIdx) {
		this.headerIdx = headerIdx;
	}
}
