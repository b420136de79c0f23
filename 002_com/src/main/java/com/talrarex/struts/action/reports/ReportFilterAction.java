/*
 * Runs a report held in the HTTP session and either forwards its paged results to the result view
 * or streams them as an XLSX download. execute checks for a logged-in user, trims the submitted
 * filter array and may let the report adjust it. It then either hands off to doExcelExport or
 * queries the report through DBManagement and puts the results, page sizes and filter values on
 * the request. doExcelExport reruns the same query and writes a header row of variable view names
 * plus a numbering column, then one row per result. writeCell can store numeric-looking text as
 * numbers. The report is read from and written back to the session under the key report.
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
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.displaytag.properties.MediaTypeEnum;

public class ReportFilterAction extends Action {

    public static Logger log = Logger.getLogger(ReportFilterAction.class);
    /**
     * Separate named logger that gets one timing line per report run.
     */
    public static Logger performanceLog = Logger.getLogger("PerformanceLog");

    /**
     * Returns the welcome forward when there is no session or username, null after an Excel
     * download has been written to the response, showReportError on any exception, and showResult
     * otherwise.
     */
    @Override
    public ActionForward execute(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) {

        log.debug("******************************ReportFilterAction********************");

        try {
            // Passing false means a missing or expired session gives null instead of a new empty
            // session, and the check below sends that case to the welcome page.
            HttpSession session = request.getSession(false);

            if (session == null || session.getAttribute("username") == null) {
                return mapping.findForward("welcome");
            }

            Date dt = new Date();
            String userName = (String) session.getAttribute("username");
            DynaActionForm reportFilterForm = (DynaActionForm) form;
            PageProperties pageProperties = new _PageProperties(request, userName);
            Report report = (Report) session.getAttribute("report");

            FilterVariableForm[] filter = (FilterVariableForm[]) reportFilterForm.get("filter");

            // remove empty variables
            int last = 0;
            // Counts the leading entries whose name is non-null, expecting the array to hold an
            // entry with a null name after the used ones; that entry and everything after it are
            // dropped. Example: names a, b, null, c give last = 2 and keep only a and b.
            for (last = 0; filter[last].getName() != null; last++);
            if (last > 0) {
                FilterVariableForm newF[] = new FilterVariableForm[last];
                for (int i = 0; i < newF.length; i++) {
                    newF[i] = filter[i];
                }
                filter = newF;
            } else {
                // With no named entries at all, the filter falls back to whatever the report
                // returns for a null filter.
                filter = report.filterVariables(null);
            }

            // The report adjusts the filter only when the page properties give a source type of
            // filter; its return value replaces the array that is stored back on the form below.
            if (pageProperties.sourceType() != null && pageProperties.sourceType().equals("filter")) {
                filter = report.filterVariables(filter);
                log.debug("Filtering report variables...");
            }

            DisplaytagExportController dec = new DisplaytagExportController();
            String exportType = pageProperties.exportType();

            // The built-in Excel export is used only when the requested export type matches
            // displaytag's Excel media code and the UseSystemReportExcelExport option is on; other
            // export types go on to the normal result view.
            if (exportType != null && exportType.equalsIgnoreCase(String.valueOf(MediaTypeEnum.EXCEL.getCode())) && dec.checkOption("UseSystemReportExcelExport")) {
                doExcelExport(report, userName, pageProperties, response);
                // Returning null tells Struts the response is already complete, so no forward is
                // rendered after the workbook has been written.
                return null;
            }

            DBManagement dbm = new DBManagement();
            // Page size, offset, sort order and sort column number all come from the request's
            // page properties, so the query returns one page sorted as requested.
            ReportResults results = dbm.ReportCreate(report, userName, pageProperties.pageSize(), pageProperties.offset(), pageProperties.addOrderType(), Integer.toString(pageProperties.addOrderColNr()));
            Date dt2 = new Date();
            // Logged as |Report|name|elapsed, where elapsed is milliseconds since dt was taken
            // just after the session check.
            performanceLog.debug("|Report|" + report.name() + "|" + (dt2.getTime() - dt.getTime()));
            // navi & export
            if (pageProperties.exportType() == null) {
                // For a plain page view the display page size is the requested size; for an export
                // request it is set to the total record count so the whole result fits on one
                // page.
                request.setAttribute("iPageSize", Integer.toString(pageProperties.pageSize()));
            } else {
                request.setAttribute("iPageSize", Integer.toString(results.records()));
            }

            request.setAttribute("alResult", results.result());
            request.setAttribute("iMaxPageSize", Integer.toString(results.records()));
            request.setAttribute("reportName", report.name());
            // The report is stored back in the session so the next paging or filter request finds
            // it under the same key.
            session.setAttribute("report", report);
            request.setAttribute("showForm", report.showFormOnResult());
            request.setAttribute("canFilter", report.canFilterResult());
            // filter settings
            reportFilterForm.set("filter", filter);
            // The trimmed or report-adjusted filter is put both on the form and on the request so
            // the result page can show the current filter values again.
            request.setAttribute("filter", filter);

            request.setAttribute("auditExtraParam", "reportName=" + report.name());
            request.setAttribute("auditSuccess", true);
        } catch (Exception e) {
            log.error("Exception:" + e.getLocalizedMessage(), e);
            // On any failure the user sees a localized error built from two message keys, each
            // followed by a period.
            request.setAttribute("errorMessage", MessageHelper.getMessage("Raport_zawiera_bledy") + ". " + MessageHelper.getMessage("Mozliwy_tryb_wielooknowy") + ".");
            return mapping.findForward("showReportError");
        }
        return mapping.findForward("showResult");
    }

    /**
     * Reruns the report query with the same paging and sort parameters and writes the result as a
     * one-sheet XLSX to the response. Exceptions are rethrown, so execute's catch shows the error
     * page. The finally block disposes of the streaming workbook and closes the output stream.
     */
    private void doExcelExport(Report report, String userName, PageProperties pageProperties, HttpServletResponse response) throws Exception {

        DBManagement dbm = null;
        ReportResults results = null;
        ArrayList<ReportResult> reportResults = null;
        int iSize = 0;

        SXSSFWorkbook wb = null;
        Sheet sheet = null;
        Row row = null;
        Cell cell = null;
        CellStyle headerStyle = null;
        Font bold = null;

        int iIterations = 0;	//List iteration
        // Rows are copied in batches of iPageSize list entries with a log line after each batch;
        // the batching changes only the logging, not the sheet contents.
        int iPageSize = 1000;	//Row number per one iteration from list

        int rowNum = 0;

        // Cell iteration
        int colNum = 0;

        boolean checkTextAsNumber = false;

        int noOfColumns = 0;

        ServletOutputStream os = null;

        try {
            try {
                dbm = new DBManagement();
                // Keeps at most 200 rows in memory; older rows are flushed to compressed temporary
                // files, which dispose removes in the finally block.
                wb = new SXSSFWorkbook(200);
                wb.setCompressTempFiles(true);

                sheet = wb.createSheet("-");

                // All header cells share this one style, with a pattern fill and a bold font.
                headerStyle = wb.createCellStyle();
                headerStyle.setFillPattern((short) 2);
                headerStyle.setFillBackgroundColor((short) 54);
                bold = wb.createFont();
                bold.setBoldweight(Font.BOLDWEIGHT_BOLD);
                bold.setColor((short) 9);
                headerStyle.setFont(bold);

                results = dbm.ReportCreate(report, userName, pageProperties.pageSize(), pageProperties.offset(), pageProperties.addOrderType(), Integer.toString(pageProperties.addOrderColNr()));

                if (results != null) {

                    DisplaytagExportController dec = new DisplaytagExportController();
                    // When the CheckTextAsNumberInAdvanceSearchExport option is on, writeCell
                    // stores numeric-looking values as numeric cells instead of text.
                    checkTextAsNumber = dec.checkOption("CheckTextAsNumberInAdvanceSearchExport");

                    reportResults = results.result();
                    if(reportResults != null && reportResults.size()>0) {
                        iSize = reportResults.size();
                        log.info("Ilosc wynikow: " + iSize);
                        // Header row: an Lp. column for the running number, then one column per
                        // variable of the first result, in its order. Data rows below are written
                        // in each result's own variable order without checking it against this
                        // header.
                        row = sheet.createRow(rowNum++);
                        cell = row.createCell(colNum++);
                        cell.setCellValue(new XSSFRichTextString("Lp."));
                        cell.setCellStyle(headerStyle);

                        for (ReportResult.AdvanceVariable var : reportResults.get(0).getAlVariables()) {
                            cell = row.createCell(colNum++);
                            cell.setCellValue(new XSSFRichTextString(var.getViewname()));
                            cell.setCellStyle(headerStyle);
                        }
                        // getLastCellNum is one past the last cell index, so with three variables
                        // it gives 4 (Lp. plus three).
                        noOfColumns = row.getLastCellNum();

                        // Example: 2500 results with iPageSize 1000 give three passes, over
                        // indices 0-999, 1000-1999 and 2000-2499; the last pass is cut short by
                        // the i >= iSize break.
                        while (iIterations * iPageSize < iSize) {

                            for (int i = iIterations * iPageSize; i < (iIterations * iPageSize + iPageSize); i++) {

                                if (i >= iSize) {
                                    break;
                                }

                                ReportResult reportResult = reportResults.get(i);

                                row = sheet.createRow(rowNum++);
                                colNum = 0;

                                cell = row.createCell(colNum++);
                                // rowNum has already been increased for this row, so rowNum - 1 is
                                // the 1-based data row number: the first data row sits at sheet
                                // row 1 and shows 1.
                                cell.setCellValue(rowNum - 1);

                                for (ReportResult.AdvanceVariable var : reportResult.getAlVariables()) {
                                    cell = row.createCell(colNum++);
                                    writeCell(checkTextAsNumber, var.getValue(), cell);
                                }
                            }
                            iIterations++;
                            log.info("Iteracja: " + iIterations);
                        }

                        for (int i = 0; i <= noOfColumns; i++) {
                            sheet.autoSizeColumn(i);
                        }

                    }
                    else{
                        log.info("Brak wynikow raportu");
                    }
                }
                else
                {
                    log.info("Brak wynikow raportu");
                }

                // The content type and the attachment header make the browser save the body as
                // eksport.xlsx; they are set before the output stream is opened and written.
                response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                response.addHeader("Content-Disposition", "attachment; filename=\"eksport.xlsx\"");
                response.addHeader("6578706f7274", "true"); // hex version of string 'export'
                os = response.getOutputStream();

                // An empty or null result still produces a workbook, holding only the empty sheet.
                wb.write(os);

                os.flush();


            } catch (Exception e) {
                throw e;
            }
        } finally {
            // dispose runs whether the write succeeded or failed, so the streaming workbook's
            // temporary files are removed in both cases.
            if (wb != null) {
                wb.dispose();
            }
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
                throw e;
            }
        }
    }

    /**
     * Tries numeric storage only when the option is on and the value is non-null. Commas become
     * dots and all spaces are removed first, so "1 234,5" becomes 1234.5 and is stored as a
     * double. A value that fails the check, such as "12a", keeps its original text after
     * escapeExcelColumnValue.
     */
    private void writeCell(boolean checkTextAsNumber, String value, Cell cell) {
        if (checkTextAsNumber && value != null) {
            String replacedValue = value.replace(",", ".").replace(" ", "");
            // The regex also requires just an optional leading minus followed by digits and dots,
            // which rejects forms NumberUtils accepts, such as hex or exponent notation.
            if (NumberUtils.isNumber(replacedValue) && replacedValue.matches("^\\-?[0-9.]+")) {
                Number num = (Number) getNumberClassObject(replacedValue);
                cell.setCellValue(num.doubleValue());
            } else {
                cell.setCellValue(new XSSFRichTextString(escapeExcelColumnValue(value)));
            }
        } else {
            // A null value also reaches this branch when the option is on, and
            // escapeExcelColumnValue turns it into an empty string.
            cell.setCellValue(new XSSFRichTextString(escapeExcelColumnValue(value)));
        }
    }

    /**
     * Null becomes an empty string. Otherwise leading and trailing whitespace is trimmed, each tab
     * becomes four spaces and each carriage return one space, while line feeds are kept.
     */
    private String escapeExcelColumnValue(String rawValue) {
        if (rawValue == null) {
            return "";
        }
        // remove whitespaces
        rawValue = StringUtils.trimToEmpty(rawValue);

        // change tabulator to spaces
        rawValue = StringUtils.replace(rawValue, "\t", "    ");
        // change carries to spaces
        rawValue = StringUtils.replace(rawValue, "\r", " ");

        return rawValue;
    }

    /**
     * Tries Integer, then Long, then Double, then Float, and returns the first type that parses.
     * For example, 42 gives an Integer, 3000000000 is too big for an int and gives a Long, and 1.5
     * gives a Double.
     */
    private Object getNumberClassObject(String sTest) {
        try {
            Integer.parseInt(sTest);
            return new Integer(sTest);
        } catch (NumberFormatException nfe1) {
        }
        try {
            Long.parseLong(sTest);
            return new Long(sTest);
        } catch (NumberFormatException nfe2) {
        }
        try {
            Double.parseDouble(sTest);
            return new Double(sTest);
        } catch (NumberFormatException nfe3) {
        }
        try {
            Float.parseFloat(sTest);
            return new Float(sTest);
        } catch (NumberFormatException nfe4) {
        }

        return sTest;
    }
}
