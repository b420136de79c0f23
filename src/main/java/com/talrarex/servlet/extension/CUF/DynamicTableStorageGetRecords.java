/*
 * Reads a saved data set for one owner and table title from DynamicTableStorageManager and returns
 * it to the browser as an ExtJS JSON store, with one map per row keyed by column id. The request
 * parameters are checked first. Rows are then fetched one by one, from row 1 up to the stored
 * record count, and each row's cells are folded into a map. Validation problems raise
 * CUFException, whose message is sent back unchanged; any other failure is logged and answered
 * with a fixed read-error message. The finally block always writes the JSON reply with the success
 * flag, the message and the collected rows.
 */
package com.talrarex.servlet.extension.CUF;

import com.talrarex.CUF.database.storage.DynamicTableStorage;
import com.talrarex.CUF.database.storage.DynamicTableStorageManager;
import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.util.Tools;
import com.talrarex.util.json.extjs.gson.GsonCustomUtils;
import com.talrarex.util.json.extjs.objects.JsonStore;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Pobiera z tabeli dynamicznej DynamicTableStorage rekordy powiazane ze
 * wskazanym zestawem danych
 */
public class DynamicTableStorageGetRecords extends HttpServlet {

    public static Logger log = Logger.getLogger(DynamicTableStorageGetRecords.class);
    private static final long serialVersionUID = 1L;

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // GET requests are handled exactly like POST, so the parameters may come from the query
        // string or from a form body.
        doPost(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        log.trace("************************* DynamicTableStorageGetRecords Servlet ****************************");
        PrintWriter printWriter = null;
        JsonStore jsonStore = null;
        GsonCustomUtils gsonCustomUtils = null;
        // Filled in the try block and handed to the JSON store in finally; it is created as an
        // empty list at the top of the try, so a validation failure sends an empty record list.
        List< Map< String, String>> records = null;
        boolean bSuccess = false;
        String answerMessage = "";

        try {
            records = new ArrayList();
            String storageName = request.getParameter("storageName");
            String owner = request.getParameter("owner");
            String tabTitle = request.getParameter("tabTitle");

            if (Tools.isNullOrEmpty(storageName)) {
                throw new CUFException("Brak nazwy zestawu danych.");
            }
            if (Tools.isNullOrEmpty(owner)) {
                throw new CUFException("Nie zidentyfikowano właściciela zestawu. Nie można pobrać zestawu danych o nazwie "+storageName+".");
            }
            if (Tools.isNullOrEmpty(tabTitle)) {
                throw new CUFException("Tabela nie posiada tytułu. Nie można pobrać zestawu danych o nazwie "+storageName+".");
            }
            // Rows are numbered from 1, because DynamicTableStorageSave keeps row 0 of the content
            // as headers rather than as cells, so the count also serves as the last row number in
            // the loop below.
            int noOfRecords = DynamicTableStorageManager.getDynamicTableStorageNoOfRecords(storageName, owner, tabTitle);
            // A zero count is reported to the user as a validation message instead of returning an
            // empty set.
            if (noOfRecords == 0) {
                throw new CUFException("Zestaw danych o nazwie "+storageName+" nie posiada rekordów.");
            }
            log.info("Rozpoznano zestaw danych o nazwie "+storageName+". Pobieranie rekordow");

            for (int row = 1; row <= noOfRecords; row++) {
                List<DynamicTableStorage> record = DynamicTableStorageManager.getDynamicTableStorageRecord(storageName, owner, tabTitle, row);
                // A missing row inside the counted range aborts the whole read; the bare Exception
                // falls to the generic handler, so the client sees the fixed read-error message.
                if (record == null || record.size() == 0) {
                    throw new Exception();
                }
                Map<String, String> oneMap = new HashMap();
                for (DynamicTableStorage oneData : record) {
                    // Each cell becomes one entry; e.g. cells (colA, "1") and (colB, "2") give
                    // {colA=1, colB=2}. If a column id repeats within one row, the last value
                    // wins.
                    oneMap.put(oneData.getColumnId(), oneData.getCellValue());
                }
                records.add(oneMap);
            }
            bSuccess = true;
            answerMessage = "Pobrano rekordy zestawu danych o nazwie "+storageName+".";
            log.info("Pobrano rekordy zestawu danych o nazwie "+storageName);
        } catch (CUFException e) {
            bSuccess = false;
            answerMessage = e.getMessage();
            log.warn(answerMessage);
        } catch (Exception e) {
            bSuccess = false;
            answerMessage = "Błąd odczytu zestawu danych.";
            log.error(e.getMessage(), e);
        } finally {
            try {
                // Przekaż wynik do przeglądarki
                jsonStore = new JsonStore();
                jsonStore.setSuccess(bSuccess);
                jsonStore.setMessage(answerMessage);
                jsonStore.setRecords(records);
                gsonCustomUtils = new GsonCustomUtils();
                String sJsonData = gsonCustomUtils.getJsonForExtJsonStore(jsonStore);
                response.setContentType("application/json;charset=UTF-8");
                printWriter = response.getWriter();
                printWriter.print(sJsonData);
            } catch (Exception e) {
                // Poddaj logom
                log.error(e.getMessage(), e);
            }
            // Closing sits outside the inner try so the writer is released even if printing failed
            // after it was obtained.
            if (printWriter != null) {
                printWriter.close();
            }
        }
    }
}
