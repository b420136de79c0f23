/*
 * Reads numeric cells that carry a date format as java.util.Date values. Its priority of 10 makes
 * the resolver try it before the plain numeric reader, which would accept the same cell and return
 * the raw serial number.
 */
package com.valdador.cuf.io.office.model.reader;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DateUtil;

public class DateValueReader implements ResolvableValueReader {

    @Override
    public boolean isValid(int type, Cell cell) {
        if (type == CellType.NUMERIC.getCode() && DateUtil.isCellDateFormatted(cell)) {
            return true;
        }
        return false;
    }

    @Override
    public Object readCellValue(int type, Cell cell, CellValue cellValue, ValueReader thisValueReader) {
        return cell.getDateCellValue();
    }

    @Override
    public boolean canResolveValue(int cellType, Cell cell) {
        return isValid(cellType, cell);
    }

    @Override
    public int getPriority() {
        return 10;
    }

}
