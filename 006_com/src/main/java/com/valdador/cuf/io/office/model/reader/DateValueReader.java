/*
 * Reads numeric cells that Apache POI reports as date-formatted and returns them as a
 * java.util.Date. It must be tried before the plain numeric reader, and its priority makes sure of
 * that.
 */
package com.valdador.cuf.io.office.model.reader;

import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;

public class DateValueReader implements ResolvableValueReader {

    @Override
    public boolean isValid(int cellType, Cell cell) {
        return (cellType == Cell.CELL_TYPE_NUMERIC && HSSFDateUtil.isCellDateFormatted(cell)) ? true : false;
    }

    @Override
    public Object readCellValue(int cellType, Cell cell, CellValue cellValue, ValueReader valueReader) {
        return cell.getDateCellValue();
    }

    @Override
    public boolean canResolveValue(int cellType, Cell cell) {
        return isValid(cellType, cell);
    }

    /**
     * Priority 10 puts this reader ahead of the double reader (9). Without that order, a
     * date-formatted numeric cell would match the double reader first and come back as a raw
     * serial number.
     */
    @Override
    public int getPriority() {
        return 10;
    }

}
