/*
 * A catch-all reader: it accepts every cell and has the lowest priority, 0, so the resolver falls
 * back to it when nothing else matches. Cells of other types are switched to the STRING type in
 * place before reading, which changes the workbook cell itself. Leading and trailing whitespace is
 * then trimmed, including Unicode spaces that String.trim leaves.
 */
package com.valdador.cuf.io.office.model.reader;

import com.google.common.base.CharMatcher;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringValueReader implements ResolvableValueReader {

    private static final Logger log = LoggerFactory.getLogger(StringValueReader.class);

    @Override
    public boolean isValid(int type, Cell cell) {
        return true;
    }

    @Override
    public Object readCellValue(int type, Cell cell, CellValue cellValue, ValueReader thisValueReader) {
        if (type != CellType.STRING.getCode()) {
            cell.setCellType(CellType.STRING);
        }
        return CharMatcher.whitespace().trimFrom(cell.getStringCellValue());
    }

    @Override
    public boolean canResolveValue(int cellType, Cell cell) {
        return isValid(cellType, cell);
    }

    @Override
    public int getPriority() {
        return 0;
    }

}
