/*
 * Reads workbooks through Apache POI into SheetDefinition objects, one per sheet, where each data
 * row becomes a map from column key to CellValue. Row 0 holds the headers: getColumnCount reads
 * them up to the first blank cell, maps them to keys through optional mappings and validates them.
 * It stores headers and keys in instance fields that readRow then uses for every later row.
 * buildWorkbook replaces the shared formula evaluator for each workbook. Because this state is
 * replaced per sheet and per workbook, one instance cannot read sheets concurrently.
 */
package com.valdador.cuf.io.office;

import com.google.common.collect.Lists;
import com.valdador.cuf.exception.CUFServiceException;
import com.valdador.cuf.io.office.model.CellValue;
import com.valdador.cuf.io.office.model.DuplicatedColumnException;
import com.valdador.cuf.io.office.model.ImportSheetDefinition;
import com.valdador.cuf.io.office.model.SheetDefinition;
import com.valdador.cuf.io.office.model.reader.ValueReader;
import com.valdador.cuf.io.office.model.reader.ValueReaderResolver;
import com.valdador.cuf.plannedtask.administration.structure.helper.StructureMappings;
import com.valdador.cuf.util.ContextLogger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ValidationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.util.CellReference;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.util.IOUtils;
import org.slf4j.Logger;

public class ExcelReader {

	/**
	 * keys[i] is the map key used for column i, and headers[i] is its header text; both are
	 * rebuilt for each sheet.
	 */
	private String[] keys;
	private String[] headers;
	private static final Logger log = ContextLogger.getLogger(ExcelReader.class);
	private FormulaEvaluator evaluator;
	private boolean skipEmptyRows = true;
	private boolean replaceSemicolons;
	/**
	 * Set to true once a replaced semicolon is found and never reset here, so it stays true across
	 * later reads on the same instance.
	 */
	private boolean semicolonPresentInValues;

	public void setSkipEmptyRows(boolean skipEmptyRows) {
		this.skipEmptyRows = skipEmptyRows;
	}

	/**
	 * Reads first sheet from Workbook.
	 */
	public SheetDefinition readFirstSheet(InputStream is) {
		// With no mappings and no column list, keys equal the header texts and every column is
		// read.
		return readFirstSheet(is, null, null);
	}

	public SheetDefinition readFirstSheet(InputStream is, StructureMappings mappings, List<String> columnsToImport) {
		Workbook wb = buildWorkbook(is);
		try {
			Sheet sheet = wb.getSheetAt(0);
			return readSheet(sheet, new ImportSheetDefinition(sheet.getSheetName(), mappings, columnsToImport));
		} finally {
			IOUtils.closeQuietly(wb);
		}
	}

	public SheetDefinition readSheet(String name, InputStream is) {
		Workbook wb = buildWorkbook(is);
		try {
			Sheet sheet = wb.getSheet(name);
			return readSheet(sheet, new ImportSheetDefinition(name));
		} finally {
			IOUtils.closeQuietly(wb);
		}
	}

	public List<SheetDefinition> read(List<ImportSheetDefinition> importDef, InputStream is) {
		List<String> errors = new ArrayList<>();
		List<SheetDefinition> sheets = new ArrayList<>();

		Workbook wb = buildWorkbook(is);
		try {
			// A missing sheet is recorded and the rest are still read. After the workbook is
			// closed, one exception is thrown for all missing sheets and the data already read is
			// discarded.
			for (ImportSheetDefinition def : importDef) {
				Sheet sheet = wb.getSheet(def.getName());

				if (sheet == null) {
					errors.add("Brak wymaganego arkusza: " + def.getName());
					continue;
				}
				SheetDefinition sheetData = readSheet(sheet, def);
				sheets.add(sheetData);
			}
		} finally {
			IOUtils.closeQuietly(wb);
		}

		if (!errors.isEmpty()) {
			log.error("Znaleziona liczba błędów: {}", errors.size());
			for (String error : errors) {
				log.error(error);
			}
			throw new CUFServiceException("Lack of obligatory sheet.");
		}

		return sheets;
	}

	public List<SheetDefinition> readAllSheets(InputStream is) {
		List<SheetDefinition> sheets = new ArrayList<>();
		Workbook wb = buildWorkbook(is);
		try {
			for (int i = 0; i < wb.getNumberOfSheets(); i++) {
				String sheetName = wb.getSheetName(i);
				SheetDefinition sheetData = readSheet(wb.getSheet(sheetName), new ImportSheetDefinition(sheetName));
				sheets.add(sheetData);
			}
		} finally {
			IOUtils.closeQuietly(wb);
		}
		return sheets;
	}

