/*
 * Imports per-process display and approval settings from the sheet named "Ustawienia procesów" in
 * an .xls workbook and stores them through DBManagement. The single task method checks the path,
 * opens the workbook with ISO-8859-2 text decoding and maps the header row to column indices. For
 * each data row it resolves the process name to a definition id through CUFTools, turns each flag
 * cell into "true" or "false", and saves the non-empty ones under fixed keys. A bad row is logged
 * and skipped, a file-level error ends the run, and the workbook is closed in every case before
 * the run time is logged.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.DBManagement;
import com.talrarex.util.Tools;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;

import org.apache.log4j.Logger;

public class ImportProcessesSettings extends AbstractAdvancedTask {
    public static Logger log = Logger.getLogger(ImportProcessesSettings.class);

    /**
     * Runs as a scheduled task. No exception escapes: file-level problems go to taskLog and log4j,
     * and row problems are handled inside the row loop.
     */
    @AdvancedTask(name = "ImportProcessesSettingsFromXLS", description = "ImportProcessesSettingsFromXLS_desc", cancelable = false, translator = AdvancedTask.Translator.I18N)
    public void ImportProcessesSettingsFromXLS(@TaskParam(name = "pathXls", description = "pathXls_desc") String sXLSPath) {
        log.info("************ ImportProcessesSettingsFromXLS(sXLSPath=" + sXLSPath + ") ************");
        // The start time is taken before any validation, so the logged duration also covers runs
        // that fail early.
        long startTime = (new Date()).getTime();
        File xls = null;
        WorkbookSettings wbs = null;
        Workbook workbook = null;
        HashMap<String,Integer> header = new HashMap<String, Integer>();
        // One DBManagement instance is shared by every row of the sheet.
        DBManagement dbm = new DBManagement();
        try
        {
            // Backslashes are turned into slashes before the extension check and before the File
            // is built.
            sXLSPath=CUFTools.convertBackslashesToSlashes(sXLSPath);
            // Only the last three characters are compared, in all-lowercase or all-uppercase form.
            // For example, "a.xls" and "a.XLS" pass, but "a.Xls" is rejected.
            if(!sXLSPath.endsWith("xls") && !sXLSPath.endsWith("XLS"))
            {
                throw new CUFException("Sciezka do pliku postaci "+sXLSPath+" nie odnosi sie do pliku xls");
            }
            xls = new File(sXLSPath);
            if (xls ==null || !xls.exists()) {
                throw new CUFException("Plik xls nie istnieje w lokalizacji "+sXLSPath);
            }
            wbs = new WorkbookSettings();
            // Cell text is decoded as ISO-8859-2, and the header lookups below compare it with
            // literals that contain Polish characters.
            wbs.setEncoding("ISO-8859-2");
            workbook = Workbook.getWorkbook(xls,wbs);
            // The sheet is found by its exact name. If it is missing, a CUFException is thrown and
            // no row is imported.
            Sheet sheet = workbook.getSheet("Ustawienia procesów");
            if (sheet == null) {
                throw new CUFException("Brak arkusza Ustawienia procesów w pliku xls w lokalizacji "+sXLSPath);
            }
            // Maps the text of the first seven cells of row 0 to their column index. The columns
            // may be in any order but must all be among those seven. If a heading repeats, the
            // rightmost index wins.
            for (int i = 0; i < 7; i++) {
                String cell = sheet.getCell(i,0).getContents();
                header.put(cell,i);
            }
            log.info("Poprawne rozpoznanie arkusza z ustawieniami procesow");
            // Row 0 is the header. Each data row has its own try block, so a failing row does not
            // stop the rows after it.
            for (int i = 1; i < sheet.getRows(); i++) {
                try
                {
                    // If a heading is absent, header.get returns null and unboxing it throws a
                    // NullPointerException. The generic catch below handles it for that row.
                    String processName = sheet.getCell((Integer) header.get("Nazwa procesu"),i).getContents();
                    String procDefId = "";
                    String acceptTaskWithPassword = sheet.getCell((Integer) header.get("Akceptacja zadań w procesie z hasłem"),i).getContents();
                    String showDocumentsPanel = sheet.getCell((Integer) header.get("Zakładka Dokumenty procesu"),i).getContents();
                    String showInfoPanel = sheet.getCell((Integer) header.get("Zakładka Informacje"),i).getContents();
                    String showDescriptionPanel = sheet.getCell((Integer) header.get("Zakładka Opis"),i).getContents();
                    String showHistoryPanel = sheet.getCell((Integer) header.get("Zakładka Historia"),i).getContents();
                    String showMapPanel = sheet.getCell((Integer) header.get("Zakładka Mapa procesu"),i).getContents();


                    if(Tools.isNullOrEmpty(processName))
                    {
                        throw new CUFException("Brak nazwy procesu w wierszu numer "+i+" w pliku "+sXLSPath);
                    }
                    // An empty id means the name matches no process known to the system.
                    procDefId = CUFTools.getProcDefIdForProcessName(processName);
                    if(Tools.isNullOrEmpty(procDefId))
                    {
                        throw new CUFException("W systemie nie istnieje proces o nazwie "+processName);
                    }
                    // Example of the mapping: "TAK" or "tak" becomes "true", and "nie" or any
                    // other non-empty text becomes "false". An empty cell stays empty and is not
                    // saved below. The same rule repeats for the five panel flags.
                    if(!Tools.isNullOrEmpty(acceptTaskWithPassword) && acceptTaskWithPassword.equalsIgnoreCase("tak"))
                        acceptTaskWithPassword = "true";
                    else if (!Tools.isNullOrEmpty(acceptTaskWithPassword))
                        acceptTaskWithPassword = "false";
                    
                    if(!Tools.isNullOrEmpty(showDocumentsPanel) && showDocumentsPanel.equalsIgnoreCase("tak"))
                        showDocumentsPanel = "true";
                    else if (!Tools.isNullOrEmpty(showDocumentsPanel))
                        showDocumentsPanel = "false";
                    
                    if(!Tools.isNullOrEmpty(showInfoPanel) && showInfoPanel.equalsIgnoreCase("tak"))
                        showInfoPanel = "true";
                    else if (!Tools.isNullOrEmpty(showInfoPanel))
                        showInfoPanel = "false";
                    
                    if(!Tools.isNullOrEmpty(showDescriptionPanel) && showDescriptionPanel.equalsIgnoreCase("tak"))
                        showDescriptionPanel = "true";
                    else if (!Tools.isNullOrEmpty(showDescriptionPanel))
                        showDescriptionPanel = "false";
                    
                    if(!Tools.isNullOrEmpty(showHistoryPanel) && showHistoryPanel.equalsIgnoreCase("tak"))
                        showHistoryPanel = "true";
                    else if (!Tools.isNullOrEmpty(showHistoryPanel))
                        showHistoryPanel = "false";
                    
                    if(!Tools.isNullOrEmpty(showMapPanel) && showMapPanel.equalsIgnoreCase("tak"))
                        showMapPanel = "true";
                    else if (!Tools.isNullOrEmpty(showMapPanel))
                        showMapPanel = "false";
                    
                    
                    // Only non-empty values are written, so a blank cell makes no saveProcessData
                    // call for that key. Each call passes the definition id, an empty second
                    // argument, the setting key and the "true"/"false" text.
                    if(!Tools.isNullOrEmpty(acceptTaskWithPassword))
                        dbm.saveProcessData(procDefId, "", "acceptTaskWithPassword", acceptTaskWithPassword);
                    
                    if(!Tools.isNullOrEmpty(showDocumentsPanel))
                        dbm.saveProcessData(procDefId, "", "showDocumentsPanel", showDocumentsPanel);
                    
                    if(!Tools.isNullOrEmpty(showInfoPanel))
                        dbm.saveProcessData(procDefId, "", "showInfoPanel", showInfoPanel);
                    
                    if(!Tools.isNullOrEmpty(showDescriptionPanel))
                        dbm.saveProcessData(procDefId, "", "showDescriptionPanel", showDescriptionPanel);
                    
                    if(!Tools.isNullOrEmpty(showHistoryPanel))
                        dbm.saveProcessData(procDefId, "", "showHistoryPanel", showHistoryPanel);
                    
                    if(!Tools.isNullOrEmpty(showMapPanel))
                        dbm.saveProcessData(procDefId, "", "showMapPanel", showMapPanel);
                    
                    log.info("Konfiguracja ustawien procesu o nazwie "+processName+" zakonczona");
                }
                catch(CUFException e)
                {
                    log.warn(e.getMessage());
                }
                catch(Exception e)
                {
                    this.taskLog.error(e.getMessage());
                    log.error(e.getMessage(), e);
                }
            }
            log.info("Zakonczono import ustawien procesow");
        }
        catch(CUFException e)
        {
            taskLog.error(e.getMessage());
            log.warn(e.getMessage());
        }
        catch(Exception e)
        {
            this.taskLog.error(e.getMessage());
            log.error(e.getMessage(), e);
        }
        finally
        {
            // The workbook is closed on success and on failure. It stays null when validation
            // fails before it is opened.
            if (workbook != null)
                workbook.close();
        }
        // Reached after every outcome because no catch rethrows, so the duration is always logged.
        long stopTime = (new Date()).getTime();
        log.info("Czas wykonywania zadania zaplanowanego ImportProcessesSettingsFromXLS: " + CUFTools.plannedTaskDuration(stopTime - startTime));
    }
}
