/*
 * Loads the first sheet of an .xls or .xlsx workbook into a list of maps, one map per data row,
 * keyed by the header texts found in row 0. The path overload checks that the file exists and has
 * an allowed extension, then passes an open stream to the stream overload. The stream overload
 * either validates the headers against the fields the caller requires or takes them as found, then
 * walks the rows until the last row or the first missing row. getCellValue turns each evaluated
 * cell into a Java value, using the map from getExcelTypes to coerce numbers and booleans for
 * chosen columns. Set the type map and the header-check flag before reading.
 */
package com.talrarex.CUF.util.extension;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ExcelReader {
	private static Logger log = Logger.getLogger(ExcelReader.class);
	/**
	 * Maps a header name to the Java class its values should take. Only Integer and String change
	 * the conversion, and only by exact class match.
	 */
	private Map<String,Class> excelTypes;
	/**
	 * When true and a field list is passed, the headers are validated against that list. When
	 * false, any field list is ignored and the headers are read as found.
	 */
	private boolean checkHeaders = true;
	
	public List<Map<String, Object>>  readExcel(String filePath) throws Exception {
		return readExcel(filePath, null);
	}
	public List<Map<String, Object>>  readExcel(InputStream is) throws Exception {
		return readExcel(is, null);
	}
	/**
	 * The extension test is case-sensitive, so a file named "DATA.XLSX" is rejected before any
	 * reading.
	 */
	public List<Map<String, Object>>  readExcel(String filePath, List<String> fields) throws Exception {
		File file = new File(filePath); 
		if (!file.exists()) {
			throw new FileNotFoundException("Nie znaleziono pliku: "+filePath);
		}
		String ext = FilenameUtils.getExtension(file.getName());
		if (!ext.equals("xls") && !ext.equals("xlsx")) {
			throw new CUFException("Plik posiada niew\u0142a\u015bciwe rozszerzenie: "+ext+". Dozwolone rozszerzenia to .xls i .xlsx");
		}
		FileInputStream fis = new FileInputStream(file);
		// The stream is closed even when parsing throws.
		try {
			return readExcel(fis, fields);
		} finally {
			fis.close();
		}
	}
	public List<Map<String, Object>>  readExcel(InputStream inp, List<String> fields) throws Exception {
		log.debug("Import z excela");
		ArrayList<Map<String, Object>> data = new ArrayList<Map<String,Object>>();
		
		log.debug("Wczytuje arkusz");
		// WorkbookFactory picks the binary or XML format from the stream content, not from the
		// file name.
		Workbook wb = WorkbookFactory.create(inp);
		log.debug("Wczytanie arkusza zakonczone");
		Sheet sheet = wb.getSheetAt(0);
		Row row = sheet.getRow(0);
		if (row == null) {
			throw new CUFException("Wczytywany plik jest pusty");
		}
		
		// Only columns up to the last non-blank string header are read; cells past it are ignored
		// in every data row.
		int columnCount = getColumnCount(row);
		
		if (fields != null && checkHeaders) {
			fields = checkHeaders(row, fields, columnCount);
		} else {
			fields = readHeaders(row);
		}
		
		int lastRow = sheet.getLastRowNum();
		log.debug("Liczba wierszy w arkuszu: "+lastRow);
		int r = 1;
		row = sheet.getRow(r);
		// The evaluator computes formula results, so formula cells yield their value rather than
		// the formula text.
		FormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();
		while( r <= lastRow) {
			// A wholly missing row ends the import even if later rows exist, so an empty line in
			// the middle of the sheet truncates the result.
			if (row == null) {
				log.warn("wiersz: "+r+" jest pusty. Ko\u0144cze wczytywanie");
				break;
			}
			HashMap<String, Object> hm = new HashMap<String, Object>();
			for (int i=0;i< columnCount; i++) {
				Cell cell = row.getCell(i);
				String field = fields.get(i);
				log.debug("Kolumna: "+field+" wiersz: "+r);
				if (cell != null) {
					CellValue cellValue = evaluator.evaluate(cell);
					Object value = getCellValue(cell.getCellType(), cell, cellValue, field);
					hm.put(field, value);
				} else {
					log.debug("kom\u00f3rka jest pusta");
					// Absent cells still get a key with a null value, so every row map holds one
					// key per counted column.
					hm.put(field, null);
				}
			}
			
			data.add(hm);
			r++;
			row = sheet.getRow(r);
		}
		log.debug("Zakonczylem import z excela");
		return data;
	}
	// Columns end at the last header cell holding a non-blank string
	private int getColumnCount(Row row) {
		// Example: headers "Id", "Name", a blank string cell, then a number give getLastCellNum 4,
		// so last starts at 3. The number and the blank step it down to 1, "Name" stops the loop,
		// and 2 is returned. A header row with no non-blank string cell returns 0.
		int last = row.getLastCellNum()-1;
		for (int i = last; i >= 0 ; i--) {
			Cell c = row.getCell(i);
			if (c == null) {
				last--;
			} else if (c.getCellType() != CellType.STRING) {
				last--;
			} else {
				String v = c.getStringCellValue();
				if (!StringUtils.isBlank(v)) {
					break;
				} else {
					last--;
				}
			}
		}
		log.debug("Liczba kolumn: "+(last+1));
		return last+1;
	}
	/**
	 * The type is passed separately so that the formula branch can recurse with the evaluated
	 * result type while keeping the same cell and field.
	 */
	private Object getCellValue(CellType type, Cell cell, CellValue cellValue, String field) {
		if (type == CellType.NUMERIC) {
			// Dates are read from the cell itself rather than from the evaluated value, which
			// carries only the serial number.
			if (HSSFDateUtil.isCellDateFormatted(cell)) {
				log.trace("Data");
				return cell.getDateCellValue();
			} else {
				log.trace("Double");
				double value = cellValue.getNumberValue();
				if (isInteger(field)) {
					log.trace("zmienna " + field + " jest typu Integer, warto\u015b\u0107: "+value);
					// The cast truncates toward zero, so 12.7 becomes 12.
					int val = (int)value;
					log.trace("waro\u015b\u0107 po konwersji: "+val);
					return val;
				} else if (isString(field)) {
					log.trace("zmienna " + field + " jest typu String, warto\u015b\u0107: "+value);
					// Going through long drops the fraction, so 123.0 becomes "123" rather than
					// "123.0".
					long val = (long) value;
					log.trace("waro\u015b\u0107 po konwersji: "+val);
					return String.valueOf(val);
				} else {
					return value;
				}
			}
		} else if (type == CellType.BOOLEAN) {
			log.trace("boolean");
			boolean value = cellValue.getBooleanValue();
			
			if (isString(field)) {
				log.trace("konwersja do String ");
				log.trace("warto\u015b\u0107 zmiennaj "+field+" to: "+value);
				return String.valueOf(value);
			} else {
				return value;
			}
		} else if (type == CellType.STRING) {
			log.trace("string");
			return cellValue.getStringValue();
		} else if (type == CellType.FORMULA) {
			log.trace("formula");
			// The evaluated type is numeric, string, boolean or error; an error result reaches the
			// exception below.
			return getCellValue(cellValue.getCellType(), cell, cellValue, field);
		} else if (type == CellType.BLANK) {
			log.trace("blank");
			return null;
		} else {
			throw new RuntimeException("Nieobs\u0142ugiwany typ kom\u00f3rki: "+cell.getCellType());
		}
	}
	
	private boolean isString(String field) {
		return isTypeOf(field, String.class);
	}
	/**
	 * Fields with no mapping give false, and so do subclasses of the requested class.
	 */
	private boolean isTypeOf(String id, Class clazz) {
		Class cl = getExcelTypes().get(id);
		if ( cl != null && cl.equals(clazz)) {
			return true;
		}
		return false;
	}
	private boolean isInteger(String field) {
		return isTypeOf(field, Integer.class);
	}
	/**
	 * Keys follow column order. Two columns with the same header share one key, so the later
	 * column's value overwrites the earlier one in each row map.
	 */
	private List<String> readHeaders(Row firstRow) {
		List<String> orderedFields = new ArrayList<String>();
		for (int i=0;i< firstRow.getLastCellNum(); i++) {
			
			String header = firstRow.getCell(i).getStringCellValue();
			
			orderedFields.add(header);
		}
		return orderedFields;
	}
	private List<String> checkHeaders(Row firstRow, List<String> fields, int colCount) throws CUFException {
		log.debug("Wymagane kolumny: "+StringUtils.join(fields.iterator(), ","));
		List<String> orderedFields = new ArrayList<String>();
		// Example: required fields a and b give the message suffix "a, b", because the trailing
		// separator is cut off.
		if (colCount < fields.size()) {
			String h = "";
			for (String f: fields) {
				h += (f+", ");
			}
			if (!h.isEmpty()) {
				h = h.substring(0, h.length()-2);
			}
			throw new CUFException("Niepoprawne nag\u0142\u00f3wki. Plik powinien zawiera\u0107 nast\u0119puj\u0105ce kolumny: "+h);
		}
		// Every header must be one of the required fields, so any extra column is rejected.
		// Together with the count check, this means distinct headers cover every required field.
		// The result follows the file's column order, not the order of fields.
		for (int i=0;i<colCount; i++) {
			String header = firstRow.getCell(i).getStringCellValue();
			
			if (fields.contains(header)) {
				orderedFields.add(header);
			} else {
				throw new CUFException("Niepoprawne nag\u0142\u00f3wki. Plik zawiera kolumn\u0119 o nag\u0142\u00f3wku: "+header);
			}
		}
		return orderedFields;
	}
	/**
	 * Created lazily so that addExcelType works without a prior setExcelTypes call.
	 */
	public Map<String,Class> getExcelTypes() {
		if(excelTypes == null) {
			excelTypes = new HashMap<String, Class>();
		}
		return excelTypes;
	}
	public void setExcelTypes(Map<String,Class> excelTypes) {
		this.excelTypes = excelTypes;
	}
	
	public void addExcelType(String id, Class type) {
		getExcelTypes().put(id, type);
	}
	public boolean isCheckHeaders() {
		return checkHeaders;
	}
	public void setCheckHeaders(boolean checkHeaders) {
		this.checkHeaders = checkHeaders;
	}
}
