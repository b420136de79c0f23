/*
 * Reads a spreadsheet of per-user default views and operation panels, then writes them as user
 * settings and panel records. The scheduled task ImportDefaultViewsFromXLS runs in two passes. The
 * first pass walks the rows of the "Widoki domyślne" sheet. It stores each user's view settings in
 * a map, and it creates panels and panel parameters straight away. The second pass runs over the
 * collected map, validates each user's settings, turns the type and subtype into a view identifier
 * through getDefaultViewId and saves four user-data entries. Because the second pass runs after
 * the first, a "Panel użytkownika" default view can point at a panel created earlier in the same
 * run.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.LinkTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.operationPanel.OperationPanelMethods;
import com.talrarex.database.operationPanel.OperationPanelParametersTable;
import com.talrarex.database.operationPanel.OperationPanelTable;
import com.talrarex.util.Tools;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

/**
 * Scheduled-task class; the single task method is exposed through the AdvancedTask annotation, and
 * the two static helpers map Polish labels from the sheet to internal identifier strings.
 */
public class ImportDefaultViews extends AbstractAdvancedTask {

    public static Logger log = Logger.getLogger(ImportDefaultViews.class);

    /**
     * Implementacja logiki zadania zaplanowanego parsowania pliku xls
     * z danymi na temat widokow domyslnych dla uzytkownikow
     */
    @AdvancedTask(
    name = "ImportDefaultViewsFromXLS",
    description = "ImportDefaultViewsFromXLS_desc", 
    cancelable = false,
    translator = AdvancedTask.Translator.I18N)
    @SuppressWarnings("deprecation")
    public void ImportDefaultViewsFromXLS(
            @TaskParam(name = "pathXls", description = "pathXls_desc") 
            String sXLSPath) {
        
        log.info("************************ ImportDefaultViewsFromXLS(sXLSPath="+sXLSPath+" ) *************************");
        // Taken before any validation, so the duration logged at the end covers failed runs as
        // well, including an early abort on a bad path.
        long startTime = new Date().getTime();
        
        File xls = null;
        WorkbookSettings wbs = null;
        Workbook workbook = null;
        // Maps each header text from row 0 to its column index, so the data columns can appear in
        // any order within the first twelve columns.
        HashMap<String,Integer> header = new HashMap();
        DBManagement dbm = new DBManagement();
        // One user administration handle, used twice: to confirm the user exists before a panel is
        // created, and again before default-view settings are saved.
        UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
        
        //parametry widoku domyslnego dla kazdego uzytkownika z kolumny "Uzytkownik"
        Map<String,Map<String,String>> defaultViewsMap = new HashMap();
        //identyfikator uzytkownika, dla ktorego bedzie tworzony panel oraz parametry panelu
        String helpUserId = "";
        // Set to true when the current user already had a panel before the row that names one;
        // while it is set, parameter rows for that user are rejected. A new user row resets it to
        // false.
        boolean bSecondPanel = false;
        
        try {

            //dopuszczalne rozszerzenia pliku xls
            sXLSPath = CUFTools.convertBackslashesToSlashes(sXLSPath);
            // Only an all-lowercase or all-uppercase suffix passes, so "file.xls" and "FILE.XLS"
            // are accepted but "file.Xls" is rejected. Any CUFException thrown before the row loop
            // ends up in the outer catch and stops the whole run.
            if (!sXLSPath.endsWith("xls") && !sXLSPath.endsWith("XLS"))
                throw new CUFException("Sciezka do pliku postaci "+sXLSPath+" nie odnosi sie do pliku xls");
            
            //sprawdzenie czy podany plik xls istnieje
            xls = new File(sXLSPath);
            if(xls == null || !xls.exists())
                throw new CUFException("Plik xls nie istnieje w lokalizacji "+sXLSPath);
            
            wbs = new WorkbookSettings();
            // Cell text is decoded as ISO-8859-2 so that Polish letters in headers and values
            // compare equal to the literals used below, such as "Użytkownik" or "Domyślna".
            wbs.setEncoding("ISO-8859-2");
            
            //otwarcie wskazanego pliku xls
            workbook = Workbook.getWorkbook(xls, wbs);
            
            //dostep do arkusza Widoki domyslne
            Sheet sheet = workbook.getSheet("Widoki domyślne");
            // A missing sheet makes getSheet return null, which is turned into a CUFException that
            // ends the task before any row is read.
            if(sheet == null)
                throw new CUFException("Brak arkusza Widoki domyślne w pliku xls w lokalizacji "+sXLSPath);

            //rozpoznanie arkusza z widokami domyslnymi
            for (int i=0; i<12; i++) {
                String cell = sheet.getCell(i, 0).getContents();
                header.put(cell, i);
            }
            log.info("Poprawne rozpoznanie arkusza z widokami domyslnymi");
            
            // Row 0 is the header, so data starts at row 1. Each row has its own try block, so a
            // bad row is logged and skipped and the rows after it are still processed.
            for(int i=1; i<sheet.getRows(); i++){

                try {

                    // If a header text is missing from the map, get returns null and the int cast
                    // throws. The generic handler then logs that for every data row, and no panels
                    // or views are imported.
                    String userId = sheet.getCell((int)header.get("Użytkownik"), i).getContents();
                    String language = sheet.getCell((int)header.get("Wersja językowa"), i).getContents();
                    String template = sheet.getCell((int)header.get("Szablon"), i).getContents();
                    String pageSize = sheet.getCell((int)header.get("Ilość pozycji na stronie"), i).getContents();
                    String defaultViewType = sheet.getCell((int)header.get("Typ widoku domyślnego"), i).getContents();
                    String defaultViewSubtype = sheet.getCell((int)header.get("Podtyp widoku domyślnego"), i).getContents();
                    String panelName = sheet.getCell((int)header.get("Nazwa panelu"), i).getContents();
                    String panelDescr = sheet.getCell((int)header.get("Opis"), i).getContents();
                    String panelParamType = sheet.getCell((int)header.get("Typ parametru"), i).getContents();
                    String panelParamName = sheet.getCell((int)header.get("Nazwa parametru"), i).getContents();
                    String panelParamPosition = sheet.getCell((int)header.get("Pozycja"), i).getContents();
                    String panelParamIsCount = sheet.getCell((int)header.get("Czy liczyć?"), i).getContents();

                    // A non-empty user cell starts a new user block. Later rows with an empty user
                    // cell add panels or parameters to this same helpUserId. Rows that come before
                    // the first user row work with the empty string as the user id.
                    if (!Tools.isNullOrEmpty(userId)) {
                        
                        helpUserId = userId;
                        bSecondPanel = false;                        
                        Map<String,String> oneDefaultViewMap = new HashMap();
                        oneDefaultViewMap.put("language",language );
                        oneDefaultViewMap.put("template",template );
                        oneDefaultViewMap.put("pageSize",pageSize );
                        oneDefaultViewMap.put("defaultViewType",defaultViewType );
                        oneDefaultViewMap.put("defaultViewSubtype",defaultViewSubtype );
                        // Keyed by user id, so if the same user appears on two rows, the settings
                        // from the later row replace the earlier ones.
                        defaultViewsMap.put(userId, oneDefaultViewMap);
                    }
                    
                    //dodanie panelu uzytkownika
                    if(!Tools.isNullOrEmpty(panelName)) {
                        
                        //uzytkownik moze posiadac tylko jeden panel uzytkownika
                        OperationPanelTable OPT = OperationPanelMethods.getFirstOperationPanelForUser(helpUserId);
                        // The first panel found decides this. If the user already has a panel, no
                        // second one is created, and bSecondPanel blocks the parameter rows that
                        // follow. This also happens when the panel was created by an earlier row
                        // of this same run.
                        if (OPT != null) {
                            bSecondPanel = true;
                            throw new CUFException("Uzytkownik "+helpUserId+" posiada juz panel uzytkownika");
                        } else {
                        
                            // The user is checked only when a panel is about to be created. A user
                            // who already has a panel was caught by the previous check.
                            if (!uga.doesUserExist(helpUserId))
                                throw new CUFException("Uzytkownik "+helpUserId+" nie istnieje w systemie");

                            // The panel is written right away, not collected for later, so the
                            // parameter code further down finds it through
                            // getFirstOperationPanelForUser.
                            OperationPanelMethods.addOperationPanel(panelName, panelDescr, helpUserId);
                            log.info("Dodano panel uzytkownika o nazwie "+panelName+" dla uzytkownika "+helpUserId);
                        }
                    }

                    //dodanie parametru panelu uzytkownika
                    if(!Tools.isNullOrEmpty(panelParamType)) {
                        
                        // Holds the value stored with the parameter. It is filled only for the
                        // docclass, link, process and myview types and stays empty for the others.
                        String sParam = "";
                 
                        //parametrow nie dodajemy do panelu uzytkownika, ktory istnial juz wczesniej
                        if (bSecondPanel)
                            throw new CUFException("Uzytkownik "+helpUserId+" posiadal juz wczesniej panel uzytkownika, nie mozna dodac parametru panelu");
                        
                        // The panel is looked up again, so parameters also attach to a panel
                        // created in an earlier row of this run. If no panel row came first for
                        // this user, the row is rejected here.
                        OperationPanelTable OPT = OperationPanelMethods.getFirstOperationPanelForUser(helpUserId);
                        if (OPT == null)
                            throw new CUFException("Uzytkownik "+helpUserId+" nie posiada panelu uzytkownika, nie mozna dodawac parametrow panelu");
                        
                        if (Tools.isNullOrEmpty(panelParamName))
                            throw new CUFException("Nie podano nazwy parametru dla panelu uzytkownika "+helpUserId);
                            
                        // An empty or non-numeric "Pozycja" cell makes parseLong throw. That is
                        // logged and rethrown as a CUFException, which skips only this row. For
                        // example, "3" gives position 3 and "trzy" rejects the row.
                        long lParamPosition = new Long(0);
                        try {
                            lParamPosition = Long.parseLong(panelParamPosition);
                        } catch (java.lang.NumberFormatException e) {
                            
                            taskLog.error(e.getMessage());
                            throw new CUFException("Pozycja parametru dla panelu uzytkownika "+helpUserId+" nie ma wartosci liczbowej");
                        }
                        
                        Boolean bIsCount = false;
                        // Only the text "tak", in any letter case, turns counting on. Any other
                        // value, including an empty cell, leaves it false.
                        if (panelParamIsCount != null && panelParamIsCount.equalsIgnoreCase("tak"))
                            bIsCount = true;

                        // Replaces the Polish label with its internal id. An unknown label throws
                        // here, before any lookup. For example, "Klasa dokumentów" becomes
                        // "docclass", and that value is then compared below and also stored as the
                        // parameter type.
                        panelParamType = getPanelParamId(panelParamType, helpUserId);
                        // Each of the four types that point at one object resolves the parameter
                        // name to that object's id. For example, a document class named "Faktury"
                        // with id 7 gives sParam "7". A name that cannot be found rejects the row.
                        if (panelParamType.equalsIgnoreCase("docclass")) {
                            
                            DocClassTable docClassTable = dbm.getDocClassByName(panelParamName);
                            if(docClassTable==null)
                                throw new CUFException("Klasa dokumentow o nazwie "+panelParamName+" nie istnieje w systemie, nie mozna jej dodac jako parametr panelu uzytkownika "+helpUserId);
                            else
                                sParam = docClassTable.getId().toString();                                
                            
                        } else if (panelParamType.equalsIgnoreCase("link")) {
                            
                            LinkTable linkTable = dbm.getLinkByName(panelParamName);
                            if(linkTable==null)
                                throw new CUFException("Zestaw dokumentow o nazwie "+panelParamName+" nie istnieje w systemie, nie mozna go dodac jako parametr panelu uzytkownika "+helpUserId);
                            else
                                sParam = linkTable.getId().toString();
                        
                        } else if (panelParamType.equalsIgnoreCase("process")) {

                            sParam = CUFTools.getProcDefIdForProcessName(panelParamName);
                            if(Tools.isNullOrEmpty(sParam))
                                throw new CUFException("Proces o nazwie "+panelParamName+" nie istnieje w systemie, nie mozna go dodac jako parametr panelu uzytkownika "+helpUserId);
                            
                        } else if (panelParamType.equalsIgnoreCase("myview")) {

                            // Only the current user's own search views are searched, with a
                            // case-insensitive name match. The first match wins, and if nothing
                            // matches, sParam stays empty and the row is rejected.
                            ArrayList<UserSearchViewTable> views = dbm.GetAllUserSearchViewsForUser(helpUserId);
                            if (views != null && views.size() > 0) {

                                for(UserSearchViewTable view : views) {

                                    if(view == null) continue;
                                    String thisViewName = view.getViewName();
                                    if(thisViewName != null && thisViewName.equalsIgnoreCase(panelParamName)) {

                                        sParam = view.getId().toString();
                                        break;
                                    }                            
                                }
                            }
                            if(Tools.isNullOrEmpty(sParam))
                                throw new CUFException("Widok o nazwie "+panelParamName+" nie istnieje w systemie, nie mozna go dodac jako parametr panelu uzytkownika "+helpUserId);
                        
                        } else {
                        
                            // Types that stand for a whole section, such as "myviews", "links" or
                            // "task", need no target id, so they are stored with an empty value.
                            sParam = "";
                        }

                        //nie mozemy dodac dwa razy tego samego parametru do panelu uzytkownika
                        List<OperationPanelParametersTable> OPTParams = OperationPanelMethods.getAllOperationPanelParametersForOperationPanel(OPT.getId());
                        // Existing parameters of the panel are checked against the new name and
                        // its mapped type.
                        if (OPTParams != null && OPTParams.size() > 0) {

                            for(OperationPanelParametersTable panelParam : OPTParams) {

                                if(panelParam == null) continue;
                                String thisParamName = panelParam.getName();
                                String thisParamType = panelParam.getType();
                                if(thisParamName != null && thisParamName.equalsIgnoreCase(panelParamName)) {

                                    // A duplicate needs both the name and the type to match,
                                    // ignoring case. The same name with a different type, such as
                                    // a "docclass" and a "link" both named "Umowy", is allowed.
                                    if (thisParamType != null && thisParamType.equalsIgnoreCase(panelParamType))
                                        throw new CUFException("Parametr o nazwie "+panelParamName+" istnieje juz w panelu uzytkownika "+helpUserId);
                                }
                            }
                        }
                                                
                        // Stores the mapped type, not the Polish label, together with the resolved
                        // id, the count flag and the position parsed above.
                        OperationPanelMethods.addOperationPanelParameters(OPT.getId(), panelParamName, panelParamType, sParam, bIsCount, lParamPosition);
                        log.info("Do panelu uzytkownika "+helpUserId+" dodano parametr "+panelParamName+" typu "+panelParamType);
                    }                    
                    
                } catch (CUFException e) {
                    
                    // Expected validation failures are logged as warnings without a stack trace.
                    // The row loop then carries on with the next row.
                    taskLog.error(e.getMessage());
                    log.warn(e.getMessage());
                    
                } catch (Exception e) {
                    
                    // Unexpected failures, such as a database error or a missing header column,
                    // are logged with a stack trace and skip only the current row.
                    taskLog.error(e.getMessage());
                    log.error(e.getMessage(), e);
                }                
            }            

            //ustawienie widokow domyslnych dla zdefiniowanych uzytkownikow
            if (defaultViewsMap != null && defaultViewsMap.size() > 0) {
        
                // Second pass. It runs only after every row has been read, so each user is handled
                // once, using the settings from the last row that named that user.
                Iterator<String> users = defaultViewsMap.keySet().iterator();
                while(users.hasNext()) {
            
                    try {

                        String userId = users.next();

                        // A user that does not exist is skipped here, and nothing is saved for
                        // them. The other users are still processed.
                        if (!uga.doesUserExist(userId))
                            throw new CUFException("Uzytkownik "+userId+" nie istnieje w systemie, nie mozna dla niego ustawic widoku domyslnego");
                        log.info("Proba ustawienia widoku domyslnego dla uzytkownika "+userId);

                        Map<String,String> oneDefaultViewMap = defaultViewsMap.get(userId);
                        // Every entry put in the first pass holds five keys, so this size check
                        // would catch only a null entry. Empty cells show up in the per-field
                        // checks below.
                        if (oneDefaultViewMap == null || oneDefaultViewMap.size() == 0)
                            throw new CUFException("Brak parametrow widoku domyslnego dla uzytkownika "+userId);

                        String language = oneDefaultViewMap.get("language");
                        String template = oneDefaultViewMap.get("template");
                        String pageSize = oneDefaultViewMap.get("pageSize");
                        String defaultViewType = oneDefaultViewMap.get("defaultViewType");
                        String defaultViewSubtype = oneDefaultViewMap.get("defaultViewSubtype");
                        String defaultViewId = "";
        
                        if(Tools.isNullOrEmpty(language))
                            throw new CUFException("Nie okreslono jezyka dla uzytkownika "+userId);
                        if(Tools.isNullOrEmpty(template))
                            throw new CUFException("Nie okreslono szablonu dla uzytkownika "+userId);
                        // "Domyślna" is saved as "default". Otherwise only 10, 20, 30 or 50 are
                        // accepted, so a value such as "25" rejects this user's settings.
                        if(Tools.isNullOrEmpty(pageSize)) {
                            
                            throw new CUFException("Nie okreslono ilosci pozycji na stronie dla uzytkownika "+userId); 
                        
                        } else {
                            
                            if (pageSize.equalsIgnoreCase("Domyślna")) {
                                pageSize = "default";
                                
                            } else if (!pageSize.equalsIgnoreCase("10") && 
                                       !pageSize.equalsIgnoreCase("20") &&
                                       !pageSize.equalsIgnoreCase("30") &&
                                       !pageSize.equalsIgnoreCase("50")) {
                                throw new CUFException("Niedozwolona ilosc pozycji na stronie dla uzytkownika "+userId);
                            }
                        }

                        // The view id is worked out before anything is saved. If it fails, none of
                        // the four settings below are written, so the user is never left with a
                        // partly updated set.
                        defaultViewId = getDefaultViewId(defaultViewType, defaultViewSubtype, userId);

                        //zapis ustawien widoku domyslnego w danych uzytkownika
                        dbm.saveUserData(userId, "language", language);
                        dbm.saveUserData(userId, "pageSize", pageSize);
                        dbm.saveUserData(userId, "template", template);
                        dbm.saveUserData(userId, "defaultView", defaultViewId);
                        
                        // Used only in the log message, with "brak" standing in when there is no
                        // subtype.
                        String helpSubtype = "brak";
                        if (!Tools.isNullOrEmpty(defaultViewSubtype))
                            helpSubtype = defaultViewSubtype;
                        log.info("Ustawiono widok domyslny (typ: "+defaultViewType+", podtyp: "+helpSubtype+") dla uzytkownika "+userId);


                    } catch (CUFException e) {

                        taskLog.error(e.getMessage());
                        log.warn(e.getMessage());

                    } catch (Exception e) {

                        taskLog.error(e.getMessage());
                        log.error(e.getMessage(), e);
                    }
                }

            } else {
                log.info("Brak widokow domyslnych do ustawienia");
            }

            log.info("Zakonczono import widokow domyslnych dla uzytkownikow");


        }catch(CUFException e) {

            // Reached only for failures outside the per-row and per-user handlers, for example a
            // bad path, a missing file or sheet, or a workbook that cannot be opened or is too
            // narrow.
            taskLog.error(e.getMessage());
            log.warn(e.getMessage());

        }catch(Exception e) {

            taskLog.error(e.getMessage());
            log.error(e.getMessage(), e);
        } finally {
            // Closed on every path, including early aborts. The null check covers failures that
            // happen before the workbook is opened.
            if (workbook != null)
                workbook.close();
        }

        long stopTime = new Date().getTime();
        // Logged after the try block, so the duration is recorded whether the run succeeded or
        // not.
        log.info("Czas wykonywania zadania zaplanowanego ImportDefaultViewsFromXLS: "+CUFTools.plannedTaskDuration(stopTime-startTime));
    }

