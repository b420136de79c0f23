/*
 * Writes java.util.Date values to spreadsheet cells. canResolveValue and isValidValue decide when
 * this writer applies, setCellType gives the cell a date format, and setCellValue stores the date.
 */
package com.valdador.cuf.io.office.model.writer;

import java.util.Date;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Writes date cells shown as yyyy-MM-dd, for values of type java.util.Date.
 */
public class DateValueWriter implements ResolvableValueWriter {

	/** Format of the written dates. */
	public static final String DATE_FORMAT = "yyyy-MM-dd";

	@Override
	public void setCellType(Cell cell, Workbook workbook, CreationHelper helper) {
		// Creates a new cell style on each call, so each date cell gets a style of its own.
		CellStyle style = workbook.createCellStyle();
		style.setDataFormat(helper.createDataFormat().getFormat(DATE_FORMAT));
		cell.setCellStyle(style);
	}

	@Override
	public void setCellValue(Cell cell, Object object) {
		// The cast works only for values that isValidValue accepts; a value of any other type
		// throws ClassCastException.
		cell.setCellValue((Date) object);
	}

	@Override
	public boolean isValidValue(Object object) {
		return object instanceof Date;
	}

	@Override
	public boolean canResolveValue(Class<?> type) {
		// Also accepts subclasses of Date, such as java.sql.Date and java.sql.Timestamp.
		return Date.class.isAssignableFrom(type);
	}

	@Override
	public int getPriority() {
		return 7;
	}
}
