package com.valdador.cuf.io.office.model.reader;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;

/**
 * Handles formula cells by reading their evaluated result with the reader for that result type.
 */
public class FormulaValueReader implements ResolvableValueReader {

    @Override
    public boolean isValid(int type, Cell cell) {
        if (type == CellType.FORMULA.getCode()) {
            return true;
        }
        return false;
    }

    @Override
    public Object readCellValue(int type, Cell cell, CellValue cellValue, ValueReader thisValueReader) {
        // The readers read the cell's cached result, which may be stale or of another type, so the
        // evaluated result is cached first; the cell keeps its formula.
        if (cellValue.getCellType() == CellType.NUMERIC) {
            cell.setCellValue(cellValue.getNumberValue());
        } else if (cellValue.getCellType() == CellType.STRING) {
            cell.setCellValue(cellValue.getStringValue());
        } else if (cellValue.getCellType() == CellType.BOOLEAN) {
            cell.setCellValue(cellValue.getBooleanValue());
        }
        // Delegate to the reader matching the evaluated result type
        ValueReader cellReader = ValueReaderResolver.getInstance()
                .resolve(cellValue.getCellType().getCode(), cell);
        // The cellValue must be the evaluated result; a null cellValue throws NullPointerException
        // above.
        return cellReader.readCellValue(cellValue.getCellType().getCode(), cell, cellValue, cellReader);
    }

    @Override
    public boolean canResolveValue(int cellType, Cell cell) {
        return isValid(cellType, cell);
    }

    @Override
    public int getPriority() {
        return 2;
    }
}
