/*
 * Writes a spreadsheet that lists the stored document templates for each process definition, with
 * one row per template holding the process name, template name and template path. The task method
 * checks the target path, creates a workbook with one sheet and writes a bold, bordered header
 * row. It then asks ProcessData for the process definition ids, loads each id's templates through
 * DBManagement and appends the rows under the header. The workbook is written and closed only
 * after every row is added. A rejected path never creates a file, other failures delete the partly
 * written file once the workbook exists, and the run time is logged after success and after
 * handled failures.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.util.Tools;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.talrarex.util.workflowData.ProcessData;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jxl.CellView;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.log4j.Logger;

public class ExportDocumentTemplates extends AbstractAdvancedTask {

	public static Logger log = Logger.getLogger(ExportDocumentTemplates.class);
	
	/**
	 * Task entry point that takes the target file path; problems are reported to taskLog and the
	 * class logger instead of being rethrown.
	 */
	@SuppressWarnings("unchecked")
	@AdvancedTask(name = "ExportDocumentTemplatesToXLS", description = "ExportDocumentTemplatesToXLS_desc",
	cancelable = false, translator = AdvancedTask.Translator.I18N)
	public void ExportDocumentTemplatesToXLS(@TaskParam(name = "pathXls", description = "pathXls_desc") String sXLSPath)
	{	
			log.info("************ ExportDocumentTemplatesToXLS(sXLSPath=" +
					sXLSPath + ")" + " ************");
			
			long startTime = new Date().getTime();
			// Built from the raw path first, so xls is already non-null in the failure handler; it
			// is rebuilt after the slashes are converted.
			File xls = new File(sXLSPath);
			WorkbookSettings wbs = new WorkbookSettings();
			WritableWorkbook workbook = null;
			WritableFont times12font = null;
			WritableCellFormat times12format = null;
			CellView cellView = null;
			
			DBManagement dbm = new DBManagement();
			
			Map<String, String> processDefIdsAndNamesMap = null;
			List<DocumentTemplateTable> documentTemplatesList = null;
			
			String processName = "";
			// Row 0 holds the headers, and columnPos walks across them; rowPos is bumped before
			// each data row is written, so data starts at row 1.
			int columnPos = 0;
			int rowPos = 0;

			try{
				
				sXLSPath = CUFTools.convertBackslashesToSlashes(sXLSPath);
				xls = new File(sXLSPath);
				// Only a path ending in all-lowercase or all-uppercase xls passes, so report.Xls
				// is rejected; the check runs before createWorkbook, so a rejected path creates no
				// file.
				if(!(sXLSPath.endsWith("xls") || sXLSPath.endsWith("XLS")))
				{
					throw new CUFException("Sciezka do pliku postaci " + sXLSPath + 
							" nie odnosi sie do pliku xls");
				}
				
				wbs.setEncoding("ISO-8859-2");
				workbook = Workbook.createWorkbook(xls, wbs);
				WritableSheet documentTemplatesSheet = workbook.createSheet(
						"Szablony dokumentów", 0);
				
				String[] colIDsDocTemplate = new String[]{"Nazwa procesu","Nazwa szablonu","Ścieżka"}; 

				times12font = new WritableFont( WritableFont.TIMES, 12);
				times12font.setBoldStyle(WritableFont.BOLD);
				times12font.setColour(Colour.BLACK);
				cellView = new CellView();
				cellView.setAutosize(true);
				times12format = new WritableCellFormat(times12font);
				times12format.setAlignment(Alignment.CENTRE);
				times12format.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
		        times12format.setBackground(Colour.AQUA);
		        
				// Writes the three headers into row 0, columns 0 to 2, using the styled format;
				// data cells later pass a null format instead.
				for(int i = 0; i < colIDsDocTemplate.length; i++)
	    		{
					CUFTools.addCellToXLSSheet(documentTemplatesSheet, columnPos, 0, 
							colIDsDocTemplate[i], times12format, cellView);
					columnPos ++;
	    		}
				
				log.info("Pobieranie szablonow dokumentow z systemu");

				ProcessData processData = new ProcessData();
				processDefIdsAndNamesMap = 
					processData.getProcessDefIdsNames();
				
				// With a null or empty map only a warning is logged, and the workbook is still
				// written with just the header row.
				if(processDefIdsAndNamesMap != null && processDefIdsAndNamesMap.size() > 0)
				{
					Iterator<String> iterator = processDefIdsAndNamesMap.keySet().iterator();
					while (iterator.hasNext())
					{
						String sProcDefId = iterator.next();
						
						if(!Tools.isNullOrEmpty(sProcDefId))
						{
							log.info("Pobieranie szablonow dokumentow dla procesu " + 
									"o identyfikatorze definicji " + sProcDefId);
							
							documentTemplatesList = 
								dbm.GetAllDocumentTemplates(sProcDefId);
							
							if(documentTemplatesList != null && 
									documentTemplatesList.size() > 0)
							{
								// Resolved once per process definition and reused for all of its
								// rows; it is not looked up when the process has no templates.
								processName = 
									CUFTools.getProcessNameForProcDefId(sProcDefId);
																		
								for (DocumentTemplateTable oneDocumentTemplate : documentTemplatesList)
								{
									// A null entry is skipped before rowPos is bumped, so it
									// leaves no blank row.
									if(oneDocumentTemplate == null)
									{
										continue;
									}
							
									// rowPos is never reset between processes, so rows stay
									// contiguous: two templates under one process and one under
									// the next land in rows 1, 2 and 3. columnPos restarts at 0
									// for each row.
									rowPos += 1;
									columnPos = 0;
									
									String docTemplateName = 
										oneDocumentTemplate.getTemplateName();
									String docTemplatepath = 
										oneDocumentTemplate.getTemplatePath();
									
									log.info("Eksport danych o szablonie dokumentu o " + 
											"nazwie " + docTemplateName);
								
									//Kolumna 0 - nazwa procesu
									CUFTools.addCellToXLSSheet(documentTemplatesSheet, columnPos, rowPos, 
											processName, null, cellView);
									columnPos ++;
									
									//Kolumna 1 - nazwa szablonu
									CUFTools.addCellToXLSSheet(documentTemplatesSheet, columnPos, rowPos, 
											docTemplateName, null, cellView);
									columnPos ++;
									
									//Kolumna 2 - sciezka
									CUFTools.addCellToXLSSheet(documentTemplatesSheet, columnPos, rowPos, 
											docTemplatepath, null, cellView);
									columnPos ++;
								}
							}
							else
							{
								log.info("Brak szablonow dokumentow dla " +
										"procesu o identyfikatorze definicji " +
										sProcDefId);
							}
						}
					}
				}
				else
				{
					log.warn("Brak procesow w systemie");
				}
				
				log.info("Utworzono arkusz do eksportu szablonow dokumentow");
				// The sheet contents reach the file through write, so write must come before
				// close.
				workbook.write();
				workbook.close();
				log.info("Eksport szablonow dokumentow do pliku " + sXLSPath + " zakonczony sukcesem");
			} 
			catch (CUFException e)
			{
				// A CUFException is logged as a warning and gets no file cleanup, since a rejected
				// path never opened a workbook.
				taskLog.error(e.getMessage());
				log.warn(e.getMessage());
			}
			catch(Exception e)
			{
				taskLog.error(e.getMessage());
				log.error(e.getMessage(), e);
				try
				{
					// If the failure happened before createWorkbook returned, workbook is still
					// null here; the file was not created by this task and stays on disk.
					if(workbook != null && xls != null && xls.exists())
					{
						log.warn("Blad podczas eksportowania szablonow dokumentow. " +
								"Usuwanie niepoprawnie utworzonego pliku xls z " +
								"lokalizacji " + sXLSPath );
						workbook.close();
						xls.delete();
						log.info("Niepoprawnie utworzony plik xls zostal usuniety");
					}
				}
				catch(Exception ex)
				{
					// The task log gets the cleanup error message, while the file log gets the
					// original error message with the cleanup exception.
					taskLog.error(ex.getMessage());
					log.error(e.getMessage(), ex);
				}
			}
			// Reached after success and after either handled failure, so failed runs are timed
			// too.
			long stopTime = new Date().getTime();
		
			log.info("Czas wykonywania zadania zaplanowanego ExportDocumentTemplatesToXLS: " + 
					CUFTools.plannedTaskDuration(stopTime - startTime));
	}	
}
