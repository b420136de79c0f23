package com.valdador.cuf.io.office.model;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Spreadsheet file format written by ExcelWriter: the old binary .xls or the .xlsx (OOXML) format.
 */
public enum ExcelFormat {

	XLS {
		@Override
		public Workbook createWorkbook() {
			return new HSSFWorkbook();
		}
	},
	XLSX {
		@Override
		public Workbook createWorkbook() {
			return new XSSFWorkbook();
		}
	};

	/** A new, empty workbook of this format. */
	public abstract Workbook createWorkbook();
}
