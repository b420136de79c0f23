/*
 * Reads boolean cells as Java Booleans. It accepts only the BOOLEAN type code, and its priority of
 * 8 puts it after the date and numeric readers when the resolver picks one.
 */
package com.valdador.cuf.io.office.model.reader;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;

public class BooleanValueReader implements ResolvableValueReader {

    @Override
    public boolean isValid(int type, Cell cell) {
        if(type == CellType.BOOLEAN.getCode()) {
            return true;
        }
        return false;
    }

    @Override
    public Object readCellValue(int type, Cell cell, CellValue cellValue, ValueReader thisValueReader) {
        return cell.getBooleanCellValue();
    }

    @Override
    public boolean canResolveValue(int cellType, Cell cell) {
        return isValid(cellType, cell);
    }

    @Override
    public int getPriority() {
        return 8;
    }

}