    /**
     * Mapowanie typu i podtypu widoku domyslnego na ciag identyfikatorka widoku domyslnego
     *
     * @param defaultViewType       - typ widoku domyslnego
     * @param defaultViewSubtype    - podtyp widoku domyslnego
     * @param userId                - identyfikator (login) uzytkownika
     * @return                      - identyfikator widoku domyslnego
     */
    static private String getDefaultViewId(String defaultViewType, String defaultViewSubtype, String userId) throws CUFException,Exception {

        // Turns the Polish view type label from the sheet into the string saved as the user's
        // "defaultView". Most types map to a fixed word. "Klasa dokumentów", "Zestaw dokumentów"
        // and "Widok" need a subtype that names the object, and they add its database id to a
        // prefix. "Moje widoki" and "Panel użytkownika" first check that the user has views or a
        // panel. Any failure is thrown as a CUFException, which the caller logs and then skips
        // that user.
        log.trace("************************ getDefaultViewId(defaultViewType="+defaultViewType+", defaultViewSubtype="+defaultViewSubtype+", userId="+userId+") *************************");
        String defaultViewId = "";
        DBManagement dbm = new DBManagement();

        if(Tools.isNullOrEmpty(defaultViewType))
            throw new CUFException("Nie okreslono typu widoku domyslnego dla uzytkownika "+userId);

        // The labels are matched ignoring case but with the exact Polish letters, so "skrzynka
        // zadań" matches, while "Skrzynka zadan" without the accent falls through to the
        // unknown-type error.
        if (defaultViewType.equalsIgnoreCase("Domyślny")) {
            defaultViewId = "default";

        } else if (defaultViewType.equalsIgnoreCase("Administracja")) {
            defaultViewId = "admin";

        } else if (defaultViewType.equalsIgnoreCase("Skrzynka zadań")) {
            defaultViewId = "task";

        } else if (defaultViewType.equalsIgnoreCase("Utwórz proces")) {
            defaultViewId = "createprocess";

        } else if (defaultViewType.equalsIgnoreCase("Archiwum dokumentów")) {
            defaultViewId = "archive";

        } else if (defaultViewType.equalsIgnoreCase("Mój kalendarz")) {
            defaultViewId = "calendar";

        } else if (defaultViewType.equalsIgnoreCase("Znajdź proces")) {
            defaultViewId = "searchprocess";

        } else if (defaultViewType.equalsIgnoreCase("Statystyki")) {
            defaultViewId = "stats";

        } else if (defaultViewType.equalsIgnoreCase("Klasy dokumentów")) {
            defaultViewId = "docclasses";

        } else if (defaultViewType.equalsIgnoreCase("Klasa dokumentów")) {

            // The subtype is a class name, not an id. For example, a class "Faktury" with id 42
            // gives "docclass_42".
            if(Tools.isNullOrEmpty(defaultViewSubtype))
                throw new CUFException("Nie podano podtypu widoku domyslnego dla uzytkownika "+userId+", ktory jest niezbedny w przypadku typu Klasa dokumentów");

            DocClassTable docClassTable = dbm.getDocClassByName(defaultViewSubtype);
            if(docClassTable==null) {
                
                throw new CUFException("Klasa dokumentow o nazwie "+defaultViewSubtype+" nie istnieje w systemie, nie mozna jej ustawic jako widok domyslny dla uzytkownika "+userId);
            
            } else {
                
                Long lDocClassId = docClassTable.getId();
                if(lDocClassId == null)
                    throw new CUFException("Klasa dokumentow o nazwie "+defaultViewSubtype+" nie posiada identyfikatora, nie mozna jej ustawic jako widok domyslny dla uzytkownika "+userId);
                
                // The id comes from the class found by name. If there is no class with that name,
                // or it has no id, an exception is thrown instead.
                defaultViewId = "docclass_"+lDocClassId.toString();
            }

        } else if (defaultViewType.equalsIgnoreCase("Zestawy dokumentów")) {
            defaultViewId = "links";

        } else if (defaultViewType.equalsIgnoreCase("Zestaw dokumentów")) {

            if(Tools.isNullOrEmpty(defaultViewSubtype))
                throw new CUFException("Nie podano podtypu widoku domyslnego dla uzytkownika "+userId+", ktory jest niezbedny w przypadku typu Zestaw dokumentów");

            // Same pattern as for document classes. A document set named by the subtype with id 5
            // gives "link_5".
            LinkTable linkTable = dbm.getLinkByName(defaultViewSubtype);
            if(linkTable==null) {
                
                throw new CUFException("Zestaw dokumentow o nazwie "+defaultViewSubtype+" nie istnieje w systemie, nie mozna go ustawic jako widok domyslny dla uzytkownika "+userId);
            
            } else {
                
                Long lLinkId = linkTable.getId();
                if(lLinkId == null)
                    throw new CUFException("Zestaw dokumentow o nazwie "+defaultViewSubtype+" nie posiada identyfikatora, nie mozna go ustawic jako widok domyslny dla uzytkownika "+userId);
                
                defaultViewId = "link_"+lLinkId.toString();
            }
            
        } else if (defaultViewType.equalsIgnoreCase("Moje widoki")) {

            // The views are only counted, not chosen. Any user with at least one saved search view
            // passes, and the result is always "myviews".
            ArrayList<UserSearchViewTable> views = dbm.GetAllUserSearchViewsForUser(userId);
            if(views == null || views.size() == 0)
                throw new CUFException("Uzytkownik "+userId+" nie posiada widokow, nie mozna ustawic dla niego widoku domyslnego typu Moje widoki");

            defaultViewId = "myviews";

        } else if (defaultViewType.equalsIgnoreCase("Widok")) {
            
            if(Tools.isNullOrEmpty(defaultViewSubtype))
                throw new CUFException("Nie podano podtypu widoku domyslnego dla uzytkownika "+userId+", ktory jest niezbedny w przypadku typu Widok");
            
            // Looks only at the user's own views, matching the name case-insensitively and taking
            // the first match. For example, a view "Moje faktury" with id 12 gives "myview_12".
            ArrayList<UserSearchViewTable> views = dbm.GetAllUserSearchViewsForUser(userId);            
            if(views == null || views.size() == 0)
                throw new CUFException("Uzytkownik "+userId+" nie posiada widokow, nie mozna ustawic dla niego widoku domyslnego w postaci widoku o nazwie "+defaultViewSubtype);

            UserSearchViewTable foundView = null;
            for(UserSearchViewTable view : views) {
                
                if(view == null) continue;
                String thisViewName = view.getViewName();
                if(thisViewName != null && thisViewName.equalsIgnoreCase(defaultViewSubtype)) {
                    
                    foundView = view;
                    break;
                }
            }
            
            if(foundView == null)
                throw new CUFException("Uzytkownik "+userId+" nie posiada widoku o nazwie "+defaultViewSubtype+", nie mozna ustawic dla niego widoku domyslnego w postaci tego widoku");
            
            Long lViewId = foundView.getId();
            if(lViewId == null)
                throw new CUFException("Widok o nazwie "+defaultViewSubtype+" nie posiada identyfikatora, nie mozna go ustawic jako widok domyslny dla uzytkownika "+userId);
                        
            defaultViewId = "myview_"+lViewId.toString();

        } else if (defaultViewType.equalsIgnoreCase("Panel użytkownika")) {
            
            // This works for panels created during the first pass of the same run, because the
            // default views are applied only after all rows are processed.
            OperationPanelTable OPT = OperationPanelMethods.getFirstOperationPanelForUser(userId);
            if (OPT == null)
                throw new CUFException("Uzytkownik "+userId+" nie posiada panelu, nie mozna go ustawic jako widok domyslny");
            
            defaultViewId = "operationPanel";
            
        } else {

            // An unrecognised label, for instance a misspelt one, throws, so that user gets no
            // view settings saved.
            throw new CUFException("Nieznany typ widoku domyslnego dla uzytkownika "+userId);
        }

        return defaultViewId;
    }

