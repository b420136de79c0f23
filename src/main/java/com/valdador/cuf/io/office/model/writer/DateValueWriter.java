package com.valdador.cuf.io.office.model.writer;

import java.util.Date;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellUtil;

/**
 * Writes date cells shown as yyyy-MM-dd, for values of type java.util.Date.
 */
public class DateValueWriter implements ResolvableValueWriter {

	/** Format of the written dates. */
	public static final String DATE_FORMAT = "yyyy-MM-dd";

	@Override
	public void setCellType(Cell cell, Workbook workbook, CreationHelper helper) {
		// Reuses the workbook's style with this format, so the date cells share one style.
		CellUtil.setCellStyleProperty(cell, CellUtil.DATA_FORMAT, helper.createDataFormat().getFormat(DATE_FORMAT));
	}

	@Override
	public void setCellValue(Cell cell, Object object) {
		cell.setCellValue((Date) object);
	}

	@Override
	public boolean isValidValue(Object object) {
		return object instanceof Date;
	}

	@Override
	public boolean canResolveValue(Class<?> type) {
		return Date.class.isAssignableFrom(type);
	}

	@Override
	public int getPriority() {
		return 7;
	}
}
