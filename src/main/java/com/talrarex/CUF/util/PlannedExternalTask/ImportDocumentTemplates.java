/*
 * Imports document templates from the "Szablony dokumentów" sheet of an xls file, one template per
 * data row, each tied to the process named in that row. The path and file are checked before the
 * workbook is opened. The first row then gives a map from column title to column index, which
 * every later row uses to find its cells. Each row is checked and stored on its own, so a bad row
 * is logged and the loop moves on, while a file-level failure ends the task. The workbook is
 * closed in every case and the elapsed time is logged.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.ArchiveServices;
import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocumentTemplateTable;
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

public class ImportDocumentTemplates extends AbstractAdvancedTask{
	public static Logger log = Logger.getLogger(ImportDocumentTemplates.class);
	/**
	 * Zadanie planowane odpowiedzialne za import szablonów dokumentów z pliku 
	 * xls do systemu
	 * 
	 * @param sXLSPath Sciezka do pliku xls z szablonami do zaimportowania do systemu
	 */
	@AdvancedTask(name = "ImportDocumentTemplatesFromXLS", description = "ImportDocumentTemplatesFromXLS_desc", cancelable = false, translator = AdvancedTask.Translator.I18N)
	public void ImportDocumentTemplatesFromXLS(@TaskParam(name = "pathXls", description = "pathXls_desc") String sXLSPath){
		
		log.info("************ ImportDocumentTemplatesFromXLS(sXLSPath="+sXLSPath+") ************");
		
		// Start time in milliseconds; its difference from the stop time below is what
		// plannedTaskDuration formats.
		long startTime = new Date().getTime();
		
		File xls = null;
		WorkbookSettings wbs = null;
		Workbook workbook = null;
		// Maps each title in row 0 to its column index, so the three columns may come in any
		// order; a repeated title keeps its last index.
		HashMap<String, Integer> header = new HashMap<String, Integer>();
		
		DBManagement dbm = new DBManagement();
				
		try{
			sXLSPath = CUFTools.convertBackslashesToSlashes(sXLSPath);
			
			// Only an all-lower or all-upper ending passes, so a path ending in "Xls" is rejected;
			// failures here reach the outer CUFException handler and end the task with a warning.
			if(!sXLSPath.endsWith("xls") && !sXLSPath.endsWith("XLS")){
				throw new CUFException("Sciezka do pliku postaci "+sXLSPath+" nie odnosi sie do pliku xls");
			}
			
			xls = new File(sXLSPath);
			
			if(xls == null || !xls.exists()){
				throw new CUFException("Plik xls nie istnieje w lokalizacji "+sXLSPath);
			}
			
			wbs = new WorkbookSettings();
			// Cell text is decoded as ISO-8859-2 so that header titles with Polish letters, such
			// as "Ścieżka", match the keys looked up below.
			wbs.setEncoding("ISO-8859-2");
			
			workbook = Workbook.getWorkbook(xls, wbs);
			
			Sheet sheet = workbook.getSheet("Szablony dokumentów");
			
			if(sheet == null){
				throw new CUFException("Brak arkusza Szablony dokumentów w pliku xls "+
									   "w lokalizacji "+sXLSPath);
			}
			
			// Only columns 0 to 2 of the first row are read; a title outside them, or spelled
			// differently, is missing from the map.
			for(int i=0;i<3;i++){
				String cell = sheet.getCell(i, 0).getContents();
				header.put(cell, i);
			}
			
			log.info("Poprawne rozpoznanie arkusza z szablonami dokumentow");
			
			// Data starts at row 1; each row has its own try, so one failing row does not stop the
			// rest.
			for(int i=1; i<sheet.getRows();i++){
				try{
					// If a header title was not found, header.get returns null and unboxing it
					// throws a NullPointerException, which the generic catch below logs as an
					// error for every row.
					String processName = sheet.getCell(header.get("Nazwa procesu"), i).getContents();
					String procDefId = "";
					String docTemplateName = sheet.getCell(header.get("Nazwa szablonu"), i).getContents();
					String docTemplatePath = sheet.getCell(header.get("Ścieżka"), i).getContents();
					// Rows with an empty process name are skipped without any log entry.
					if(!Tools.isNullOrEmpty(processName)){
						/**
						 * Jeśli istnieje nazwa procesu dla jakiego ma byc dodany szablon to wykonaj
						 * poniższy fragment, w przeciwnym wypadku przejdz do nastepnej linii pliku xls
						 */
						if(Tools.isNullOrEmpty(docTemplateName)){
							throw new CUFException("Brak nazwy szablonu dokumentu");
						}
						
						if(Tools.isNullOrEmpty(docTemplatePath)){
							throw new CUFException("Brak sciezki do szablonu dokumentu o nazwie "+
												   docTemplateName);
						}
						
						// An empty id means no process with this name was found, which the next
						// check reports.
						procDefId = CUFTools.getProcDefIdForProcessName(processName);
						
						if(Tools.isNullOrEmpty(procDefId)){
							throw new CUFException("W systemie nie istnieje proces o nazwie "+processName);
						}
						
						/**
						 * Sprawdzenie czy istnieje juz szablon dokumentu o nazwie takiej samej jak szablon
						 * do zaimportowania. Szablony dokumentow w jednym procesie musza byc unikalne
						 */
						if(ArchiveServices.DoesTemplateExistForProcess(procDefId, docTemplateName)){
							throw new CUFException("Szablon dokumentu o nazwie "+docTemplateName+
												   " istnieje juz dla procesu o nazwie "+processName);
						}
						
						// The template record is built only after the name, path, process and
						// uniqueness checks have all passed.
						DocumentTemplateTable documentTemplateTable = new DocumentTemplateTable(docTemplateName,
																				   docTemplatePath,
																				   procDefId);
						
						long id = dbm.addDocumentTemplate(documentTemplateTable);
						
						// A returned id of -1 marks a failed insert; any other value counts as
						// success.
						if(id == -1){
							throw new CUFException("Blad podczas dodawania do systemu szablonu dokumentu "+
												   "o nazwie "+docTemplateName+" dla procesu o nazwie "+
												   processName);
						}
						else{
							log.info("Poprawnie dodano do systemu szablon dokumentu o nazwie "+
								     docTemplateName+" dla procesu o nazwie "+processName);
						}
					}					
				}
				catch(CUFException e){
					// Rejected rows are logged only as warnings in the class log, and the loop
					// continues with the next row.
					log.warn(e.getMessage());
				}
				catch(Exception e){
					// Unexpected errors are written to taskLog as well as to the class log with
					// their stack trace.
					taskLog.error(e.getMessage());
					log.error(e.getMessage(), e);
				}
			}
			
			log.info("Zakonczono import szablonow dokumentow");
		}
		catch(CUFException e){
			log.warn(e.getMessage());
		}
		catch(Exception e){
			taskLog.error(e.getMessage());
			log.error(e.getMessage(), e);
		}
		finally{
			// The workbook is still null when a check failed before it was opened, so closing it
			// depends on that.
			if(workbook != null){
				workbook.close();
			}
		}
		
		// Taken after the finally block, so the duration is logged even when the import ended
		// early.
		long stopTime = new Date().getTime();
		 
		log.info("Czas wykonywania zadania zaplanowanego ImportDocumentTemplatesFromXLS: "+CUFTools.plannedTaskDuration(stopTime-startTime));
	}
}
