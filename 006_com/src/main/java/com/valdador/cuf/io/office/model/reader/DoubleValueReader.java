/*
 * Reads any numeric cell as a double, boxed to Double. It is the fallback for numeric cells that
 * the higher-priority date reader turned down.
 */
package com.valdador.cuf.io.office.model.reader;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;

public class DoubleValueReader implements ResolvableValueReader {

    @Override
    public boolean isValid(int cellType, Cell cell) {
        return (cellType == Cell.CELL_TYPE_NUMERIC) ? true : false;
    }

    @Override
    public Object readCellValue(int cellType, Cell cell, CellValue cellValue, ValueReader valueReader) {
        return cell.getNumericCellValue();
    }

    @Override
    public boolean canResolveValue(int cellType, Cell cell) {
        return isValid(cellType, cell);
    }

    /**
     * Priority 9 places this reader after the date reader (10), so it only sees numeric cells that
     * are not date-formatted.
     */
    @Override
    public int getPriority() {
        return 9;
    }

}
