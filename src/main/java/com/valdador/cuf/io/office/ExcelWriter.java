/*
 * Writes lists of sheet definitions into a new spreadsheet workbook and sends it to a stream or a
 * file. Each write call runs initWriting first, which creates a fresh workbook in the current
 * format along with its creation helper. The per-sheet steps and the final output use those two
 * fields, so they only make sense after initWriting. Each sheet gets a header row at index 0 and
 * one row per data map from index 1, with cells placed by the sheet's key order.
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
     * The single-sheet forms wrap the sheet in a one-element list.
     */
    public void write(ExportSheetDefinition sheet, OutputStream os) throws IOException {
        write(Arrays.asList(sheet), os);
    }

    public void write(ExportSheetDefinition sheet, String path) {
        write(Arrays.asList(sheet), path);
    }

    /**
     * The caller's stream is written but not closed here, and an IOException from writing reaches
     * the caller.
     */
    public void write(List<ExportSheetDefinition> sheets, OutputStream os) throws IOException {
        initWriting();
        for (ExportSheetDefinition excelSheet : sheets) {
            writeDataToWorkbook(excelSheet);
        }
        writeToStream(os);
    }

    /**
     * Any failure to open or write the file surfaces as CUFServiceException, and the file stream
     * is closed quietly.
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

    /**
     * Takes effect from the next write call, since the workbook is created in initWriting.
     */
    public void setFormat(ExcelFormat format) {
        this.format = format;
    }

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

    private void initWriting() {
        log.info("Writing data to Excel...");
        workbook = format.createWorkbook();
        helper = workbook.getCreationHelper();
    }

    private void writeDataToWorkbook(ExportSheetDefinition excelSheet) {
        log.info("Sheet name: {}", excelSheet.getName());
        validate(excelSheet);
        log.info("Writing...");
        Sheet sheet = createSheet(excelSheet.getName());
        createHeaderRow(sheet, excelSheet);
        writeData(excelSheet, sheet);
    }

    private void validate(ExportSheetDefinition excelSheet) {
        log.info("Validating...");
    }

    private void writeToStream(OutputStream os) throws IOException {
        workbook.write(os);
    }

    private void writeData(ExportSheetDefinition excelSheet, Sheet sheet) {
        // Data starts at row 1 because row 0 holds headers; for example, the third map goes to row
        // 3.
        int rowIdx = 1;
        for (Map<String, Object> row : excelSheet.getData()) {
            Row r = sheet.createRow(rowIdx);
            createRow(row, r, excelSheet);
            rowIdx++;
        }
    }

    /**
     * Cell i takes the value under keysOrder[i]. Headers are placed by their own index, so the two
     * arrays line up by position only. A null or absent value leaves the created cell empty.
     */
    private void createRow(Map<String, Object> row, Row r, ExportSheetDefinition excelSheet) {
        String[] keys = excelSheet.getKeysOrder();
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];

            Cell cell = r.createCell(i);
            Object value = row.get(key);
            if (value == null) {
                continue;
            }

            ValueWriter writer = resolveValueWriter(key, row.get(key), excelSheet.getValueWriters());
            writer.setCellType(cell, workbook, helper);
            writer.setCellValue(cell, value);
        }
    }

    /**
     * A writer found for the key is used as is. Otherwise one is resolved from the runtime class
     * of the first non-null value and stored in the sheet's own map. Later rows under that key
     * reuse it even when their values have another class, for example a Double after an Integer.
     */
    private ValueWriter resolveValueWriter(String key, Object value, Map<String, ValueWriter> map) {
        ValueWriter writer = map.get(key);
        if (writer == null) {
            writer = ValueWriterResolver.getInstance().resolve(value.getClass());
            map.put(key, writer);
        }
        return writer;
    }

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

    /**
     * Default format; initWriting calls createWorkbook on whatever format is set.
     */
    private ExcelFormat format = ExcelFormat.XLSX;

    /**
     * Workbook of the current write call, replaced each time initWriting runs.
     */
    private Workbook workbook;

    private CreationHelper helper;

}
