package com.valdador.cuf.io.office.model.reader;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;

public class FormulaValueReader implements ResolvableValueReader {

    @Override
    public boolean isValid(int cellType, Cell cell) {
        // Priority 2 only needs to beat the catch-all string reader at 0.
        return (cellType == Cell.CELL_TYPE_FORMULA) ? true : false;
    }

    @Override
    public Object readCellValue(int cellType, Cell cell, CellValue cellValue, ValueReader valueReader) {
        // the readers read the cell's cached result, which may be stale or of another type, so the
        // evaluated result is cached first; the cell keeps its formula
        if (cellValue.getCellType() == Cell.CELL_TYPE_NUMERIC) {
            cell.setCellValue(cellValue.getNumberValue());
        } else if (cellValue.getCellType() == Cell.CELL_TYPE_STRING) {
            cell.setCellValue(cellValue.getStringValue());
        } else if (cellValue.getCellType() == Cell.CELL_TYPE_BOOLEAN) {
            cell.setCellValue(cellValue.getBooleanValue());
        }
        // delegate to the reader matching the type of the evaluated formula result
        ValueReader cellReader = ValueReaderResolver.getInstance().resolve(cellValue.getCellType(), cell);
        return cellReader.readCellValue(cellValue.getCellType(), cell, cellValue, cellReader);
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
