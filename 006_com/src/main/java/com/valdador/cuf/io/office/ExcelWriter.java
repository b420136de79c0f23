/*
 * Builds a spreadsheet workbook from one or more export sheet definitions and writes it to a
 * stream or a file path. Each public write call first creates a fresh workbook and creation helper
 * in instance fields through initWriting. It then adds one sheet per definition, with a header row
 * at index 0 and data rows from index 1, and finally serializes the whole workbook. Because the
 * workbook lives in shared fields, the format must be set before a write call, and two overlapping
 * writes on one instance would share and replace the same workbook.
 */
package com.valdador.cuf.io.office;

import com.valdador.cuf.exception.CUFServiceException;
import com.valdador.cuf.io.office.model.ExcelFormat;
import com.valdador.cuf.io.office.model.ExportSheetDefinition;
import com.valdador.cuf.io.office.model.writer.ValueWriter;
import com.valdador.cuf.io.office.model.writer.ValueWriterResolver;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.util.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelWriter {

    /**
     * Wraps the single definition in a one-element list so the list overload does all the work.
     */
    public void write(ExportSheetDefinition sheet, OutputStream os) throws IOException {
        write(Arrays.asList(sheet), os);
    }

    public void write(ExportSheetDefinition sheet, String path) {
        write(Arrays.asList(sheet), path);
    }

    /**
     * Definitions are written in list order, so sheet order in the workbook matches the list; an
     * empty list adds no sheets.
     */
    public void write(List<ExportSheetDefinition> sheets, OutputStream os) throws IOException {
        initWriting();
        for (ExportSheetDefinition excelSheet : sheets) {
            writeDataToWorkbook(excelSheet);
        }
        writeToStream(os);
    }

    /**
     * Unlike the stream overload, failures here surface through writeToFile as CUFServiceException
     * rather than IOException.
     */
    public void write(List<ExportSheetDefinition> sheets, String path) {
        initWriting();
        for (ExportSheetDefinition excelSheet : sheets) {
            writeDataToWorkbook(excelSheet);
        }
        writeToFile(path);
    }

    public ExcelFormat getFormat() {
        return format;
    }

    public void setFormat(ExcelFormat format) {
        this.format = format;
    }

    /**
     * Any exception, such as a missing directory or a failed write, is rethrown wrapped in
     * CUFServiceException; the stream is closed quietly in every case, so a failure on close is
     * not reported.
     */
    private void writeToFile(String path) {
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(path);
            writeToStream(os);
        } catch (Exception e) {
            throw new CUFServiceException(e);
        } finally {
            if (os != null) {
                IOUtils.closeQuietly(os);
            }
        }
    }

    /**
     * Must run before any sheet is added: it replaces the workbook with a new one of the current
     * format, so data from an earlier write call is never carried over.
     */
    private void initWriting() {
        log.info("Writing data to Excel...");
        workbook = format.createWorkbook();
        helper = workbook.getCreationHelper();
    }

    private void writeDataToWorkbook(ExportSheetDefinition excelSheet) {
        log.debug("Sheet name: {}", excelSheet.getName());
        validate(excelSheet);
        log.debug("Writing...");
        Sheet sheet = createSheet(excelSheet.getName());
        createHeaderRow(sheet, excelSheet);
        writeData(excelSheet, sheet);
    }

    private void validate(ExportSheetDefinition excelSheet) {
        log.debug("Validating...");
    }

    private void writeToStream(OutputStream os) throws IOException {
        workbook.write(os);
    }

    /**
     * Row 0 holds the headers, so data rows start at 1; three data maps, for example, land in rows
     * 1, 2 and 3 in the order getData returns them.
     */
    private void writeData(ExportSheetDefinition excelSheet, Sheet sheet) {
        int rowIdx = 1;
        for (Map<String, Object> row : excelSheet.getData()) {
            Row r = sheet.createRow(rowIdx);
            createRow(row, r, excelSheet);
            rowIdx++;
        }
    }

    /**
     * Columns follow getKeysOrder, with key i going to column i; a key whose value is missing or
     * null still gets a cell, but it is left empty.
     */
    private void createRow(Map<String, Object> row, Row r, ExportSheetDefinition excelSheet) {
        String[] keys = excelSheet.getKeysOrder();
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            Cell cell = r.createCell(i);
            Object value = row.get(key);
            if (value != null) {
                // The writer first styles the cell through the workbook and helper, then stores
                // the value.
                ValueWriter writer = resolveValueWriter(key, row.get(key), excelSheet.getValueWriters());
                writer.setCellType(cell, workbook, helper);
                writer.setCellValue(cell, value);
            }
        }
    }

    /**
     * A writer already set on the definition for the key wins. Otherwise one is chosen from the
     * class of the first non-null value and stored back into the definition's map, so later rows
     * in that column reuse it even if their values have another class.
     */
    private ValueWriter resolveValueWriter(String key, Object value, Map<String, ValueWriter> map) {
        ValueWriter writer = map.get(key);
        if (writer == null) {
            writer = ValueWriterResolver.getInstance().resolve(value.getClass());
            map.put(key, writer);
        }
        return writer;
    }

    /**
     * Header i goes to column i of row 0, which lines up with the data columns as long as the
     * headers are derived from the same key order.
     */
    private void createHeaderRow(Sheet sheet, ExportSheetDefinition excelSheet) {
        Row firstRow = sheet.createRow(0);
        String[] headers = excelSheet.getHeaders();
        for (int i = 0; i < headers.length; i++) {
            String header = headers[i];
            Cell cell = firstRow.createCell(i);
            cell.setCellValue(header);
        }
    }

    private Sheet createSheet(String name) {
        return workbook.createSheet(name);
    }

    private static final Logger log = LoggerFactory.getLogger(ExcelWriter.class);
    private ExcelFormat format = ExcelFormat.XLSX;
    private Workbook workbook;
    private CreationHelper helper;

}
