/*
 * Builds an Excel workbook from records the client posts as JSON and sends it back as a download
 * named after the virtual table. The tableId parameter selects the table and its column list,
 * which fixes both the header row and the order of cells in every data row. The exportData
 * parameter must hold a "records" array of objects keyed by column id. The workbook is written
 * completely into an in-memory buffer first, so the response length is known before any byte is
 * sent. Any failure is logged and, if the response is not yet committed, answered with a 500
 * error.
 */
package com.talrarex.servlet.virtualtables;

import com.talrarex.database.virtualtables.Column;
import com.talrarex.database.virtualtables.Table;
import com.talrarex.util.Tools;
import com.talrarex.util.virtualtables.VColumn;
import com.talrarex.util.virtualtables.VTManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.CellView;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class exportValues extends HttpServlet {

    public static Logger log = Logger.getLogger(exportValues.class);
    private static final long serialVersionUID = 1L;

    public void destroy() {

        super.destroy();
    }

    public void init() throws ServletException {
        super.init();
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // POST is handled exactly like GET, so the export parameters may come in either way.
        doGet(request, response);
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        ServletOutputStream outputStream = null;
        // Holds the whole .xls file in memory; its size later becomes the Content-Length header.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        WorkbookSettings wbs = null;
        WritableWorkbook w = null;
        JSONObject jsonExportData = null;
        JSONArray jsonRecords = null;
        try {
            /*Parametry zapytania*/
            String tableId = request.getParameter("tableId");
            String jsonExportDataString = request.getParameter("exportData");

            /*Nazwa wybranej tabeli*/
            Table table = VTManager.getTable(tableId);
            // If getTable returns null, the NullPointerException is caught at the bottom and
            // answered with a 500.
            String tableName = table.getName();
            // An empty or missing name falls back to the id, because this value becomes both the
            // sheet name and the download file name.
            if (Tools.isNullOrEmpty(tableName)) {
                tableName = new String(tableId);
            }

            /*Stworzenie potrzebnych obiektow for excel*/
            wbs = new WorkbookSettings();
            // Sets the character encoding jxl uses for strings in the workbook.
            wbs.setEncoding("ISO-8859-2");
            outputStream = response.getOutputStream();
            w = Workbook.createWorkbook(baos, wbs);
            WritableSheet sheet = w.createSheet(tableName, 0);

            /*Formatowanie tekstu w pierwszej komorce (nazwa kolumny)*/
            WritableFont times12font = new WritableFont(WritableFont.TIMES, 12);
            times12font.setBoldStyle(jxl.write.WritableFont.BOLD);
            times12font.setColour(jxl.format.Colour.WHITE);
            WritableCellFormat times12format = new WritableCellFormat(times12font);
            times12format.setAlignment(Alignment.CENTRE);
            times12format.setBackground(Colour.BLUE);
            times12format.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
            CellView cellView = new CellView();
            cellView.setAutosize(true);

            /*Pobranie danych na podstawie tableId*/
            ArrayList<Column> columns = VColumn.getColumns(tableId);
            int yPos = 0;
            int xPos = 0;

            /*Wpisanie nazw kolumn do arkusza*/
            jsonExportData = new JSONObject(jsonExportDataString);
            jsonRecords = jsonExportData.getJSONArray("records");
            // Row 0 gets one header cell per column, in the order VColumn.getColumns returns,
            // labelled with the column id rather than its display name.
            for (Column column : columns) {
                String columnId = column.getId();
                Label colLabel = new Label(xPos, yPos, columnId, times12format);
                sheet.addCell(colLabel);
                sheet.setColumnView(xPos, cellView);
                xPos++;
            }
            // Data rows start at row 1, one sheet row per JSON record.
            yPos++;
            /*Wypelnienie tabeli w pliku excel danymi z json*/
            for (int i = 0; i < jsonRecords.length(); i++) {
                xPos = 0;
                JSONObject oneRow = jsonRecords.getJSONObject(i);
                for (Column column : columns) {
                    String columnId = column.getId();
                    // opt returns null for an absent key, which leaves an empty cell. A JSON null
                    // comes back as an object whose toString is "null". For columns whose type
                    // name is "data" (case-insensitive) that text is blanked; in other columns it
                    // is written as "null".
                    Object oVal = oneRow.opt(columnId);
                    String val = "";
                    if (oVal != null) {
                        val = oVal.toString();

                        String columnType = column.getType().getName();
                        if (columnType.equalsIgnoreCase("data") && val.equalsIgnoreCase("null")) {
                            val = "";
                        }
                    }
                    // Every value is written as a text label, so numbers and dates arrive in Excel
                    // as text.
                    Label valueLabel = new Label(xPos, yPos, val);
                    sheet.addCell(valueLabel);
                    sheet.setColumnView(xPos, cellView);
                    xPos++;


                }
                yPos++;
            }
            // jxl puts the workbook bytes into baos only on write and close, so both must run
            // before the buffer is read.
            w.write();
            w.close();

            response.setContentType("application/ms-excel");
            response.setContentLength(baos.size());
            response.setHeader("Content-Disposition", "attachment; filename=\"" + tableName + ".xls" + "\"");
            byte[] bosArray = baos.toByteArray();
            // Copies the buffer to the servlet stream one byte at a time.
            for (int i = 0; i < baos.size(); i++) {
                outputStream.write(bosArray[i]);
            }
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Once the response is committed, the error can only be logged.
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }
}
