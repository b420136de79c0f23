/*
 * Turns a saved data set into one delimited string that a dynamic table on the client can load. It
 * reads the rows the same way as DynamicTableStorageGetRecords, from row 1 up to the stored count.
 * It then walks them in the column order given by the semicolon-separated colIds parameter,
 * joining cells with "@col@" and rows with "@row@". The whole string goes back as a single record
 * under the key "content" in an ExtJS JSON store, together with the success flag and message.
 * CUFException messages reach the client unchanged; other failures are logged and replaced with a
 * fixed message.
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
 * Laduje zestaw dynamiczny do tabeli dynamicznej.
 */
public class DynamicTableStorageLoad extends HttpServlet {

    public static Logger log = Logger.getLogger(DynamicTableStorageLoad.class);
    private static final long serialVersionUID = 1L;

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // GET is routed to the same handling as POST.
        doPost(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        log.trace("************************* DynamicTableStorageLoad Servlet ****************************");
        PrintWriter printWriter = null;
        JsonStore jsonStore = null;
        GsonCustomUtils gsonCustomUtils = null;
        boolean bSuccess = false;
        String answerMessage = "";
        List<Map<String, String>> content = null;
        // On success this receives only the single "content" map; content holds the intermediate
        // per-row maps and is never sent itself.
        List<Map<String, String>> records = null;
        // Starts empty; separators are added only between items, never before the first or after
        // the last.
        String respText = "";

        try {
            content = new ArrayList();
            records = new ArrayList();
            String storageName = request.getParameter("storageName");
            String owner = request.getParameter("owner");
            String tabTitle = request.getParameter("tabTitle");
            String colIds = request.getParameter("colIds");
            String[] keys = null;

            if (Tools.isNullOrEmpty(storageName)) {
                throw new CUFException("Brak zestawu danych o nazwie "+storageName+".");
            }
            if (Tools.isNullOrEmpty(owner)) {
                throw new CUFException("Nie zidentyfikowano właściciela zestawu. Nie mozna pobrac zestawu danych o nazwie "+storageName+".");
            }
            if (Tools.isNullOrEmpty(tabTitle)) {
                throw new CUFException("Tabela nie posiada tytułu. Nie mozna pobrac zestawu danych o nazwie "+storageName+".");
            }
            if (Tools.isNullOrEmpty(colIds)) {
                throw new CUFException("Nie podano identyfikatorow kolumn dla zestawu danych o nazwie "+storageName+".");
            } else {
                // The order of the keys fixes the order of cells in each output row, so "b;a" puts
                // column b first. String.split drops trailing empty strings, so "a;b;" yields two
                // keys.
                keys = colIds.split(";");
            }
            // Rows start at 1, so the count is used as the last row number to fetch.
            int noOfRecords = DynamicTableStorageManager.getDynamicTableStorageNoOfRecords(storageName, owner, tabTitle);
            if (noOfRecords == 0) {
                throw new CUFException("Zestaw danych o nazwie "+storageName+" nie posiada rekordów.");
            }
            log.info("Rozpoznano zestaw danych o nazwie "+storageName+". Pobieranie rekordow");
            for (int row = 1; row <= noOfRecords; row++) {
                List<DynamicTableStorage> record = DynamicTableStorageManager.getDynamicTableStorageRecord(storageName, owner, tabTitle, row);
                // A row missing inside the counted range throws a bare Exception, which ends in
                // the generic error reply.
                if (record == null || record.size() == 0) {
                    throw new Exception();
                }
                Map<String, String> oneMap = new HashMap();
                for (DynamicTableStorage oneData : record) {
                    oneMap.put(oneData.getColumnId(), oneData.getCellValue());
                }
                content.add(oneMap);
            }

            // Example: keys [a, b] with rows {a=1, b=2} and {a=3} give "1@col@2@row@3@col@". The
            // missing b cell becomes empty text, so every row keeps the same number of "@col@"
            // separators.
            for (int i = 0; i < content.size(); i++) {
                // The "@row@" separator goes before every row except the first.
                if (i != 0) {
                    respText = respText.concat("@row@");
                }
                Map<String, String> oneResult = content.get(i);
                for (int j = 0; j < keys.length; j++) {
                    String cellValue = oneResult.get(keys[j]);
                    // Columns asked for in colIds but absent from a row are sent as empty text
                    // rather than as the word "null".
                    if (cellValue == null) {
                        cellValue = "";
                    }
                    respText = respText.concat(cellValue);
                    // No separator is added after the last key of a row.
                    if (j < keys.length - 1) {
                        respText = respText.concat("@col@");
                    }
                }
            }
            // Wrapped in a one-element list because the JSON store takes its records as a list of
            // maps.
            Map<String, String> answer = new HashMap();
            answer.put("content", respText);
            records.add(answer);

            bSuccess = true;
            answerMessage = "Przygotowano zestaw danych o nazwie "+storageName+" do zaladowania do tabeli dynamicznej "+tabTitle;
            log.info("Przygotowano zestaw danych o nazwie "+storageName+" do zaladowania do tabeli dynamicznej "+tabTitle);
        } catch (CUFException e) {
            bSuccess = false;
            answerMessage = e.getMessage();
            log.warn(answerMessage);
        } catch (Exception e) {
            bSuccess = false;
            answerMessage = "Błąd podczas pobierania zestawu danych.";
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
            // Released outside the inner try, so it is closed even when printing failed.
            if (printWriter != null) {
                printWriter.close();
            }
        }
    }
}
