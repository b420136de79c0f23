/*
 * Runs a report object kept in the session, using filter values posted in a DynaActionForm, and
 * shows the result or exports it. The normal path trims and filters the variables and queries
 * through DBManagement.ReportCreate with paging and sort order from PageProperties. It logs the
 * elapsed time and forwards to "showResult". When an Excel export is requested and the
 * UseSystemReportExcelExport option is on, doExcelExport writes an .xls workbook straight to the
 * response. In that case execute returns null. Any exception in execute puts an error message on
 * the request and forwards to "showReportError".
 */
package com.talrarex.struts.action.reports;

import com.talrarex.database.DBManagement;
import com.talrarex.struts.form.FilterVariableForm;
import com.talrarex.util.DisplaytagExportController;
import com.talrarex.util.ReportResult;
import com.talrarex.util.reports.Report;
import com.talrarex.util.reports.ReportResults;
import com.talrarex.util.reports.util.PageProperties;
import com.talrarex.util.reports.util._PageProperties;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;
import java.util.Date;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.displaytag.properties.MediaTypeEnum;

public class ReportFilterAction extends Action {
	public static Logger log = Logger.getLogger(ReportFilterAction.class);
	/**
	 * Separate named logger that receives lines of the form "|Report|name|elapsed millis".
	 */
	public static Logger performanceLog = Logger.getLogger("PerformanceLog");

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		log.debug("******************************"
				+ "ReportFilterAction********************");
		try {
			// Sprawdzenie sesji zalogowanego użytkownika
			HttpSession session = request.getSession(false);
			if (session == null || session.getAttribute("username") == null)
				return mapping.findForward("welcome");

			// Start time, compared with dt2 after the query for the performance log.
			Date dt = new Date();

			// Pobranie danych sesji
			String userName = (String) session.getAttribute("username");

			// Pobranie danych formularza
			DynaActionForm reportFilterForm = (DynaActionForm) form;

			// Pobranie właściwości strony
			PageProperties pageProperties = new _PageProperties(request,
					userName);

			// Pobranie danych raportu z sesji
			Report report = (Report) session.getAttribute("report");

			// Filtrowanie zmiennych
			FilterVariableForm[] filter = (FilterVariableForm[]) reportFilterForm
					.get("filter");

			int last = 0;
			int i;
			// Counts the entries before the first one whose name is null; only this leading run is
			// kept.
			for (last = 0; filter[last].getName() != null; last++)
				;

			// With no named entries, the report itself supplies the filter list through
			// filterVariables(null).
			if (last > 0) {
				FilterVariableForm[] newF = new FilterVariableForm[last];

				for (i = 0; i < newF.length; i++) {
					newF[i] = filter[i];
				}

				filter = newF;
			} else
				filter = report.filterVariables(null);

			// Only when sourceType equals "filter" are the submitted values passed through
			// report.filterVariables. Otherwise the trimmed array, or the report's own list, is
			// used as it is.
			if ((pageProperties.sourceType() != null)
					&& (pageProperties.sourceType().equals("filter"))) {
				filter = report.filterVariables(filter);
				log.debug("Filtering report variables...");
			}

			DisplaytagExportController dec = new DisplaytagExportController();
			
			String exportType = pageProperties.exportType();
			// All three conditions must hold: an export type, equal to the Displaytag Excel media
			// code, and the option enabled. Other export types, or Excel with the option off, take
			// the normal path below.
			if (exportType != null
					&& exportType.equalsIgnoreCase(String
							.valueOf(MediaTypeEnum.EXCEL.getCode()))
					&& dec.checkOption("UseSystemReportExcelExport")) {
				doExcelExport(report, userName, pageProperties, response);
				// Returning null tells Struts the response is already written, so no forward is
				// performed.
				return null;
			} else {	
				// Tworzenie raportu
				ReportResults results = new DBManagement().ReportCreate(report,
						userName, pageProperties.pageSize(), pageProperties
								.offset(), pageProperties.addOrderType(),
						Integer.toString(pageProperties.addOrderColNr()));

				Date dt2 = new Date();
				performanceLog.debug("|Report|" + report.name() + "|"
						+ (dt2.getTime() - dt.getTime()));

				// Without export, the configured page size is used. For any export type the total
				// record count is used, so the whole result fits on one page.
				if (pageProperties.exportType() == null)
					request.setAttribute("iPageSize",
							Integer.toString(pageProperties.pageSize()));
				else
					request.setAttribute("iPageSize", Integer.toString(results
							.records()));

				// Dodanie danych do formularza
				request.setAttribute("alResult", results.result());
				request.setAttribute("iMaxPageSize", Integer.toString(results
						.records()));
				request.setAttribute("reportName", report.name());
				// The report is stored back in the session so that later paging or sorting
				// requests find it.
				session.setAttribute("report", report);
				request.setAttribute("showForm", report.showFormOnResult());
				request.setAttribute("canFilter", report.canFilterResult());
				// The trimmed or filtered array is written back to the form and the request, so
				// the view shows the filter that was actually applied.
				reportFilterForm.set("filter", filter);
	
				request.setAttribute("filter", filter);
	
				request.setAttribute("auditExtraParam", "reportName=" + report.name());
				request.setAttribute("auditSuccess", true);
			}

		} catch (Exception e) {
			log.error("Exception:" + e.getLocalizedMessage(), e);
			request.setAttribute("errorMessage", MessageHelper.getMessage("Raport_zawiera_bledy") + ". " +
					MessageHelper.getMessage("Mozliwy_tryb_wielooknowy") + ".");
			return mapping.findForward("showReportError");
		}

