/*
 * Returns a numeric cell's value as a double. Because the date reader ranks above it (10 against
 * 9), the resolver only hands it numeric cells that are not date-formatted.
 */
package com.valdador.cuf.io.office.model.reader;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;

public class DoubleValueReader implements ResolvableValueReader {

    @Override
    public boolean isValid(int type, Cell cell) {
        if(type == CellType.NUMERIC.getCode()) {
            return true;
        }
        return false;
    }

    @Override
    public Object readCellValue(int type, Cell cell, CellValue cellValue, ValueReader thisValueReader) {
        return cell.getNumericCellValue();
    }

    @Override
    public boolean canResolveValue(int cellType, Cell cell) {
        return isValid(cellType, cell);
    }

    @Override
    public int getPriority() {
        return 9;
    }

}