	private Workbook buildWorkbook(InputStream is) {
		try {
			Workbook wb = WorkbookFactory.create(is);
			// The evaluator belongs to this workbook and is replaced each time a workbook is
			// built.
			evaluator = wb.getCreationHelper().createFormulaEvaluator();
			return wb;
		} catch (Exception e) {
			// Any failure to open the stream, whether I/O or an unknown format, is wrapped in
			// CUFServiceException.
			throw new CUFServiceException(e);
		}
	}

	private SheetDefinition readSheet(Sheet sheet, ImportSheetDefinition importSheet) {
		log.debug("Sheet name: {}", sheet.getSheetName());
		log.debug("Reading...");
		List<Map<String, CellValue<?>>> data = new ArrayList<>();
		int colCount = getColumnCount(sheet, importSheet);
		// This counts existing rows, not the last index, and reading stops at the first missing
		// row. For example, with rows 0, 1 and 3 present the count is 3, so i runs over 1 and 2,
		// and row 2 being null ends the read before row 3.
		int rowCount = sheet.getPhysicalNumberOfRows();
		for (int i = 1; i < rowCount; i++) {
			Row row = sheet.getRow(i);
			if (row == null) {
				log.debug("Row {} is null. End reading.", i);
				break;
			} else {
				Map<String, CellValue<?>> rowData = readRow(row, colCount, importSheet);
				// Logs progress on every thousandth row.
				if (row.getRowNum() % 1000 == 0) {
					log.debug("{} of row was processed. Processing next ones...", row.getRowNum());
				}
				if (skipEmptyRows && isEmpty(rowData)) {
					log.debug("Row {} is empty and property 'skipEmptyRows' is true: skipping", i);
				} else {
					data.add(rowData);
				}
			}
		}
		log.debug("End reading form Excel. Data size: {}", data.size());
		return new SheetDefinition(data, sheet.getSheetName(), headers);
	}

