/*
 * Reads boolean spreadsheet cells for the reader resolver. It accepts a cell only when its type
 * code is boolean and returns the cell's value boxed as a Boolean.
 */
package com.valdador.cuf.io.office.model.reader;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;

public class BooleanValueReader implements ResolvableValueReader {

    @Override
    public boolean isValid(int cellType, Cell cell) {
        return (cellType == Cell.CELL_TYPE_BOOLEAN) ? true : false;
    }

    @Override
    public Object readCellValue(int cellType, Cell cell, CellValue cellValue, ValueReader valueReader) {
        return cell.getBooleanCellValue();
    }

    @Override
    public boolean canResolveValue(int cellType, Cell cell) {
        return isValid(cellType, cell);
    }

    /**
     * Ranks below the date reader (10) and the double reader (9) in the resolver's descending
     * order, and above the formula (2) and string (0) readers.
     */
    @Override
    public int getPriority() {
        return 8;
    }

}
