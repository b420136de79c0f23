/*
 * Turns one POI cell into a Java value: isValid checks whether the cell's type code suits the
 * reader, and readCellValue returns the value.
 */
package com.valdador.cuf.io.office.model.reader;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;

public interface ValueReader {

    boolean isValid(int type, Cell cell);

    Object readCellValue(int type, Cell cell, CellValue cellValue, ValueReader thisValueReader);

}
