/*
 * A fallback text writer: its priority of 1 places it below writers such as DateValueWriter (7),
 * and it accepts any value.
 */
package com.valdador.cuf.io.office.model.writer;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Writes text cells: the value's toString(). Asked last, for values of type String.
 */
public class StringValueWriter implements ResolvableValueWriter {

	@Override
	public void setCellType(Cell cell, Workbook workbook, CreationHelper helper) {
		cell.setCellType(CellType.STRING);
	}

	@Override
	public void setCellValue(Cell cell, Object object) {
		// The object must be non-null, since toString is called on it.
		cell.setCellValue(object.toString());
	}

	@Override
	public boolean isValidValue(Object object) {
		return true;
	}

	@Override
	public boolean canResolveValue(Class<?> type) {
		// Only String itself resolves here, not other CharSequence types.
		return type.equals(String.class);
	}

	@Override
	public int getPriority() {
		return 1;
	}
}