    /**
     * Mapowanie typu parametru na ciag identyfikatorka
     *
     * @param panelParamType    - typ parametru
     * @param userId            - identyfikator (login) uzytkownika
     * @return                  - identyfikator parametru
     */
    static private String getPanelParamId(String panelParamType, String userId) throws CUFException,Exception {

        // Turns the Polish parameter type label into the id that the caller uses both to choose
        // how the parameter name is resolved and as the stored parameter type. Unlike
        // getDefaultViewId it does not touch the database. It assumes a non-null label, which the
        // caller makes sure of by checking for emptiness first.
        log.trace("************************ getPanelParamId(panelParamType="+panelParamType+", userId="+userId+") *************************");
        String panelParamId = "";

        if (panelParamType.equalsIgnoreCase("Moje widoki")) {
            panelParamId = "myviews";

        } else if (panelParamType.equalsIgnoreCase("Zestawy dokumnetów") || panelParamType.equalsIgnoreCase("Zestawy dokumentów")) {
            // The "Zestawy" and "Zestaw" entries each accept two spellings, "dokumnetów" and
            // "dokumentów", and both give the same id.
            panelParamId = "links";

        } else if (panelParamType.equalsIgnoreCase("Utwórz proces")) {
            panelParamId = "createprocess";

        } else if (panelParamType.equalsIgnoreCase("Archiwum dokumentów")) {
            panelParamId = "archive";

        } else if (panelParamType.equalsIgnoreCase("Widok")) {
            panelParamId = "myview";

        } else if (panelParamType.equalsIgnoreCase("Skrzynka zadań")) {
            panelParamId = "task";

        } else if (panelParamType.equalsIgnoreCase("Klasy dokumentów")) {
            panelParamId = "docclasses";

        } else if (panelParamType.equalsIgnoreCase("Klasa dokumentów")) {
            panelParamId = "docclass";

        } else if (panelParamType.equalsIgnoreCase("Zestaw dokumnetów") || panelParamType.equalsIgnoreCase("Zestaw dokumentów")) {
            panelParamId = "link";

        } else if (panelParamType.equalsIgnoreCase("Proces")) {
            panelParamId = "process";

        } else {

            // Unknown labels throw here. The caller's per-row handler logs this and skips the row,
            // so no parameter is added.
            throw new CUFException("Nieznany typ parametru panelu uzytkownika "+userId);
        }

        return panelParamId;
    }
}
