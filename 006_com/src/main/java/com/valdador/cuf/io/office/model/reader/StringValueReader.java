/*
 * Acts as the catch-all reader. It accepts every cell, and any cell that is not a string type is
 * converted to one in place, which changes the cell in the workbook. The result is trimmed with
 * Guava's whitespace matcher, so "  abc\t" becomes "abc".
 */
package com.valdador.cuf.io.office.model.reader;

import com.google.common.base.CharMatcher;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringValueReader implements ResolvableValueReader {

    private static final Logger log = LoggerFactory.getLogger(StringValueReader.class);

    @Override
    public boolean isValid(int cellType, Cell cell) {
        return true;
    }

    @Override
    public Object readCellValue(int cellType, Cell cell, CellValue cellValue, ValueReader valueReader) {
        if (cellType != Cell.CELL_TYPE_STRING) {
            cell.setCellType(Cell.CELL_TYPE_STRING);
        }
        return CharMatcher.WHITESPACE.trimFrom(cell.getStringCellValue());
    }

    @Override
    public boolean canResolveValue(int cellType, Cell cell) {
        return isValid(cellType, cell);
    }

    /**
     * Priority 0 makes this reader the last one tried. Because it accepts every cell, a higher
     * priority would hide the typed readers.
     */
    @Override
    public int getPriority() {
        return 0;
    }

}
