/*
 * Supplies a new POI Workbook on request and leaves the format to the implementation.
 */
package com.valdador.cuf.io.office.model;

import org.apache.poi.ss.usermodel.Workbook;

public interface WorkbookCreator {

    Workbook createWorkbook();

}
