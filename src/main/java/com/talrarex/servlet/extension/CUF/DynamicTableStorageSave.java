/*
 * Stores a dynamic table sent from the browser as a named data set, with one DynamicTableStorage
 * entry per cell. The content parameter is split into rows on "<row>" and each row into cells on
 * "<col>". Row 0 gives the column headers. Each later row is saved cell by cell with its row
 * number, the matching id from the semicolon-separated colIds, and the header at the same
 * position. When setAsDefault is true, the user's current default set for the table is read before
 * saving and switched to non-default afterwards, so the new set takes over as default. The reply
 * is a JSON store carrying only a success flag and a message.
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
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class DynamicTableStorageSave extends HttpServlet {

    public static Logger log = Logger.getLogger(DynamicTableStorageSave.class);
    private static final long serialVersionUID = 1L;

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        doPost(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        log.trace("************************* DynamicTableStorageSave Servlet ****************************");
        PrintWriter printWriter = null;
        JsonStore jsonStore = null;
        GsonCustomUtils gsonCustomUtils = null;
        boolean bSuccess = false;
        String answerMessage = "";
        DynamicTableStorage storage = null;
        // Maps a cell position in row 0 to its header text, which is later stored as each cell's
        // column name.
        HashMap<Integer, String> headers = null;
        // Incremented once for each saved cell; the final log line reports this number.
        int recordCounter = 0;

        try {
            String storageName = request.getParameter("storageName");
            String username = request.getParameter("username");
            String tabTitle = request.getParameter("tabTitle");
            String content = request.getParameter("content");
            String colIds = request.getParameter("colIds");
            String[] colIdsTab = null;
            String setAsDefault = request.getParameter("setAsDefault");
            boolean bSetAsDefault = false;
            
            if(Tools.isNullOrEmpty(storageName)) {
              throw new CUFException("Nie podano nazwy zestawu danych.");
            }
            if(Tools.isNullOrEmpty(username)) {
                throw new CUFException("Nie zidentyfikowano właściciela zestawu. Nie można zapisać zestawu danych.");
            }
            if(Tools.isNullOrEmpty(tabTitle)) {
                throw new CUFException("Tabela nie posiada tytułu. Nie można zapisać zestawu danych.");
            }
            if(Tools.isNullOrEmpty(colIds)) {
                throw new CUFException("Nie podano identyfikatorów kolumn tabeli dynamicznej.");
            }
            if(Tools.isNullOrEmpty(content)) {
                throw new CUFException("Nie podano zawartości tabeli dynamicznej.");
            }
            // A set with the same name, owner and table title is refused rather than overwritten.
            if(DynamicTableStorageManager.exists(storageName, username, tabTitle)) {
                throw new CUFException("Twój zestaw danych o nazwie "+storageName+" dla tabeli "+tabTitle+" już istnieje.");
            }
            
            if(!Tools.isNullOrEmpty(setAsDefault)) {
                // Boolean.parseBoolean accepts only "true", ignoring case; any other value leaves
                // the flag false.
                bSetAsDefault = Boolean.parseBoolean(setAsDefault);
            }
            headers = new HashMap();
            colIdsTab = colIds.split(";");
            // Example: "Name<col>Age<row>Ann<col>30" splits into a header row and one data row.
            // With colIds "c1;c2", the data row becomes two saved cells: (c1, Name, row 1, "Ann")
            // and (c2, Age, row 1, "30").
            String[] rows = content.split("<row>");
            // A single element means there is only the header part and no data row after a "<row>"
            // marker.
            if(rows.length == 1) {
                throw new CUFException("Nie podano zawartości tabeli dynamicznej.");
            }
            List<DynamicTableStorage> defaultStorage = null;
            if (bSetAsDefault) {
                // Read before any new cell is saved, so the list cannot contain the new set's
                // cells that are reset below.
                defaultStorage = DynamicTableStorageManager.getDefaultDynamicTableStorageForUser(username, tabTitle);
            }
            // Every data row is checked first, so no cell is saved when any row has more cells
            // than there are column ids.
            for(int i=1; i<rows.length; i++){
                if(rows[i].split("<col>").length > colIdsTab.length) {
                    throw new CUFException("Niepoprawnie odczytano tabelę dynamiczną.");
                }
            }
            for(int i=0; i<rows.length; i++){
                // String.split drops trailing empty strings, so a row that ends in an empty cell
                // yields fewer elements and that cell is not stored.
                String[] colsRec = rows[i].split("<col>");
                for(int j=0; j<colsRec.length; j++){
                  // Row 0 only fills the header map; it is never saved as cell data.
                  if(i==0) {
                      headers.put(j, colsRec[j]);
                  } else {
                    // WIERSZ ZEROWY ZAWIERA NAGLOWKI KOLUMN
                    if(colIdsTab.length != headers.size()) {
                        throw new CUFException("Niepoprawnie odczytano tabelę dynamiczną.");
                    }
                    storage = new DynamicTableStorage();
                    storage.setStorageName(storageName);
                    storage.setUsername(username);
                    storage.setTabTitle(tabTitle);
                    storage.setColumnId(colIdsTab[j]);
                    storage.setColumnName(headers.get(j));
                    // Row numbers start at 1 here, which matches the reading servlets that count
                    // rows from 1.
                    storage.setRowNumber(i);
                    storage.setCellValue(colsRec[j]);
                    if(bSetAsDefault) {
                       storage.setDefaultStorage("true");
                    }
                    DynamicTableStorageManager.save(storage);
                    recordCounter++;
                  }
                }
            }
            // Runs after all new cells are saved, so the previous default is cleared only once the
            // new set is stored.
            if (defaultStorage != null && defaultStorage.size() > 0) {
                log.info("Zmiana wpisu domyslnego");
                for (DynamicTableStorage oneData : defaultStorage) {
                    oneData.setDefaultStorage("false");
                    DynamicTableStorageManager.update(oneData);
                }
            }

            bSuccess = true;
            answerMessage = "Zapis zestawu danych o nazwie "+storageName+" zakończony powodzeniem.";
            log.info("Zapisano "+recordCounter+" wierszy tabeli dynamnicznej pod identyfikatorem "+storageName);
        } catch (CUFException e) {
            bSuccess = false;
            answerMessage = e.getMessage();
            log.warn(answerMessage);
        } catch (Exception e) {
            bSuccess = false;
            answerMessage = "Błąd zapisu zestawu danych.";
            log.error(e.getMessage(), e);
        } finally {
            try {
                // Przekaż wynik do przeglądarki
                jsonStore = new JsonStore();
                jsonStore.setSuccess(bSuccess);
                jsonStore.setMessage(answerMessage);
                gsonCustomUtils = new GsonCustomUtils();
                String sJsonData = gsonCustomUtils.getJsonForExtJsonStore(jsonStore);
                response.setContentType("application/json;charset=UTF-8");
                printWriter = response.getWriter();
                printWriter.print(sJsonData);
            } catch (Exception e) {
                // Poddaj logom
                log.error(e.getMessage(), e);
            }
            if (printWriter != null) {
                printWriter.close();
            }
        }
    }
}
