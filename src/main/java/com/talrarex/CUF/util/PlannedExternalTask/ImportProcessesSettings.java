/*
 * Reads per-process panel and acceptance flags from the "Ustawienia procesów" sheet of an .xls
 * workbook and stores them as process data, one process per row. The task method checks the path,
 * opens the workbook with jxl and maps the first seven header cells to column indexes. It then
 * walks the data rows: each process name is resolved to a definition id through CUFTools, each
 * flag cell becomes "true", "false" or stays empty, and each non-empty flag is written with
 * DBManagement.saveProcessData. Row failures are logged and skipped, while file-level failures end
 * the run; an opened workbook is closed in the finally block.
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

/**
 * Klasa odpowiedzialna za import ustawień procesów z arkusza kalkulacyjnego.
 */
@Deprecated(since = "4.2", forRemoval = true)
public class ImportProcessesSettings extends AbstractAdvancedTask
{
	public static Logger log = Logger.getLogger(ImportProcessesSettings.class);
	
	/**
	 * The annotations expose this as a task taking only the workbook path; it returns nothing, so
	 * outcomes are visible only through log and taskLog entries.
	 */
	@AdvancedTask(name = "ImportProcessesSettingsFromXLS",
			description = "ImportProcessesSettingsFromXLS_desc",
			cancelable = false,
			translator = AdvancedTask.Translator.I18N
			)
	public void ImportProcessesSettingsFromXLS(
			@TaskParam(name="pathXls",description= "pathXls_desc") String sXLSPath
			)
	{
		log.info("************ ImportProcessesSettingsFromXLS(sXLSPath="+sXLSPath+") ************");
		
        // Start of the duration logged at the end, which is written even after a failure because
        // the catch blocks do not return.
        long startTime = new Date().getTime();
        
		File xls = null;
		WorkbookSettings wbs = null;				 
		Workbook workbook = null;
		Sheet sheet;		
		// Header text to column index, filled from row 0 and used for every data-row lookup, so
		// the seven headings may appear in any order among the first seven columns.
		HashMap<String, Integer> header = new HashMap<String, Integer>(); 
		
		String processName;//Nazwa procesu
		String procDefId;//id wersji procesu
		String acceptTaskWithPassword;//Akceptacja zadań w procesie z hasłem
		String showDocumentsPanel;//Zakładka Dokumenty procesu
		String showInfoPanel;//Zakładka Informacje
		String showDescriptionPanel;//Zakładka Opis
		String showHistoryPanel;//Zakładka Historia
		String showMapPanel;//Zakładka Mapa procesu
		
		// A single instance serves every saveProcessData call of the run.
		DBManagement dbm = new DBManagement();
		
		try
		{
			// Backslashes are normalised before the checks so a Windows-style path is tested the
			// same way. Only the exact endings "xls" and "XLS" pass: "a.xls" is accepted, while
			// "a.Xls" is rejected with a CUFException.
			sXLSPath = CUFTools.convertBackslashesToSlashes(sXLSPath);
			if(!(sXLSPath.endsWith("xls")) &&!(sXLSPath.endsWith("XLS")) )
				throw new CUFException("Sciezka do pliku postaci "+sXLSPath+" nie odnosi sie do pliku xls");   
			
			xls = new File(sXLSPath);
			if(xls == null || xls.exists() == false)
				throw new CUFException("Plik xls nie istnieje w lokalizacji "+sXLSPath);
			 
			wbs = new WorkbookSettings();
			// Character encoding jxl uses to decode the workbook text that the Polish header names
			// below are matched against.
			wbs.setEncoding("ISO-8859-2");
			workbook = Workbook.getWorkbook(xls, wbs);
			// The sheet is found by exact name; a missing sheet ends the whole task through the
			// outer CUFException handler, which also writes to taskLog.
			sheet = workbook.getSheet("Ustawienia procesów");
			if(sheet==null)
				throw new CUFException("Brak arkusza Ustawienia procesów w pliku xls w lokalizacji "+sXLSPath);
			
			String cell;			
			// Only columns 0 to 6 are read as headings, so a heading placed further right or
			// spelled differently leaves header.get returning null, and every data row then fails
			// in the generic per-row catch.
			for(int i = 0; i < 7; i++)
			{
				cell = sheet.getCell(i, 0).getContents();
				header.put(cell, Integer.valueOf(i));
			}
			log.info("Poprawne rozpoznanie arkusza z ustawieniami procesow");
			
			// Each row runs in its own try block, so one bad row does not stop the rows after it.
			for(int i=1; i<sheet.getRows(); i++)//i = 0 to nagłówek
			{
				try{
					processName = sheet.getCell(header.get("Nazwa procesu").intValue(), i).getContents();	
					procDefId = "";
					acceptTaskWithPassword = sheet.getCell(header.get("Akceptacja zadań w procesie z hasłem").intValue(), i).getContents();
					showDocumentsPanel = sheet.getCell(header.get("Zakładka Dokumenty procesu").intValue(), i).getContents();
					showInfoPanel = sheet.getCell(header.get("Zakładka Informacje").intValue(), i).getContents();
					showDescriptionPanel = sheet.getCell(header.get("Zakładka Opis").intValue(), i).getContents();
					showHistoryPanel = sheet.getCell(header.get("Zakładka Historia").intValue(), i).getContents();
					showMapPanel = sheet.getCell(header.get("Zakładka Mapa procesu").intValue(), i).getContents();

					// A row without a process name is reported and skipped, and none of its flags
					// are saved.
					if(Tools.isNullOrEmpty(processName))
						throw new CUFException("Brak nazwy procesu w wierszu numer " + i + " w pliku "+ sXLSPath);

					// When the lookup gives a null or empty id, the row is skipped with a warning.
					procDefId = CUFTools.getProcDefIdForProcessName(processName);
					if(Tools.isNullOrEmpty(procDefId))
						throw new CUFException("W systemie nie istnieje proces o nazwie " + processName);				
	
					// Every flag cell is normalised the same way: "tak" in any case becomes
					// "true", any other non-empty text becomes "false", and an empty cell stays
					// empty. For example, "TAK" gives "true", "nie" or "x" gives "false", and a
					// blank cell gives nothing.
					if(Tools.isNullOrEmpty(acceptTaskWithPassword) == false && acceptTaskWithPassword.equalsIgnoreCase("tak") == true)
					acceptTaskWithPassword = "true";
					else if(Tools.isNullOrEmpty(acceptTaskWithPassword) == false) acceptTaskWithPassword = "false";	
					
					if(Tools.isNullOrEmpty(showDocumentsPanel) == false && showDocumentsPanel.equalsIgnoreCase("tak") == true)
						showDocumentsPanel = "true";
					else if(Tools.isNullOrEmpty(showDocumentsPanel) == false) showDocumentsPanel = "false";
					
					if(Tools.isNullOrEmpty(showInfoPanel) == false && showInfoPanel.equalsIgnoreCase("tak") == true)
						showInfoPanel = "true";
					else if(Tools.isNullOrEmpty(showInfoPanel) == false) showInfoPanel = "false";
	
					if(Tools.isNullOrEmpty(showDescriptionPanel) == false && showDescriptionPanel.equalsIgnoreCase("tak") == true)
						showDescriptionPanel = "true";
					else if(Tools.isNullOrEmpty(showDescriptionPanel) == false) showDescriptionPanel = "false";
					
					if(Tools.isNullOrEmpty(showHistoryPanel) == false && showHistoryPanel.equalsIgnoreCase("tak") == true)
						showHistoryPanel = "true";
					else if(Tools.isNullOrEmpty(showHistoryPanel) == false) showHistoryPanel = "false";
					
					if(Tools.isNullOrEmpty(showMapPanel) == false && showMapPanel.equalsIgnoreCase("tak") == true)
						showMapPanel = "true";
					else if(Tools.isNullOrEmpty(showMapPanel) == false) showMapPanel = "false";
				
					// Only non-empty flags are written, so a blank cell makes no call for that
					// key; every call passes an empty string as the second argument.
					if(Tools.isNullOrEmpty(acceptTaskWithPassword) == false)
						dbm.saveProcessData(procDefId, "", "acceptTaskWithPassword", acceptTaskWithPassword);
					
					if(Tools.isNullOrEmpty(showDocumentsPanel) == false)
						dbm.saveProcessData(procDefId, "", "showDocumentsPanel", showDocumentsPanel);
					
					if(Tools.isNullOrEmpty(showInfoPanel) == false)
						dbm.saveProcessData(procDefId, "", "showInfoPanel", showInfoPanel);
					
					if(Tools.isNullOrEmpty(showDescriptionPanel) == false)
						dbm.saveProcessData(procDefId, "", "showDescriptionPanel", showDescriptionPanel);
					
					if(Tools.isNullOrEmpty(showHistoryPanel) == false)
						dbm.saveProcessData(procDefId, "", "showHistoryPanel", showHistoryPanel);
					
					if(Tools.isNullOrEmpty(showMapPanel) == false)
						dbm.saveProcessData(procDefId, "", "showMapPanel", showMapPanel);
					
					// Reached only when all the writes above returned without throwing.
					log.info("Konfiguracja ustawien procesu o nazwie "+processName+" zakonczona");
				}
				catch(CUFException cudex)
				{
					// Row data problems such as a missing name or an unknown process go only to
					// the class log as warnings, while unexpected exceptions below also reach
					// taskLog.
					log.warn(cudex.getMessage());
				}
				catch(Exception ex)
				{
					taskLog.error(ex.getMessage());
					log.error(ex.getMessage(), ex);
				}
			}
			log.info("Zakonczono import ustawien procesow");
		}
		catch(CUFException cudex)
		{
			// CUFExceptions reaching here are file-level ones (bad extension, missing file or
			// sheet), and unlike row-level ones they are also written to taskLog.
			taskLog.error(cudex.getMessage());
			log.warn(cudex.getMessage());
		}
		catch(Exception ex)
		{
			taskLog.error(ex.getMessage());
			log.error(ex.getMessage(), ex);
		}	
		finally
		{
			// workbook stays null when opening failed, so the close is guarded.
			if(workbook != null)
			{
				workbook.close();
			}
		}
        // CUFTools formats the elapsed milliseconds for the closing log line.
        long stopTime = new Date().getTime();
        log.info("Czas wykonywania zadania zaplanowanego ImportProcessesSettingsFromXLS: "+ CUFTools.plannedTaskDuration(stopTime-startTime));
	}
}
