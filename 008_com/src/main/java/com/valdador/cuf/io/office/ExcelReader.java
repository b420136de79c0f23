/*
 * Reads spreadsheet workbooks from a stream into SheetDefinition objects, with one map per data
 * row keyed by column key. Each public entry point builds a workbook with buildWorkbook, which
 * also replaces the formula evaluator field. It then reads one, several or all sheets and closes
 * the workbook quietly. For each sheet, getColumnCount runs first: it takes the header row, fills
 * the headers and keys fields and rejects bad headers, and readRow then relies on those arrays
 * position by position. Keys, headers and evaluator are instance fields that each sheet and each
 * workbook overwrite, so a reader holds the state of its latest read.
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

import jakarta.validation.ValidationException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.util.IOUtils;
import org.slf4j.Logger;

public class ExcelReader {

    /**
     * Row-map key for each header column, by position. initKeys sets it for each sheet, and it
     * equals the header text unless mappings rename it.
     */
    private String[] keys;

    /**
     * Header texts of the current sheet, taken from row 0 and cut at the first blank or non-text
     * cell. They are also handed to each SheetDefinition.
     */
    private String[] headers;

    private static final Logger log = ContextLogger.getLogger(ExcelReader.class);

    /**
     * Evaluator of the workbook most recently built. readRow passes each cell's evaluated result
     * to its value reader.
     */
    private FormulaEvaluator evaluator;

    /**
     * When true, which is the default, readSheet drops rows whose every read value is null or
     * blank text.
     */
    private boolean skipEmptyRows = true;

    /**
     * When set, every ';' in a text value is replaced by ',' as it is read.
     */
    @Setter
    private boolean replaceSemicolons;

    /**
     * Indicates that, while semicolon replacement was enabled, some read cell value contained a semicolon (;).
     */
    @Getter
    private boolean semicolonPresentInValues;

    public void setSkipEmptyRows(boolean skipEmptyRows) {
        this.skipEmptyRows = skipEmptyRows;
    }

    /**
     * Reads the first sheet with no mappings and no column filter, so keys equal the header texts
     * and every counted column is read.
     */
    public SheetDefinition readFirstSheet(InputStream is) {
        return readFirstSheet(is, null, null);
    }

    /**
     * Mappings rename headers to keys, and header checks apply as the ImportSheetDefinition
     * decides. A non-null columnsToImport limits which keys are kept.
     */
    public SheetDefinition readFirstSheet(InputStream is, StructureMappings mappings,
                                          List<String> columnsToImport) {
        Workbook wb = buildWorkbook(is);
        try {
            Sheet sheet = wb.getSheetAt(0);

            return readSheet(sheet, new ImportSheetDefinition(sheet.getSheetName(), mappings, columnsToImport));
        } finally {
            // Runs whether reading succeeded or threw, so the workbook is released on both paths.
            IOUtils.closeQuietly(wb);
        }
    }

    /**
     * Looks the sheet up by its exact name and uses no mappings, so keys equal the header texts.
     */
    public SheetDefinition readSheet(String name, InputStream is) {
        Workbook wb = buildWorkbook(is);
        try {
            Sheet sheet = wb.getSheet(name);

            return readSheet(sheet, new ImportSheetDefinition(name));
        } finally {
            IOUtils.closeQuietly(wb);
        }
    }

    /**
     * Reads the requested sheets in list order. A missing sheet is recorded and the rest are still
     * read, but if any sheet was missing, every result is dropped and a CUFServiceException is
     * thrown.
     */
    public List<SheetDefinition> read(List<ImportSheetDefinition> importDef, InputStream is) {
        List<String> errors = new ArrayList<String>();
        List<SheetDefinition> sheets = new ArrayList<SheetDefinition>();

        Workbook wb = buildWorkbook(is);
        try {
            for (ImportSheetDefinition def : importDef) {
                String sheetName = def.getName();

                Sheet sheet = wb.getSheet(sheetName);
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
        // This check runs after the finally block, so the workbook is already closed when the
        // exception leaves.
        if (!errors.isEmpty()) {
            log.error("Znaleziona liczba błędów: {}", errors.size());
            for (String error : errors) {
                log.error(error);
            }
            throw new CUFServiceException("Lack of obligatory sheet.");
        }
        return sheets;
    }

    /**
     * Reads every sheet in index order, each with a default definition keyed by header text.
     */
    public List<SheetDefinition> readAllSheets(InputStream is) {
        List<SheetDefinition> sheets = new ArrayList<SheetDefinition>();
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

    /**
     * Any failure to parse the stream, including an unsupported format, surfaces as
     * CUFServiceException. The evaluator is assigned here and nowhere else, so it belongs to the
     * workbook just built.
     */
    private Workbook buildWorkbook(InputStream is) {

        try {
            Workbook wb = WorkbookFactory.create(is);
            evaluator = wb.getCreationHelper().createFormulaEvaluator();

            return wb;
        } catch (Exception e) {
            throw new CUFServiceException(e);
        }
    }

    private SheetDefinition readSheet(Sheet sheet, ImportSheetDefinition importSheet) {
        log.info("Sheet name: {}", sheet.getSheetName());
        log.info("Reading...");

        List<Map<String, CellValue<?>>> data = new ArrayList<>();
        // Fills headers and keys and may throw ValidationException before any data row is read.
        int colCount = getColumnCount(sheet, importSheet);
        int rowCount = sheet.getPhysicalNumberOfRows();

        // Data starts at row index 1 because row 0 holds headers. The bound is the physical row
        // count, so with 5 physical rows indexes 1 to 4 are visited. Reading stops at the first
        // index with no Row object, so any rows after a gap are not read.
        for (int i = 1; i < rowCount; i++) {
            Row row = sheet.getRow(i);
            if (row == null) {
                log.info("Row {} is null. End reading.", i);
                break;
            }
            Map<String, CellValue<?>> rowData = readRow(row, colCount, importSheet);

            // Logs progress when the row number is a multiple of 1000, for example rows 1000 and
            // 2000.
            if (row.getRowNum() % 1000 == 0) {
                log.info("{} of row was processed. Processing next ones...", row.getRowNum());
            }

            // An empty map also counts as empty, so when no column was counted or every key was
            // filtered out, each row is skipped.
            if (skipEmptyRows && isEmpty(rowData)) {
                log.info("Row {} is empty and property 'skipEmptyRows' is true: skipping", i);
                continue;
            }
            data.add(rowData);
        }

        log.info("End reading form Excel. Data size: {}", data.size());
        return new SheetDefinition(data, sheet.getSheetName(), headers);
    }

    /**
     * Returns whether all cells in the specified row are empty.
     *
     * @param row the row to check for emptiness.
     * @return true if all cells are empty, false otherwise.
     */
    private boolean isEmpty(Map<String, CellValue<?>> row) {
        // A map with no entries passes the loop and returns true.
        for (CellValue<?> value : row.values()) {
            if (!isCellEmpty(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns whether the specified cell value is empty.
     * <p>
     * The cell is empty if it has a null value or if it is a blank string.
     *
     * @param cellValue the cell to check for emptiness.
     * @return true if the cell value is empty, false otherwise.
     */
    private boolean isCellEmpty(CellValue<?> cellValue) {
        if (cellValue == null || cellValue.getValue() == null) {
            return true;
        }
        Object value = cellValue.getValue();
        // Only text is tested for blankness; any other non-null value, such as a numeric 0, counts
        // as filled.
        return value instanceof String && StringUtils.isBlank((String) value);
    }

    /**
     * Builds one insertion-ordered map for a row, in column order 0 to colCount-1, using the keys
     * and headers that getColumnCount filled for this sheet.
     */
    private Map<String, CellValue<?>> readRow(Row row, int colCount,
                                              ImportSheetDefinition importSheet) {
        Map<String, CellValue<?>> hm = new LinkedHashMap<>();
        for (int i = 0; i < colCount; i++) {
            String key = keys[i];
            List<String> columnsToImport = importSheet.getColumnsToImport();
            // Columns whose key is not in columnsToImport are left out of the map entirely rather
            // than stored as empty.
            if (columnsToImport != null && !columnsToImport.contains(key)) {
                continue;
            }
            Cell cell = row.getCell(i);
            String header = headers[i];
            // A key repeats when two headers share text or map to the same key, and the second
            // imported such column throws. For example, headers "Name","Name" with no mappings
            // fail at column index 1.
            if (hm.containsKey(key)) {
                throw new DuplicatedColumnException(key, header);
            }
            if (cell != null) {
                // A reader registered for the header text wins; otherwise one is chosen from the
                // cell type code and the cell.
                ValueReader reader = importSheet.getValueReaders().get(header);
                if (reader == null) {
                    reader = ValueReaderResolver.getInstance().resolve(cell.getCellType().getCode(), cell);
                }
                Object value = reader.readCellValue(cell.getCellType().getCode(), cell,
                                                    evaluator.evaluate(cell), reader);
                // For example, "a;b" is stored as "a,b" and the flag is set. Nothing in this class
                // clears the flag, so it stays true for later reads by this reader.
                if (replaceSemicolons && containsSemicolon(value)) {
                    value = replaceSemicolons((String) value);
                    semicolonPresentInValues = true;
                }
                hm.put(key, new CellValue<>(cell, value));
            } else {
                // A missing cell still gets an entry carrying its row number, column index and
                // sheet name with a null value, so every imported key appears in the map.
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
        // The pattern ";" has no special regex meaning, so each semicolon is replaced literally.
        return value.replaceAll(";", ",");
    }

    /**
     * Get column count from sheet and checking that the values are correct type.
     *
     * @param sheet sheet to checking.
     * @throws ValidationException thrown when some column header is invalid.
     * @return Count of columns.
     */
    private int getColumnCount(Sheet sheet, ImportSheetDefinition importSheet) {
        // Headers are read from row 0; a sheet without a first row has no columns.
        List<String> errors = Lists.newArrayList();

        Row row = sheet.getRow(0);

        int columnCount = 0;
        // Counts header cells from left to right and stops at the first absent, blank or non-text
        // cell, so later headers are ignored: "Id","Name",blank,"X" gives 2. A numeric header in
        // the third column records an error naming column C and also ends the count.
        for (int i = 0; row != null && i < row.getLastCellNum(); i++) {
            Cell c = row.getCell(i);

            if (c == null || c.getCellType() == CellType.BLANK
                    || (c.getCellType() == CellType.STRING && StringUtils.isBlank(c.getStringCellValue()))) {
                break;
            }
            // Any non-blank header that is not a text cell is reported here.
            if (c.getCellType() != CellType.STRING) {
                errors.add("Nagłówek kolumny musi być typu tekstowego. Proszę sprawdzić kolumnę ["
                        + CellReference.convertNumToColString(i) + "]");
                break;
            }

            columnCount++;
        }
        log.info("Column count: {}", columnCount);
        // initHeaders must run first, because initKeys and validateHeaders both read headers.
        // Errors from all three steps are gathered before one exception is thrown.
        initHeaders(row, columnCount);
        initKeys(importSheet.getMappings(), importSheet.shouldValidateColumns(), errors, sheet.getSheetName());
        validateHeaders(importSheet, sheet.getSheetName(), errors);

        if (!errors.isEmpty()) {
            for (String error : errors) {
                log.error(error);
            }
            throw new ValidationException("Incorrect Sheet Headers.");
        }
        return columnCount;
    }

    /**
     * Mapping header values to keys.
     *
     * Invalid column headers are collected in the given errors list.
     */
    private void initKeys(Map<String, String> mappings, boolean shouldValidateColumns, List<String> errors,
                          String sheetName) {
        final boolean hasMappings = mappings != null;
        // Has one slot per header. With header checks on, an unmapped header leaves its slot null
        // and adds an error, which makes getColumnCount throw.
        keys = new String[headers.length];
        for (int i = 0; i < headers.length; i++) {
            if (hasMappings) {
                if (mappings.containsKey(headers[i])) {
                    keys[i] = mappings.get(headers[i]);
                } else if (shouldValidateColumns) {
                    // Labels the header cell in row 1 without '$' signs; for example, column index
                    // 2 gives C1.
                    String cell = new CellReference(0, i).formatAsString().replace("$", "");
                    errors.add("Nagłówek kolumny " + cell + ": " + headers[i] + " jest niepoprawny. Sprawdź arkusz: "
                            + sheetName);
                } else {
                    // Without header checks, an unmapped header is kept as its own key.
                    keys[i] = headers[i];
                }
            } else {
                keys[i] = headers[i];
            }
        }
    }

    /**
     * Reading headers from first row of sheet file.
     */
    private void initHeaders(Row row, int columnCount) {
        // Every header cell up to columnCount is a non-null text cell, because getColumnCount
        // stopped before any other kind.
        headers = new String[columnCount];
        for (int i = 0; i < columnCount; i++) {
            Cell c = row.getCell(i);
            headers[i] = c.getStringCellValue();
        }
    }

    /**
     * Validating mandatory properties.
     *
     * Missing mandatory headers are collected in the given errors list.
     */
    private void validateHeaders(ImportSheetDefinition importSheet, String sheet, List<String> errors) {
        Map<String, String> mappings = importSheet.getMappings();
        final boolean hasMappings = mappings != null;
        // Only mapped headers are checked. A mapping whose header text is absent from headers is
        // an error unless its mapped key is optional. For example, mapping "Name" to "name" passes
        // without a "Name" header when "name" is listed as optional.
        if (hasMappings && importSheet.shouldValidateColumns()) {
            for (Map.Entry<String, String> entry : mappings.entrySet()) {
                if (!Arrays.asList(headers).contains(entry.getKey())) {
                    if (isColumnMandatory(importSheet.getOptionalColumns(), entry.getValue())) {
                        errors.add("Brak nagłówka '" + entry.getKey() + "' w arkuszu: " + sheet);
                    }
                }
            }
        }
    }

    /**
     * Optional columns are matched by mapped key, not by header text. With no list, every mapped
     * column is mandatory.
     */
    private boolean isColumnMandatory(String[] optionalColumns, String columnName) {
        if (optionalColumns == null) {
            return true;
        }
        return !Arrays.asList(optionalColumns).contains(columnName);
    }

}
