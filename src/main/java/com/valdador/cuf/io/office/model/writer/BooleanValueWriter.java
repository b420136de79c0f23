/*
 * Writes Boolean values into spreadsheet cells. The writer resolver picks it, at priority 8, only
 * when the value's class is exactly Boolean.
 */
package com.valdador.cuf.io.office.model.writer;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Workbook;

public class BooleanValueWriter implements ResolvableValueWriter {

    @Override
    public void setCellType(Cell cell, Workbook workbook, CreationHelper helper) {
        cell.setCellType(org.apache.poi.ss.usermodel.CellType.BOOLEAN);
    }

    @Override
    public void setCellValue(Cell cell, Object object) {
        // Parses the text form, so only "true" in any letter case writes true. Any other text
        // writes false.
        cell.setCellValue(Boolean.valueOf(object.toString()));
    }

    @Override
    public boolean isValidValue(Object object) {
        return true;
    }

    @Override
    public boolean canResolveValue(Class<?> type) {
        return type.equals(Boolean.class);
    }

    @Override
    public int getPriority() {
        return 8;
    }

}