	private boolean isEmpty(Map<String, CellValue<?>> row) {
		for (CellValue<?> value : row.values()) {
			if (!isCellEmpty(value)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only null values and blank strings count as empty; a numeric 0 or false is content.
	 */
	private boolean isCellEmpty(CellValue<?> cellValue) {
		if (cellValue == null || cellValue.getValue() == null) {
			return true;
		} else if (cellValue.getValue() instanceof String) {
			if (StringUtils.isBlank((String) cellValue.getValue())) {
				return true;
			}
		}
		return false;
	}

	private Map<String, CellValue<?>> readRow(Row row, int colCount, ImportSheetDefinition importSheet) {
		Map<String, CellValue<?>> hm = new HashMap<>();
		for (int i = 0; i < colCount; i++) {
			String key = keys[i];
			// A null list means every column is imported; otherwise only keys in the list are
			// kept.
			List<String> columnsToImport = importSheet.getColumnsToImport();
			if (columnsToImport != null && !columnsToImport.contains(key)) {
				continue;
			}
			Cell cell = row.getCell(i);
			String header = headers[i];

			// Two headers mapped to the same key raise DuplicatedColumnException, but only when
			// both columns are imported.
			if (hm.containsKey(key)) {
				throw new DuplicatedColumnException(key, header);
			}

			Object value = null;
			if (cell != null) {
				// A reader registered for this header takes precedence over the one chosen from
				// the cell type.
				ValueReader reader = importSheet.getValueReaders().get(header);
				if (reader == null) {
					reader = ValueReaderResolver.getInstance().resolve(cell.getCellType().getCode(), cell);
				}
				// The evaluated formula result is passed along so that readers can use the
				// computed value of formula cells.
				value = reader.readCellValue(cell.getCellType().getCode(), cell, evaluator.evaluate(cell), reader);

				// Only String values are changed, and every semicolon becomes a comma; for example
				// "a;b" becomes "a,b".
				if (replaceSemicolons && containsSemicolon(value)) {
					value = replaceSemicolons((String) value);
					semicolonPresentInValues = true;
				}

				hm.put(key, new CellValue<Object>(cell, value));
			} else {
				// A missing cell still gets a CellValue carrying its row, column and sheet with a
				// null value, so every imported key is present in the row map.
				CellValue<?> emptyValue = new CellValue<>(row.getRowNum(), i, importSheet.getName(), null);
				hm.put(key, emptyValue);
			}
		}
		return hm;
	}

	private boolean containsSemicolon(Object value) {
		return value instanceof String && ((String) value).contains(";");
	}

	private String replaceSemicolons(String value) {
		return value.replaceAll(";", ",");
	}

	private int getColumnCount(Sheet sheet, ImportSheetDefinition importSheet) {
		List<String> errors = Lists.newArrayList();
		Row row = sheet.getRow(0);
		int columnCount = 0;
		// Headers end at the first blank or empty cell; for example "A","B",blank,"D" gives 2
		// columns. A non-text header is recorded as an error. A sheet without a first row has no
		// columns.
		for (int i = 0; row != null && i < row.getLastCellNum(); i++) {
			Cell c = row.getCell(i);
			if (c == null || c.getCellType() == org.apache.poi.ss.usermodel.CellType.BLANK
					|| (c.getCellType() == org.apache.poi.ss.usermodel.CellType.STRING && StringUtils.isBlank(c.getStringCellValue()))) {
				break;
			} else {
				if (c.getCellType() != org.apache.poi.ss.usermodel.CellType.STRING) {
					errors.add("Nagłówek kolumny musi być typu tekstowego. Proszę sprawdzić kolumnę ["
							+ CellReference.convertNumToColString(i) + "]");
					break;
				}
				columnCount++;
			}
		}
		log.debug("Column count: {}", columnCount);
		// initHeaders can call getStringCellValue safely because only text cells were counted;
		// initKeys must follow it, since it sizes keys from headers.
		initHeaders(row, columnCount);
		initKeys(importSheet.getMappings(), importSheet.shouldValidateColumns(), errors, sheet.getSheetName());
		validateHeaders(importSheet, sheet.getSheetName(), errors);

		if (!errors.isEmpty()) {
			for (String error : errors) {
				log.error(error);
			}
			// All header errors are logged before one ValidationException is thrown for the sheet.
			throw new ValidationException("Incorrect Sheet Headers.");
		}
		return columnCount;
	}

	private void initKeys(Map<String, String> mappings, boolean shouldValidateColumns, List<String> errors,
			String sheetName) {
		// For example, mappings {"Name": "name"} turn header "Name" into key "name". An unmapped
		// header "Extra" is an error when validating columns and otherwise keeps "Extra" as its
		// key. Without mappings, every header is its own key.
		boolean hasMappings = mappings != null;
		keys = new String[headers.length];
		for (int i = 0; i < headers.length; i++) {
			if (hasMappings) {
				if (mappings.containsKey(headers[i])) {
					keys[i] = mappings.get(headers[i]);
				} else {
					if (shouldValidateColumns) {
						String cell = new CellReference(0, i).formatAsString().replace("$", "");
						errors.add("Nagłówek kolumny " + cell + ": " + headers[i]
								+ " jest niepoprawny. Sprawdź arkusz: " + sheetName);
					} else {
						keys[i] = headers[i];
					}

				}
			} else {
				keys[i] = headers[i];
			}
		}
	}

	private void initHeaders(Row row, int columnCount) {
		headers = new String[columnCount];
		for (int i = 0; i < columnCount; i++) {
			Cell c = row.getCell(i);
			headers[i] = c.getStringCellValue();
		}
	}

	private void validateHeaders(ImportSheetDefinition importSheet, String sheet, List<String> errors) {
		Map<String, String> mappings = importSheet.getMappings();
		boolean hasMappings = mappings != null;
		if (hasMappings && importSheet.shouldValidateColumns()) {
			// Checks the reverse direction from initKeys: every mapped header must be present
			// unless its mapped key is listed as optional.
			for (Map.Entry<String, String> entry : mappings.entrySet()) {
				if (!Arrays.asList(headers).contains(entry.getKey())) {
					if (isColumnMandatory(importSheet.getOptionalColumns(), entry.getValue())) {
						errors.add("Brak nagłówka '" + entry.getKey() + "' w arkuszu: " + sheet);
					}
				}
			}
		}
	}

	private boolean isColumnMandatory(String[] optionalColumns, String columnName) {
		// Without an optional list, every mapped column is mandatory.
		if(optionalColumns==null) {
			return true;
		}
		return !Arrays.asList(optionalColumns).contains(columnName);
	}

	/**
	 * Must be set before reading, because readRow checks it for every cell.
	 */
	public void setReplaceSemicolons(boolean replaceSemicolons) {
		this.replaceSemicolons = replaceSemicolons;
	}

	public boolean isSemicolonPresentInValues() {
		return semicolonPresentInValues;
	}

}