		return mapping.findForward("showResult");

	}
	
	/**
	 * Runs the same ReportCreate call with the same page size, offset and order as the screen. It
	 * writes whatever rows that query returns into an .xls sheet.
	 */
	private  void doExcelExport(Report report,
			String userName, PageProperties pageProperties,
			HttpServletResponse response) throws Exception {
		
		DBManagement dbm = null;
		ReportResults results = null;
		ArrayList<ReportResult> reportResults = null;
		int iSize = 0;
		HSSFWorkbook wb = null;
        HSSFSheet sheet = null;
        HSSFRow xlsRow = null;
        HSSFCell cell = null;
        HSSFCellStyle headerStyle = null;
        HSSFFont bold = null;
        
        int iIterations = 0;
        // Chunk size for the row loop only, not for the query; each chunk ends with a log line.
        // For example, 2500 results give 3 chunks: rows 0–999, 1000–1999 and 2000–2499.
        int iPageSize = 1000;
        int rowNum = 0;
        int colNum = 0;
        
        boolean checkTextAsNumber = false;
		
		ServletOutputStream os = null;			
		try {
		    dbm = new DBManagement();
		    wb = new HSSFWorkbook();
	        sheet = wb.createSheet("-");
	        // One style object is shared by all header cells instead of one per cell.
	        headerStyle = wb.createCellStyle();
	        headerStyle.setFillPattern(org.apache.poi.ss.usermodel.FillPatternType.forInt(2));
	        headerStyle.setFillBackgroundColor((short) 54);

	        bold = wb.createFont();
	        bold.setBold(true);
	        bold.setColor((short) 9);
	        headerStyle.setFont(bold);
					
			results = dbm.ReportCreate(report, userName, pageProperties.pageSize(), pageProperties.offset(), pageProperties.addOrderType(), Integer.toString(pageProperties.addOrderColNr()));
			
			if (results != null) {

				DisplaytagExportController dec = new DisplaytagExportController();
				// The option is read once, before the loop, and passed to every writeCell call.
				checkTextAsNumber = dec.checkOption("CheckTextAsNumberInAdvanceSearchExport");
				
				reportResults = results.result();
				if (reportResults != null && reportResults.size() > 0) {
					iSize = reportResults.size();
					log.info("Ilosc wynikow: " + iSize);
	        		 	
	        		//Dodaj naglowki
		            xlsRow = sheet.createRow(rowNum++);
		            cell = xlsRow.createCell(colNum++);
		           
		            cell.setCellValue(new HSSFRichTextString("Lp."));
		            cell.setCellStyle(headerStyle);
		            
		            // Header names come from the first result's variables only. Data columns line
		            // up only while every row lists its variables in the same order.
		            for (ReportResult.AdvanceVariable var : reportResults.get(0).getAlVariables()) {
			            cell = xlsRow.createCell(colNum++);
			            cell.setCellValue(new HSSFRichTextString(var.getViewname()));
			            cell.setCellStyle(headerStyle);
		            }
		            //Dodaj wyniki w porcjach po iPageSize wierszy
		            while(iIterations*iPageSize < iSize) {
		            	
		            	for(int i = iIterations*iPageSize; i < iIterations*iPageSize+iPageSize && i < iSize; i++) {
		            		ReportResult reportResult = reportResults.get(i);
		            		xlsRow = sheet.createRow(rowNum++);
			            	colNum = 0;
			            	
				            //Dodaj numer kolejny
				            cell = xlsRow.createCell(colNum++);
				            // rowNum has already moved past this row, so rowNum-1 is the data
				            // row's ordinal counting from 1. The first data row sits at sheet row
				            // 1 and gets 1.
				            cell.setCellValue((rowNum-1));
				            
				            for (ReportResult.AdvanceVariable var : reportResult.getAlVariables()) {
				            	cell = xlsRow.createCell(colNum++);
				            	writeCell(checkTextAsNumber, var.getValue(), cell);
				            }
				           
		            	}
		            	iIterations++;
		            	log.info("Iteracja: " + iIterations);		
		            }
		        
		        //Znajdz autowidth dla kolumn
		        int noOfColumns = sheet.getRow(0).getLastCellNum();
		        for (int i = 0; i <= noOfColumns; i++) {
		            sheet.autoSizeColumn(i);
		        }
		        
				} else {
					log.info("Brak wynikow raportu");
				}
				
			} else {
				log.info("Brak wynikow raportu");
			}			
			
		    // The headers and workbook are written even when there are no results, so the user
		    // then gets a file with an empty sheet.
		    response.setContentType("application/vnd.ms-excel");

		    response.addHeader("Content-Disposition",
		        "attachment; filename=\"eksport.xls\"");
		    response.addHeader("6578706f7274", "true");
		    os = response.getOutputStream();
		    wb.write(os);
		    os.flush();			

		} catch (Exception e) {
			throw e;
		} finally {
				// The stream is closed whether or not writing succeeded; a failure while closing
				// is rethrown to the caller.
				try {
					if(os != null)
						os.close();
				} catch (Exception e) {
					throw e;
				}
					     	  
		}		
	}
	
	/**
	 * With the option on, commas become dots and spaces are removed before the numeric test. For
	 * example, "1 234,5" becomes "1234.5", passes both checks and is written as the number 1234.5.
	 * Strings such as "1e5" pass isNumber but fail the pattern of an optional minus then digits
	 * and dots, so they stay text. Text cells get the original value, not the replaced one.
	 */
	private void writeCell(boolean checkTextAsNumber, String value, HSSFCell cell) {
		if(checkTextAsNumber && value != null) {
			String replacedValue = value.replace(",", ".").replace(" ", "");
			if(NumberUtils.isNumber(replacedValue) && replacedValue.matches("^\\-?[0-9.]+")) {
				Number num = (Number) getNumberClassObject(replacedValue);
	            cell.setCellValue(num.doubleValue());
			} else {
				cell.setCellValue(new HSSFRichTextString(escapeExcelColumnValue(value)));		
			}
        } else {
        	cell.setCellValue(new HSSFRichTextString(escapeExcelColumnValue(value)));		
        }
	}
	
	/**
	 * Null becomes an empty string, and surrounding whitespace is trimmed before the tab and CR
	 * replacements. Line feeds are left as they are.
	 */
	private String escapeExcelColumnValue(String rawValue) {
		if (rawValue == null) {
			return "";
		}
		// znaki tab i CR zamieniane na spacje
		rawValue = StringUtils.trimToEmpty(rawValue);
		// tab
		rawValue = StringUtils.replace(rawValue, "\t", "    ");
		// CR
		rawValue = StringUtils.replace(rawValue, "\r", " ");
		return rawValue;
	}
	
	/**
	 * Tries the narrowest type first: "123" gives Integer, "3000000000" overflows int and gives
	 * Long, and "1.5" gives Double. A string that no parser accepts is returned unchanged.
	 */
	private Object getNumberClassObject(String sTest) {
        try {
              Integer.parseInt(sTest);
              return new Integer(sTest); 
        } catch (NumberFormatException nfe1) {
        		try {
                  Long.parseLong(sTest);
                  return new Long(sTest); 
            	} catch (NumberFormatException nfe2) {
                  try {
                        Double.parseDouble(sTest);
                        return new Double(sTest); 
                  } catch (NumberFormatException nfe3) {
                        try {
                              Float.parseFloat(sTest);
                              return new Float(sTest);
                        } catch (NumberFormatException nfe4) {
                        	  return sTest;
                        }
                  }
            	}                	              	
        } 
  }
		
}
