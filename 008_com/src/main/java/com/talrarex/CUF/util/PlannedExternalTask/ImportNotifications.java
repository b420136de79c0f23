/*
 * Imports notification definitions for workflow processes from the "Powiadomienia" sheet of an XLS
 * file, run as a scheduled task. Row 0 is read as a header that maps column titles to column
 * indexes, and every later row is read through those titles. A row with a process name is
 * validated and saved as a new notification definition. That row, and any following rows without a
 * process name, can then add a recipient and a task (activity) to it, using the notification id,
 * process definition id and continue flag kept in locals across rows. Errors are caught per row,
 * so a bad row is logged and the import moves on to the next one.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.DBManagement;
import com.talrarex.database.notifications.NotificationDefTable;
import com.talrarex.database.notifications.NotificationProcActTable;
import com.talrarex.database.notifications.NotificationRecipientTable;
import com.talrarex.util.Tools;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

/*
 * Zaplanowany import powiadomien dla procesow
 */
public class ImportNotifications extends AbstractAdvancedTask{
    /**
     * Shared class-wide logger: validation failures go here as warnings, and unexpected exceptions
     * go here with their stack traces.
     */
    public static Logger log = Logger.getLogger(ImportNotifications.class);
    
    /**
     * Registers the method with the scheduled-task framework. The task cannot be cancelled, so a
     * started import always runs over the whole sheet. With the I18N translator, the name and
     * description strings are passed through translation rather than shown as written, as are the
     * description keys of the single pathXls parameter.
     */
    @AdvancedTask(name = "ImportNotificationsFromXLS", description = "ImportNotificationsFromXLS_desc",
                  cancelable = false, translator = AdvancedTask.Translator.I18N)
    public void ImportNotificationsFromXLS(@TaskParam(name = "pathXls", description = "pathXls_desc") String sXLSPath) {
        log.info("************ ImportNotificationsFromXLS(sXLSPath="+sXLSPath+") ************");
        // Wall-clock start in milliseconds. The duration is logged at the end whether the import
        // succeeded or failed.
        long startTime = (new Date()).getTime();
        File xls = null;
        WorkbookSettings wbs = null;
        Workbook workbook = null;
        // Maps header text to its column index, so the columns can appear in any order within the
        // first fourteen. If two header cells hold the same text, the later column wins because
        // put overwrites.
        HashMap<String, Integer> header = new HashMap<>();
        DBManagement dbm = new DBManagement();
        // Looked up once per run and reused to check that user and group recipients exist.
        UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
        // Finder for organisational positions. Its getAll is called again for every row with a
        // position recipient, not cached.
        PositionFinder ps = FinderFactory.getPositionFinder();
        // True only while the most recent row with a process name produced a saved notification.
        // Continuation rows attach recipients and tasks only when it is true.
        boolean bContinue = false;
        // procDefId, the two help names and notificationId carry state from the last notification
        // row to its continuation rows. The help names keep error messages meaningful on rows
        // whose own name cells are blank.
        String procDefId = "";
        String helpNotificationName = "";
        String helpProcessName = "";
        long notificationId = -1;
        try{
            //Sprawdzam poprawnosc pliku xls na wejsciu
            sXLSPath = CUFTools.convertBackslashesToSlashes(sXLSPath);
            // The check is on the path's ending and is case-sensitive, so "a.xls" and "a.XLS" pass
            // but "a.Xls" and "a.xlsx" throw. That CUFException lands in the outer catch, which
            // only logs a warning.
            if((!sXLSPath.endsWith("xls")) && (!sXLSPath.endsWith("XLS")))
                throw new CUFException("Sciezka do pliku postaci "+sXLSPath+" nie odnosi sie do pliku xls");
            // The path is normalised to forward slashes first, so Windows-style paths from the
            // task parameter still resolve here.
            xls = new File(sXLSPath);
            if((xls == null) || (!xls.exists()))
                throw new CUFException("Plik xls nie istnieje w lokalizacji "+sXLSPath);
            
            //wczytanie pliku i sprawdzenie czy jest w nim arkusz Powiadomienia
            wbs = new WorkbookSettings();
            // Sets the charset jxl uses to decode cell text, so Polish characters in headers and
            // values come out as expected. The header lookups below compare against literal Polish
            // titles such as "Ścieżka szablonu", so they depend on this decoding.
            wbs.setEncoding("ISO-8859-2");
            // A file that is not a readable Excel workbook makes jxl throw here. The generic outer
            // catch handles it, and workbook stays null, so nothing is closed.
            workbook = Workbook.getWorkbook(xls, wbs);
            // The sheet is looked up by its exact name. A workbook without it stops the whole
            // import before any row is read.
            Sheet sheet = workbook.getSheet("Powiadomienia");
            if(sheet == null)
                throw new CUFException("Brak arkusza Powiadomienia w pliku xls w lokalizacji "+sXLSPath);
            
            //sprawdzam NAGLOWEK arkusza
            for(int i = 0; i < 14; i++){
                // jxl's getCell takes column first, then row. Only the first fourteen header cells
                // are recorded, so a column titled further right is never found by the row loop.
                String cell = sheet.getCell(i, 0).getContents(); //i=kolumna, 0=wiersz
                header.put(cell, i);
            }
            log.info("Poprawne rozpoznanie arkusza z powiadomieniami");
            //sprawdzam KOLEJNE WIERSZE arkusza
            for(int i = 1; i < sheet.getRows(); i++){
                try{
                    // A blank process name marks a continuation row: it adds one more recipient
                    // and/or activity to the notification created by the last row that had a
                    // process name, reusing notificationId, procDefId and the help names carried
                    // over from that row. A header missing from the first fourteen columns makes
                    // header.get return null, and unboxing it throws a NullPointerException that
                    // the generic catch below logs, so every row is skipped.
                    String processName = sheet.getCell(header.get("Nazwa procesu"), i).getContents();
                    // Each cell is fetched by header title. getContents returns the displayed
                    // text, so an empty cell yields an empty string rather than null.
                    String notificationName = sheet.getCell(header.get("Nazwa powiadomienia"), i).getContents();
                    String notificationSubject = sheet.getCell(header.get("Temat"), i).getContents();
                    String notificationTemplatePath = sheet.getCell(header.get("Ścieżka szablonu"), i).getContents();
                    String notificationCondType = sheet.getCell(header.get("Typ warunku wysłania"), i).getContents();
                    String notificationCondVal = sheet.getCell(header.get("Wartość warunku wysłania"), i).getContents();
                    String notificationCondVar = sheet.getCell(header.get("Zmienna"), i).getContents();
                    String recipientPerformer = sheet.getCell(header.get("Tylko własne zadania"), i).getContents();
                    String dontSendOnWeekendsImportValue = sheet.getCell(header.get("Nie wysyłaj w weekendy"), i).getContents();
                    String dontSendOnHolidaysAndDaysOffImportValue = sheet.getCell(header.get("Nie wysyłaj w święta i dni wolne"), i).getContents();
                    String recipientType = sheet.getCell(header.get("Typ odbiorcy"), i).getContents();
                    String recipientValue = sheet.getCell(header.get("Odbiorca"), i).getContents();
                    String recipientExcluded = sheet.getCell(header.get("Wykluczony"), i).getContents();
                    String activityName = sheet.getCell(header.get("Nazwa zadania"), i).getContents();
                    // Reset on every row, so the task lookup below always resolves the activity
                    // name against the current procDefId.
                    String activityDefId = "";
                    //SPRAWDZAM POWILADOMIENIE
                    if(!Tools.isNullOrEmpty(processName)){
                        // Cleared before validating, so a notification row that fails cannot leave
                        // its continuation rows pointing at the previous notification. bContinue
                        // is also set false on each failure path.
                        notificationId = -1;
                        //sprawdzam nazwe powiadomienia
                        if(Tools.isNullOrEmpty(notificationName)){
                            bContinue = false;
                            throw new CUFException("Brak nazwy powiadomienia");
                        }
                        // Saved before the remaining checks, so later error messages on
                        // continuation rows name this notification even if it was rejected.
                        helpNotificationName = notificationName;
                        //sprawdzam temat powiadomienia
                        if(Tools.isNullOrEmpty(notificationSubject)){
                            bContinue = false;
                            throw new CUFException("Brak tematu powiadomienia o nazwie "+notificationName);
                        }
                        //sprawdzam sciezke szablonu powiadomienia
                        if(Tools.isNullOrEmpty(notificationTemplatePath)){
                            bContinue = false;
                            throw new CUFException("Brak sciezki do szablonu powiadomienia o nazwie "+notificationName);
                        }
                        //sprawdzam typ warunku wyslania
                        if(Tools.isNullOrEmpty(notificationCondType)){ //brak warunku wyslania
                            bContinue = false;
                            throw new CUFException("Brak typu warunku wysłania dla powiadomienia o nazwie "+notificationName);
                        }
                        else{
                            // Accepts either a Polish label or the stored English code,
                            // case-insensitively, and always produces a lowercase code. For
                            // example "Zakończenie" becomes "end", "DEADLINE" becomes "deadline",
                            // and "koniec" throws.
                            if(notificationCondType.equalsIgnoreCase("Utworzenie"))
                                notificationCondType = "create";
                            else if(notificationCondType.equalsIgnoreCase("Zakończenie"))
                                notificationCondType = "end";
                            else if(notificationCondType.equalsIgnoreCase("Przekroczenie terminu"))
                                notificationCondType = "deadline";
                            else if (notificationCondType.equalsIgnoreCase("create") || 
                                     notificationCondType.equalsIgnoreCase("end") ||
                                     notificationCondType.equalsIgnoreCase("deadline"))
                                notificationCondType = notificationCondType.toLowerCase();
                            else{ //to mimo wszystko bedzie oznaczalo blad
                                bContinue = false;
                                throw new CUFException("Nieznany typ warunku wyslania dla powiadomienia o nazwie "+notificationName);
                            }
                        }
                        //sprawdzam nazwe procesu
                        procDefId = CUFTools.getProcDefIdForProcessName(processName);
                        if(Tools.isNullOrEmpty(procDefId)){
                            bContinue = false;
                            throw new CUFException("W systemie nie istnieje proces o nazwie "+processName);
                        }
                        helpProcessName = processName;
                        //sprawdzam czy nie istnieje juz takie powiadomienie dla procesu
                        if(CUFTools.doesNotificationDefExist(procDefId, notificationName)){
                            bContinue = false;
                            throw new CUFException("Powiadomienie o nazwie "+notificationName+" istnieje juz dla procesu "+processName);
                        }

                        // Only the variable name is turned into null when blank. The condition
                        // value is stored as read, so it may be an empty string.
                        if(notificationCondVar.equalsIgnoreCase("")){
                            notificationCondVar = null;
                        }
                        //jesli wszystko przebieglo - podejmuje dzialanie

                        //zapisuje powiadomienie w bazie danych
                        NotificationDefTable notificationDefTable = new NotificationDefTable();
                        notificationDefTable.setName(notificationName);
                        notificationDefTable.setSubject(notificationSubject);
                        notificationDefTable.setTemplatePath(notificationTemplatePath);
                        notificationDefTable.setConditionType(notificationCondType);
                        notificationDefTable.setConditionVarName(notificationCondVar);
                        notificationDefTable.setConditionVal(notificationCondVal);
                        // The three checkbox columns are turned into booleans by
                        // getCheckBoxValueFromImport, so only "tak" or "true" mean yes.
                        notificationDefTable.setRecipientPerformer(getCheckBoxValueFromImport(recipientPerformer));
                        notificationDefTable.setDontSendOnWeekends(getCheckBoxValueFromImport(dontSendOnWeekendsImportValue));
                        notificationDefTable.setDontSendOnHolidaysAndDaysOff(getCheckBoxValueFromImport(dontSendOnHolidaysAndDaysOffImportValue));
                        // Returns the new definition id, or -1 on failure. That id is the key used
                        // to link every recipient and task added by this row and its continuation
                        // rows.
                        notificationId = dbm.addNotificationDef(notificationDefTable);
                        if(notificationId == -1){
                            bContinue = false;
                            throw new CUFException("Blad podczas dodawania do systemu powiadomienia o nazwie "+notificationName+" dla procesu o nazwie "+processName);
                        }
                        else{
                            // From here the same row goes on to its own recipient and task cells,
                            // so one row can hold a full single-recipient notification.
                            bContinue = true;
                            log.info("Poprawnie dodano do systemu powiadomienie o nazwie "+notificationName+" dla procesu o nazwie "+processName);
                        }
                    }
                    //ODBIORCA
                    if(bContinue){
                        try{
                            // A blank recipient type skips only the recipient part. The task cell
                            // of the same row is still processed.
                            if(!Tools.isNullOrEmpty(recipientType)){
                                // Maps Polish labels or the stored English codes to lowercase
                                // codes the same way as the condition type. For example
                                // "Przełożony" becomes "participanthigherposition"; any other text
                                // throws, so this row's recipient and task are skipped.
                                if(recipientType.equalsIgnoreCase("Użytkownik"))
                                    recipientType = "user";
                                else if(recipientType.equalsIgnoreCase("Grupa"))
                                    recipientType = "group";
                                else if(recipientType.equalsIgnoreCase("Stanowisko"))
                                    recipientType = "position";
                                else if(recipientType.equalsIgnoreCase("Przełożony"))
                                    recipientType = "participanthigherposition";
                                else if(recipientType.equalsIgnoreCase("Wykonawca"))
                                    recipientType = "participant";
                                else if (recipientType.equalsIgnoreCase("user") ||
                                         recipientType.equalsIgnoreCase("group") ||
                                         recipientType.equalsIgnoreCase("position") ||
                                         recipientType.equalsIgnoreCase("participanthigherposition") ||
                                         recipientType.equalsIgnoreCase("participant"))
                                    recipientType = recipientType.toLowerCase();
                                else
                                    throw new CUFException("Nieznany typ odbiorcy powiadomienia o nazwie "+helpNotificationName);
                                
                                //dla typu participant wartosc odbiorcy nie jest ustawiana
                                if(recipientType.equalsIgnoreCase("participant"))
                                    recipientValue = "";
                                else if(Tools.isNullOrEmpty(recipientValue))
                                    throw new CUFException("Brak odbiorcy powiadomienia o nazwie "+helpNotificationName);
                                
                                //sprawdzam czy podany USER istnieje
                                if(recipientType.equalsIgnoreCase("user")){
                                    // Users and groups are checked against the workflow engine's
                                    // user/group administration before anything is saved, so a
                                    // typo is rejected instead of stored.
                                    if(!uga.doesUserExist(recipientValue))
                                        throw new CUFException("Odbiorca "+recipientValue+" typu Użytkownik powiadomienia o nazwie "+helpNotificationName+" nie istnieje w systemie");
                                }
                                //sprawdzam czy podana grupa istnieje
                                else if(recipientType.equalsIgnoreCase("group")){
                                    // The group check works like the user check above:
                                    // recipientValue must match a group known to the same
                                    // administration interface.
                                    if(!uga.doesGroupExist(recipientValue))
                                        throw new CUFException("Odbiorca "+recipientValue+" typu Grupa powiadomienia o nazwie "+helpNotificationName+" nie istnieje w systemie");
                                }
                                //sprawdzam czy podane stanowisko istnieje
                                else if(recipientType.equalsIgnoreCase("position")){
                                    // A position matches when either its name or its symbol equals
                                    // the value exactly, with case counting. Null entries and null
                                    // fields are skipped so the comparison cannot throw.
                                    List<Position> allPositions = ps.getAll();
                                    boolean bFound = false;
                                    for(Position position : allPositions){
                                        if(position == null) 
                                            continue;
                                        String thisPositionName = position.getName();
                                        String thisPositionSymbol = position.getSymbol();
                                        if((thisPositionName != null && thisPositionName.equals(recipientValue)) || 
                                                (thisPositionSymbol != null && thisPositionSymbol.equals(recipientValue))){
                                            bFound = true;
                                            break;
                                        }
                                    }
                                    // Reaching the end of the list without a match throws, so this
                                    // row's recipient and task are not saved.
                                    if(!bFound){
                                        throw new CUFException("Odbiorca "+recipientValue+" typu Stanowisko powiadomienia o nazwie "+helpNotificationName+" nie istnieje w systemie");
                                    }
                                }

                                //sprawdzam czy istnieje juz takie dodanie dla podanego powiadomienia
                                if(CUFTools.doesNotificationRecipientExist(String.valueOf(notificationId), recipientType, recipientValue))
                                    throw new CUFException("Odbiorca powiadomienia o nazwie "+helpNotificationName+" istnieje juz dla tego powiadomienia");
                                //sprawdzam czy odbiorca jest wykluczony
                                if(recipientExcluded == null || (!recipientExcluded.equalsIgnoreCase("tak") && !recipientExcluded.equalsIgnoreCase("true")))
                                    recipientExcluded = "false";
                                else
                                    recipientExcluded = "true";
                                //ODBIORCA NA PEWNO SIE NIE POWTARZA I POPRAWNIE ZOSTAL ZDEFINIOWANY
                                //zapisuje odbiorce powiadomienia w bazie danych
                                NotificationRecipientTable notificationRecipientTable = new NotificationRecipientTable(String.valueOf(notificationId), recipientType, 
                                        recipientValue, recipientExcluded);
                                // Reached only after the duplicate check for this notification,
                                // type and value passes. The excluded flag is stored as the text
                                // "true" or "false": "tak" or "true" in any case gives "true", and
                                // anything else, including an empty cell, gives "false".
                                long id = dbm.addNotificationRecipient(notificationRecipientTable);
                                // Like addNotificationDef, this call signals failure by returning
                                // -1. The failure is raised as a CUFException and logged by the
                                // catch below.
                                if(id == -1){
                                    throw new CUFException("Blad podczas dodawania do systemu odbiorcy "+recipientValue+" dla powiadomienia o nazwie "+helpNotificationName);
                                }
                                else
                                    log.info("Poprawnie dodano do systemu odbiorce "+recipientValue+" dla powiadomienia o nazwie "+helpNotificationName);

                            }
                            //ZADANIE POWILADOMIENIA
                            if(!Tools.isNullOrEmpty(activityName)){
                                //sprawdzam czy istnieje zadanie o podanej nazwie w procesie
                                if((activityDefId != null) && activityDefId.equalsIgnoreCase("brak"))
                                    activityDefId = "";
                                else
                                    activityDefId = CUFTools.getActDefIdForActivityName(procDefId, activityName);
                                // An empty id means the task name is not found in the process of
                                // the current notification. The check runs after the recipient is
                                // saved, so a bad task name on a row still leaves that row's
                                // recipient stored.
                                if(Tools.isNullOrEmpty(activityDefId)){
                                    throw new CUFException("Zadanie o nazwie "+activityName+" nie istnieje w procesie o nazwie "+helpProcessName);
                                }
                                //sprawdzam czy istnieje juz to zadanie dla podanego powiadomienia
                                if(CUFTools.doesNotificationActivityExist(String.valueOf(notificationId), activityDefId))
                                    throw new CUFException("Zadanie o nazwie "+activityName+" istnieje juz dla powiadomienia "+helpNotificationName);
                                //ZADANIE Z POWILADOMIENIA NA PEWNO SIE NIE POWTARZA I POPRAWNIE ZOSTALO ZDEFINIOWANE
                                //zapisuje zadanie powiadomienia w bazie danych
                                NotificationProcActTable notificationProcActTable = new NotificationProcActTable();
                                notificationProcActTable.setActivityDefId(activityDefId);
                                notificationProcActTable.setProcessDefId(procDefId);
                                notificationProcActTable.setNotificationDefId(String.valueOf(notificationId));
                                // Links the task, its process and the notification id in one
                                // record. Duplicates were rejected just above by looking up the
                                // same notification id and task id.
                                long id = dbm.addNotificationProcAct(notificationProcActTable);
                                if(id == -1){
                                    throw new CUFException("Blad podczas dodawania do systemu zadania "+activityName+" dla powiadomienia "+helpNotificationName);
                                }
                                else
                                    log.info("Poprawnie dodano do systemu zadanie "+activityName+" dla powiadomienia "+helpNotificationName);
                            }
                        }catch(CUFException e){
                            // Recipient or task failures are logged but leave bContinue unchanged,
                            // so later continuation rows still attach to the same notification,
                            // and the notification saved on this row is kept.
                            log.warn(e.getMessage());
                        }catch(Exception e){
                            // Unexpected errors also go to the inherited taskLog, so they show up
                            // in the task's own run log. Expected validation failures are only
                            // warned in the class logger.
                            taskLog.error(e.getMessage());
                            log.error(e.getMessage(),e);
                        }
                    }
                }catch(CUFException e){
                    // Catches the notification-level failures thrown above. bContinue was set
                    // false before each of them, so this row and its continuation rows add
                    // nothing.
                    log.warn(e.getMessage());
                }catch(Exception e){
                    // This also catches the NullPointerException from a missing header. In that
                    // case the same error is logged once for every data row.
                    taskLog.error(e.getMessage());
                    log.error(e.getMessage(),e);
                }
            }
            // Logged only when the row loop completes. Failures in file checks or workbook loading
            // skip straight to the outer catch.
            log.info("Zakonczono import powiadomien");
        }catch (CUFException e){
            // File-level problems, such as a wrong extension, a missing file or a missing sheet,
            // end the task here with only a warning. No notifications are imported.
            log.warn(e.getMessage());
        }catch(Exception e){
            taskLog.error(e.getMessage());
            log.error(e.getMessage(),e);
        }
        // Closed after the try rather than inside it, so the workbook is released whether the rows
        // succeeded or an exception ended the import.
        if(workbook != null){
            workbook.close();
        }
        long stopTime = (new Date()).getTime();
        // Covers the whole run, including the early exits above, from the time taken at the start.
        log.info("Czas wykonywania zadania zaplanowanego ImportNotificationsFromXLS: " + CUFTools.plannedTaskDuration(stopTime - startTime ));
    }

    /**
     * Turns a checkbox-like cell into a boolean. "tak" or "true" in any case gives true; null, an
     * empty cell, "1" or "nie" give false.
     */
    private boolean getCheckBoxValueFromImport(String importValue) {
        return importValue != null && (importValue.equalsIgnoreCase("tak") || importValue.equalsIgnoreCase("true"));
    }

}
