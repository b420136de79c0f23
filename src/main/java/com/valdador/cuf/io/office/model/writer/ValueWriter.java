package com.valdador.cuf.io.office.model.writer;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Writes one value into a spreadsheet cell: first the cell's type and style, then its value.
 */
public interface ValueWriter {

	void setCellType(Cell cell, Workbook workbook, CreationHelper helper);

	void setCellValue(Cell cell, Object object);

	boolean isValidValue(Object object);
}
