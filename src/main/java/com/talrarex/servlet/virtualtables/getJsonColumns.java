/*
 * Answers GET with a virtual table's column definitions as a JSON-like object of the form {
 * columns : [...] }, built from each column's toJsonString. A missing tableId gets a plain-text
 * hint and an error log, while an empty or unknown id gets an empty column list. POST is accepted
 * but writes nothing.
 */
package com.talrarex.servlet.virtualtables;

import com.talrarex.database.virtualtables.Column;
import com.talrarex.database.virtualtables.Table;
import com.talrarex.util.virtualtables.VTManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class getJsonColumns extends HttpServlet {

    private static final long serialVersionUID = 1L;
    public static Logger log = Logger.getLogger(getJsonColumns.class);

    public void doGet(HttpServletRequest request,
            HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("text/html");
        String tableId = request.getParameter("tableId");
        PrintWriter out = response.getWriter();

        // A null parameter means it was not sent at all, which differs from an empty value; the
        // empty or unknown case still returns a valid empty list.
        if (tableId != null) { // przesłano tableId
            if (tableId.compareTo("") == 0 || !VTManager.exists(tableId)) {
                out.println("{columns:[]}");
            } else {
                out.println(getJsonColumnsString(tableId));
                log.info("wysłano informację o kolumnach tabeli o id: " + tableId);
            }
        } else {
            out.println("potrzebny parametr: tableId");
            String msg = "próba pobrania informacji o kolumnach. potrzebny parametr: tableId";
            log.error(msg);
        }

    }

    public void doPost(HttpServletRequest request,
            HttpServletResponse response)
            throws ServletException, IOException {
    }

    /**
     * Joins the column strings with commas and no trailing comma; three columns give c1,c2,c3, and
     * zero columns give "{ columns : []}". It checks existence again and returns the empty list if
     * the table is no longer known.
     */
    private String getJsonColumnsString(String tableId) { // zwraca string jsona z parametrami

        String jsonColumns = "{ columns : [";
        if (VTManager.exists(tableId)) {
            Table table = VTManager.getTable(tableId);
            List<Column> columns = table.getColumns();

            // dodaj przecinki
            int numberOfColumns = columns.size();
            for (int i = 0; i < numberOfColumns - 1; i++) {
                jsonColumns += columns.get(i).toJsonString() + ",";
            }
            if (numberOfColumns > 0) { // zrob w innym przypadku wyjatek??
                jsonColumns += columns.get(numberOfColumns - 1).toJsonString();
            }
        }
        jsonColumns += "]}";
        return jsonColumns;
    }
}
