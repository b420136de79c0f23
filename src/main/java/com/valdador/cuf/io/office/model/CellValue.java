/*
 * Pairs a spreadsheet value with its location: a POI cell reference built from row and column, a
 * sheet name and, only when built from a live cell, that cell itself. Otherwise getCell returns
 * null.
 */
package com.valdador.cuf.io.office.model;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.util.CellReference;

public class CellValue<T> {

    private T value;
    private CellReference cellReference;
    private String sheetName;

    private Cell cell;

    public CellValue(Cell cell, T value) {
        this(cell.getRowIndex(), cell.getColumnIndex(), cell.getSheet()
                .getSheetName(), value);
        this.cell = cell;
    }

    public CellValue(int row, int col, String sheetName, T value) {
        this.cellReference = new CellReference(row, col);
        this.value = value;
        this.sheetName = sheetName;
    }

    public T getValue() {
        return value;
    }

    /**
     * For row 0, column 1 this gives "B1"; the sheet name is not part of it.
     */
    public String getAlias() {
        return this.cellReference.formatAsString();
    }

    public String getSheetName() {
        return sheetName;
    }

    public Cell getCell() {
        return cell;
    }

    @Override
    public String toString() {
        return getAlias() + "(" + value + ")";
    }

}
