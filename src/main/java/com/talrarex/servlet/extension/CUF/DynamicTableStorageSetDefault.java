/*
 * Makes a named data set the default one for an owner and table title by setting the default flag
 * on each of its stored cells. It first asks DynamicTableStorageManager for the name of the
 * current default set. If there is one, that name is returned to the client in the records and,
 * unless it is the requested set, its cells are marked "false". Every cell of the requested set is
 * then marked "true". The JSON reply carries a success flag, a message and, when a previous
 * default existed, its name; on unexpected failures the message names the owner through the Shark
 * user administration.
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
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

public class DynamicTableStorageSetDefault extends HttpServlet {

    public static Logger log = Logger.getLogger(DynamicTableStorageSetDefault.class);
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
        log.trace("************************* DynamicTableStorageSetDefault Servlet ****************************");
        PrintWriter printWriter = null;
        JsonStore jsonStore = null;
        GsonCustomUtils gsonCustomUtils = null;
        List< Map< String, String>> records = null;
        boolean bSuccess = false;
        String answerMessage = "";
        String defaultStorageName = "";
        boolean bHasDefaultStorage = false;
        // Obtained before the try block and used only to build the owner's display name for the
        // generic error message.
        UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
        // Declared outside the try so that the generic error handler can still name the owner.
        String owner = "";
        
        try {
            records = new ArrayList();
            String storageName = request.getParameter("storageName");
            owner = request.getParameter("owner");
            String tabTitle = request.getParameter("tabTitle");
            
            if(Tools.isNullOrEmpty(storageName)){
                throw new CUFException("Brak nazwy zestawu danych.");
            }
            if (Tools.isNullOrEmpty(owner)) {
                throw new CUFException("Nie zidentyfikowano właściciela zestawu. Nie można ustawić zestawu danych o nazwie "+storageName+" jako domyślny.");
            }
            if (Tools.isNullOrEmpty(tabTitle)) {
                throw new CUFException("Tabela nie posiada tytułu. Nie można ustawić zestawu danych o nazwie "+storageName+" jako domyślny.");
            }

            defaultStorageName = DynamicTableStorageManager.getDefaultDynamicTableStorageNameForUser(owner, tabTitle);
            // The previous default's name is added to the records before any check below, so the
            // client receives it even when the request then fails, for example when the set is
            // already the default.
            if (!Tools.isNullOrEmpty(defaultStorageName)) {
                log.info("Tabela "+tabTitle+" posiada domyslny zestaw danych. Jego nazwa to "+defaultStorageName);
                Map<String, String> defaultStorageInfo = new HashMap();
                defaultStorageInfo.put("defaultStorageName", defaultStorageName);
                records.add(defaultStorageInfo);
                bHasDefaultStorage = true;
            }
            if(bHasDefaultStorage) {
                // Asking for the current default again is rejected as a validation error, and
                // nothing is updated in that case.
                if (defaultStorageName.equals(storageName)) {
                    throw new CUFException("Zestaw danych o nazwie "+storageName+" jest już domyślnym zestawem danych dla tabeli "+tabTitle+".");
                } else {
                    // Each cell of the old default set is reset one by one through update.
                    List<DynamicTableStorage> defaultStorage = DynamicTableStorageManager.getDefaultDynamicTableStorageForUser(owner, tabTitle);
                    log.info("Anulowanie poprzedniego domyslnego zestawu danych o nazwie "+defaultStorageName+" dla tabeli "+tabTitle);
                    for (DynamicTableStorage oneData : defaultStorage) {
                        oneData.setDefaultStorage("false");
                        DynamicTableStorageManager.update(oneData);
                    }
                }
            }

            // Fetches all cells of the requested set; an empty result means no such set exists.
            List<DynamicTableStorage> currentStorage = DynamicTableStorageManager.getDynamicTableStorageByNameAndUser(storageName, owner, tabTitle);
            if (currentStorage == null || currentStorage.size() == 0) {
                throw new CUFException("Zestaw danych o nazwie "+storageName+" dla tabeli "+tabTitle+" nie istnieje.");
            }
            log.info("Ustawianie zestawu danych o nazwie "+storageName+" jako domyslnego dla tabeli "+tabTitle);
            for (DynamicTableStorage oneData : currentStorage) {
                oneData.setDefaultStorage("true");
                DynamicTableStorageManager.update(oneData);
            }

            if(defaultStorageName==null) {
                defaultStorageName = "";
            }
            bSuccess = true;
            answerMessage = "Ustawiono zestaw danych o nazwie "+storageName+" jako domyslny.";
            log.info("Ustawiono zestaw danych o nazwie "+storageName+" jako domyslny");
        } catch (CUFException e) {
            bSuccess = false;
            answerMessage = e.getMessage();
            log.warn(answerMessage);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Inner try because the name lookup may throw; if it does, the message keeps its
            // earlier value and the failure is only logged.
            try {
                bSuccess = false;
                answerMessage = "Błąd podczas ustawiania domyślnego zestawu danych dla użytkownika "+getOwnerRealName(uga, owner);
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
            }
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
            if (printWriter != null) {
                printWriter.close();
            }
        }
    }
    
    /**
     * Builds a display name for userId: the real name from user administration; userId followed by
     * " (login)" when the user is unknown or has no real name (so "u1" gives "u1 (login)"); and
     * "brak" when no id was given.
     */
    private static String getOwnerRealName(UserGroupAdministration uga, String userId) throws Exception {
        String realName = "";
         if(!Tools.isNullOrEmpty(userId)) {
            if(uga.doesUserExist(userId)) {
                realName = uga.getUserRealName(userId);
                if(Tools.isNullOrEmpty(realName)) {
                    realName = userId + " (login)";
                }
            } else {
                realName = userId + " (login)";
            }
         } else {
            realName = "brak";
        }
        return realName;
    }
}
