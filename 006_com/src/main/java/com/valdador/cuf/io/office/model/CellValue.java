/*
 * Pairs a value with the sheet name and the row and column it came from, storing the position as a
 * POI CellReference. The alias is its A1-style text, so row 0, column 1 gives B1, and toString
 * gives B1(42) for a value of 42.
 */
package com.valdador.cuf.io.office.model;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.util.CellReference;

public class CellValue<T> {

    private T value;
    private CellReference cellReference;
    private String sheetName;

    public CellValue(Cell cell, T value) {
        this(cell.getRowIndex(), cell.getColumnIndex(), cell.getSheet().getSheetName(), value);
    }

    public CellValue(int row, int col, String sheetName, T value) {
        this.cellReference = new CellReference(row, col);
        this.value = value;
        this.sheetName = sheetName;
    }

    public T getValue() {
        return value;
    }

    public String getAlias() {
        return cellReference.formatAsString();
    }

    public String getSheetName() {
        return sheetName;
    }

    @Override
    public String toString() {
        return getAlias() + "(" + value + ")";
    }
}
