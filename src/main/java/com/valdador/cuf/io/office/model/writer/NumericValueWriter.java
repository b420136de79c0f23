/*
 * Writes numeric values into spreadsheet cells as doubles. The writer resolver picks it, at
 * priority 9, for the five number classes it recognises.
 */
package com.valdador.cuf.io.office.model.writer;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Workbook;

public class NumericValueWriter implements ResolvableValueWriter {

    @Override
    public void setCellType(Cell cell, Workbook workbook, CreationHelper helper) {
        cell.setCellType(org.apache.poi.ss.usermodel.CellType.NUMERIC);
    }

    @Override
    public void setCellValue(Cell cell, Object object) {
        // An empty text form leaves the cell unchanged. Otherwise the text is parsed as a double,
        // so a BigInteger 12 is written as 12.0.
        if (!StringUtils.isEmpty(object.toString())) {
            double d = Double.valueOf(object.toString());
            cell.setCellValue(d);
        }
    }

    private boolean isNumeric(Class<?> cl) {
        // Matches the class exactly rather than by assignability, so subclasses of these types are
        // not accepted, and neither are other Number types such as Long.
        return cl.equals(Integer.class) || cl.equals(Double.class) || cl.equals(Float.class)
                || cl.equals(BigDecimal.class) || cl.equals(BigInteger.class);
    }

    @Override
    public boolean isValidValue(Object object) {
        return isNumeric(object.getClass());
    }

    @Override
    public boolean canResolveValue(Class<?> type) {
        return isNumeric(type);
    }

    @Override
    public int getPriority() {
        return 9;
    }

}
