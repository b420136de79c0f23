/*
 * Generates JavaScript that the client runs to build an Ext grid for a virtual table's values. For
 * a known table it first emits CheckColumn plugin variables for Boolean-typed columns. Next come
 * statements that push and initialise those plugins on the component with id valuesGrid, then a
 * getValuesDataStore function returning a JsonStore, and last a getValuesColumnModel function. The
 * variables must come before the push statements that use them. Empty or unknown ids get stub
 * functions returning emptyColumnModel and emptyDataStore, names that must exist on the client
 * when the stubs are called, and a missing tableId is only logged, leaving an empty body.
 */
package com.talrarex.servlet.virtualtables;

import com.talrarex.database.virtualtables.Column;
import com.talrarex.util.virtualtables.RecordHelper;
import com.talrarex.util.virtualtables.VColumn;
import com.talrarex.util.virtualtables.VTManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class getValuesJavaScript extends HttpServlet {

    private static final long serialVersionUID = 1L;
    public static Logger log = Logger.getLogger(getValuesJavaScript.class);

    public void doGet(HttpServletRequest request,
            HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("text/javascript");
        String tableId = request.getParameter("tableId");
        PrintWriter out = response.getWriter();
        if (tableId == null) { // nie przesłano tableId
            String msg = "próba pobrania informacji o kolumnach. potrzebny parametr: tableId";
            log.error(msg);
        } else {
            String javascript;
            if (tableId.compareTo("") != 0 && VTManager.exists(tableId)) {
                // stworz rekord helper
                RecordHelper vtr = new RecordHelper(tableId);
                vtr.load(); // zaladuj dane tabeli
                javascript = createCheckColumnPlugins(tableId, vtr);
                javascript += addCheckColumnPlugins(tableId);
                javascript += createDataStoreJavaScript(tableId, vtr);
                javascript += createColumnModelJavaScript(tableId, vtr);
            } else { // nie istnienie takiej tabeli...
                javascript = "function getValuesColumnModel(){return emptyColumnModel;}\n";
                javascript += "function getValuesDataStore(){return emptyDataStore;}\n";
            }
            out.println(javascript);
        }
    }

    // stworz instancje checkcolumn
    public String createCheckColumnPlugins(String tableId, RecordHelper vtr) {
        String result = "";
        ArrayList<Column> columns = VColumn.getColumns(tableId);

        // Inicjalizuj jesli sa jakies checkboxy
        for (int i = 0; i < columns.size(); i++) {
            String colTypeId = columns.get(i).getType().getId();
            if (colTypeId.contains("Boolean")) {

                // The column id goes unescaped into a variable name and a dataIndex, so it must
                // form a valid identifier part.
                result += "var checkcolumn_" + columns.get(i).getId() + " =new Ext.grid.CheckColumn({\n";
                result += "\theader : '" + escapeHeader(columns.get(i).getName()) + "',\n";
                result += "\tdataIndex : '" + columns.get(i).getId() + "',\n";
                result += "\teditor : {xtype: 'checkbox'},\n";
                result += "\twidth : 55\n";
                result += "});\n";
            }

        }
        log.debug("utworzono checkcolumn plugin :\n" + result);
        return result;
    }

    // naglowek jako tekst w literale JavaScript w apostrofach
    private static String escapeHeader(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : String.valueOf(s).toCharArray()) {
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            case '\\': sb.append("\\\\"); break;
            default:
                if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    // Nalezy teraz podlaczyc przed instancji
    private String addCheckColumnPlugins(String tableId) {
        String result = "";
        ArrayList<Column> columns = VColumn.getColumns(tableId);
        // Inicjalizuj jesli sa jakies checkboxy
        for (int i = 0; i < columns.size(); i++) {
            String colTypeId = columns.get(i).getType().getId();
            if (colTypeId.contains("Boolean")) {
                // The grid component valuesGrid must already exist when this script runs, since
                // each plugin is pushed onto it and initialised with it.
                result += "Ext.getCmp('valuesGrid').plugins.push(checkcolumn_"
                        + columns.get(i).getId() + ");\n";
                result += "\ncheckcolumn_" + columns.get(i).getId()
                        + ".init(Ext.getCmp('valuesGrid'));\n";
            }
        }
        log.debug("dodano checkcolumn plugin\n");
        return result;
    }

    // TODO WYPIERDOLIC JAKIES SREDNIKI ?? OBADAC POPRZEDNIK
    private String createColumnModelJavaScript(String tableId, RecordHelper vtr) {
        String result = "\nfunction getValuesColumnModel(){\n";
        result += "\tvar valuesColumnModel = new Ext.grid.ColumnModel( {\n";
        result += "\t\tdefaults : {\n";
        result += "\t\t// becouse columns are not sortable by default\n";
        result += "\t\t\tsortable : true\n";
        result += "\t\t},\n";
        result += "\t\tcolumns : [\n";
        log.debug("zaczynam generowanie modelu kolumn dla tabeli o id: " + tableId);
        // The column entries come ready-made from RecordHelper and are placed between the brackets
        // unchanged.
        result += vtr.getJsonColumnsForColumnModel();
        result += "]\n";
        result += "\t});\n";
        result += "\treturn valuesColumnModel;\n";
        result += "};\n\n";
        log.info("wygenerowano columnModel dla tabeli o id: " + tableId);
        return result;
    }

    // TODO WYPIERDOLIC JAKIES SREDNIKI ?? OBADAC POPRZEDNIK
    private String createDataStoreJavaScript(String tableId, RecordHelper vtr) {
        log.debug("zaczynam generowanie data store'a dla wartosci");
        String result = "function getValuesDataStore(){\n";
        result += "\tvaluesDataStore = new Ext.data.JsonStore( {\n";
        result += "\t\tproxy: new Ext.data.HttpProxy({\n";
        result += "\t\t\tmethod: 'GET',\n";
        result += "\t\t\turl: 'com.talrarex.servlet.virtualtables.getJsonValues.customServlet'\n";
        result += "\t\t}),\n";
        // The store's tableId base parameter is emitted empty.
        result += "\t\t\tbaseParams: {tableId: ''},\n";
        result += "\t\tdeletedRecords : new Array(0),\n";
        result += "\t\troot : 'values',\n";
        result += "\t\tidProperty : 'id',\n";
        result += "\t\tfields : [\n";
        result += "\t\t\t" + vtr.getJsonFieldsForDataStore();
        result += "]\n";
        result += "\t\t\t});\n";
        result += "\treturn valuesDataStore;\n";
        result += "};\n";
        log.debug("wygenerowano data store'a dla wartosci");
        return result;
    }

    /**
     * POST is accepted and produces an empty response.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
    }
}
