/*
 * Writes a one-sheet Excel workbook that lists each process definition the workflow layer reports,
 * with its name and six per-process settings read from the database. The single task method first
 * checks the path and builds a bold, bordered header row. It then walks the process definition
 * ids, fetches each setting by name through DBManagement and writes one row per non-empty id.
 * Values of true or false are written as "tak" or "nie". Failures go to the task log and the class
 * logger rather than being thrown, and a partly written file is removed after a general exception
 * once the workbook exists.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.DBManagement;
import com.talrarex.util.Tools;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.talrarex.util.workflowData.ProcessData;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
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

public class ExportProcessesSettings extends AbstractAdvancedTask
{
	public static Logger log = Logger.getLogger(ExportProcessesSettings.class);


	/**
	 * Exceptions are caught inside and never reach the caller, so the outcome of a run is visible
	 * only through taskLog and log.
	 */
	@AdvancedTask(name="ExportProcessesSettingsToXLS", description="ExportProcessesSettingsToXLS_desc", cancelable=false,
			translator=AdvancedTask.Translator.I18N)
	public void ExportProcessesSettingsToXLS(
			@TaskParam(name="pathXls",description="pathXls_desc") String sXLSPath
			)
			{

		log.info("************ ExportProcessesSettingsToXLS(sXLSPath="+sXLSPath+") ************");
		// The start time is in epoch milliseconds; the elapsed time is logged at the end whether
		// the export succeeded or failed, because neither catch block rethrows.
		long startTime=new Date().getTime();

		// The File is built again below from the slash-converted path.
		File xls = new File(sXLSPath);
		WorkbookSettings wbs = new WorkbookSettings();
		WritableWorkbook workbook = null;
		WritableFont times12font = null;
		WritableCellFormat times12format = null;
		CellView cellView = null;
		DBManagement dbm = new DBManagement();
		Map<String, String> processDefIdsAndNamesMap = null;
		// colPos is reset to 0 for each data row; rowPos starts at 0 (the header row) and is
		// incremented before each data row is written, so the first process lands on row 1.
		int colPos = 0;
		int rowPos = 0;
		String processName = "";
		String acceptTaskWithPassword = "";
		String showDocumentsPanel = "";
		String showInfoPanel = "";
		String showDescriptionPanel = "";
		String showHistoryPanel = "";
		String showMapPanel = "";

		try
		{
			// Separators are normalized before the extension check and before the File used for
			// both writing and cleanup is created.
			sXLSPath = CUFTools.convertBackslashesToSlashes(sXLSPath);
			xls = new File(sXLSPath);
			// Only a path ending in "xls" or "XLS" is accepted, so "report.Xls" is rejected; no
			// dot is required, so "reportxls" passes.
			if(sXLSPath.endsWith("xls")||sXLSPath.endsWith("XLS"))
			{
				// ISO-8859-2 covers the Polish characters used in the sheet name and header
				// labels.
				wbs.setEncoding("ISO-8859-2");
				workbook = Workbook.createWorkbook(xls, wbs);
				// createWorkbook creates (or truncates) the target file straight away, which is
				// why the general exception handler can find it on disk.
				WritableSheet processesSettingsSheet = workbook.createSheet("Ustawienia procesów",0);
				log.info("Utworzono arkusz do eksportu ustawien procesow");




				//Ustawienie naglowka
				String[] colIDs =
					{
						"Nazwa procesu",
						"Akceptacja zadań w procesie z hasłem",
						"Zakładka Dokumenty procesu",
						"Zakładka Informacje",
						"Zakładka Opis",
						"Zakładka Historia",
						"Zakładka Mapa procesu"
					};

				// One shared format for header cells only: Times 12 bold black, centred, with a
				// medium border on all sides and an aqua background; data cells are passed a null
				// format.
				times12font = new WritableFont(WritableFont.TIMES, 12);
				times12font.setBoldStyle(WritableFont.BOLD);
				times12font.setColour(Colour.BLACK);
				// The same autosize CellView is passed to every addCellToXLSSheet call, for header
				// and data cells alike.
				cellView = new CellView();
				cellView.setAutosize(true);
				times12format = new WritableCellFormat(times12font);
				times12format.setAlignment(Alignment.CENTRE);
				times12format.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
				times12format.setBackground(Colour.AQUA);

				// Header labels go to row 0, columns 0 to 6, in the order the data cells are
				// written below; a new setting needs a label here and a cell at the same position
				// in the row loop.
				for(int i=0;i<colIDs.length;i++)
				{
					
					CUFTools.addCellToXLSSheet(processesSettingsSheet, colPos, 0, colIDs[i], times12format, cellView);
					colPos++;
				}
				log.info("Utworzono naglowki w arkuszu");


				ProcessData processData = new ProcessData();
				// Rows follow the key-set iteration order of the returned map.
				processDefIdsAndNamesMap = processData.getProcessDefIdsNames();
				// A null or empty map produces no data rows, only a warning; the header-only
				// workbook is still written and closed.
				if(processDefIdsAndNamesMap!=null&&processDefIdsAndNamesMap.size()>0)
				{
					Iterator<String> iterator = processDefIdsAndNamesMap.keySet().iterator();
					while(iterator.hasNext())
					{
						String procDefId = iterator.next();
						// Null or empty ids are skipped without using up a row number, so the rows
						// stay contiguous.
						if(!Tools.isNullOrEmpty(procDefId))
						{
							// The displayed name is looked up per id through CUFTools; each
							// setting is a separate GetProcessData call keyed by the setting name,
							// with an empty second argument.
							processName = CUFTools.getProcessNameForProcDefId(procDefId);
							// All six setting variables are reassigned here for each process, so
							// no value carries over from the previous row.
							acceptTaskWithPassword = dbm.GetProcessData(procDefId,"","acceptTaskWithPassword");
							showDocumentsPanel = dbm.GetProcessData(procDefId,"","showDocumentsPanel");
							showInfoPanel = dbm.GetProcessData(procDefId,"","showInfoPanel");
							showDescriptionPanel = dbm.GetProcessData(procDefId,"","showDescriptionPanel");
							showHistoryPanel = dbm.GetProcessData(procDefId,"","showHistoryPanel");
							showMapPanel = dbm.GetProcessData(procDefId,"","showMapPanel");

							log.info("Eksport ustawien procesu o nazwie "+processName);
							colPos = 0;
							rowPos++;
							CUFTools.addCellToXLSSheet(processesSettingsSheet, colPos, rowPos, processName, null, cellView);
							colPos++;
							// Matching is case-insensitive, so "TRUE" becomes "tak" and "False"
							// becomes "nie"; any other value, null included, is passed on
							// unchanged. The same rule repeats for the five settings that follow.
							if(acceptTaskWithPassword!=null&&acceptTaskWithPassword.equalsIgnoreCase("true"))
							{
								acceptTaskWithPassword = "tak";
							}
							else if(acceptTaskWithPassword!=null&&acceptTaskWithPassword.equalsIgnoreCase("false"))
							{
								acceptTaskWithPassword = "nie";
							}
							CUFTools.addCellToXLSSheet(processesSettingsSheet, colPos, rowPos, acceptTaskWithPassword, null, cellView);
							colPos++;
							if(showDocumentsPanel!=null&&showDocumentsPanel.equalsIgnoreCase("true"))
							{
								showDocumentsPanel = "tak";
							}
							else if(showDocumentsPanel!=null&&showDocumentsPanel.equalsIgnoreCase("false"))
							{
								showDocumentsPanel = "nie";
							}
							CUFTools.addCellToXLSSheet(processesSettingsSheet, colPos, rowPos, showDocumentsPanel, null, cellView);
							colPos++;
							if(showInfoPanel!=null&&showInfoPanel.equalsIgnoreCase("true"))
							{
								showInfoPanel = "tak";
							}
							else if(showInfoPanel!=null&&showInfoPanel.equalsIgnoreCase("false"))
							{
								showInfoPanel = "nie";
							}
							CUFTools.addCellToXLSSheet(processesSettingsSheet, colPos, rowPos, showInfoPanel, null, cellView);
							colPos++;
							if(showDescriptionPanel!=null&&showDescriptionPanel.equalsIgnoreCase("true"))
							{
								showDescriptionPanel = "tak";
							}
							else if(showDescriptionPanel!=null&&showDescriptionPanel.equalsIgnoreCase("false"))
							{
								showDescriptionPanel = "nie";
							}
							CUFTools.addCellToXLSSheet(processesSettingsSheet, colPos, rowPos, showDescriptionPanel, null, cellView);
							colPos++;
							if(showHistoryPanel!=null&&showHistoryPanel.equalsIgnoreCase("true"))
							{
								showHistoryPanel = "tak";
							}
							else if(showHistoryPanel!=null&&showHistoryPanel.equalsIgnoreCase("false"))
							{
								showHistoryPanel = "nie";
							}
							CUFTools.addCellToXLSSheet(processesSettingsSheet, colPos, rowPos, showHistoryPanel, null, cellView);
							colPos++;
							if(showMapPanel!=null&&showMapPanel.equalsIgnoreCase("true"))
							{
								showMapPanel = "tak";
							}
							else if(showMapPanel!=null&&showMapPanel.equalsIgnoreCase("false"))
							{
								showMapPanel = "nie";
							}
							CUFTools.addCellToXLSSheet(processesSettingsSheet, colPos, rowPos, showMapPanel, null, cellView);
							colPos++;
						}
					}
				}
				else
				{
					log.warn("Brak procesow w systemie");
				}

				// write() outputs the sheet to the file and close() then releases it; the success
				// message is logged only if both complete.
				workbook.write();
				workbook.close();
				log.info("Eksport ustawien procesow do pliku "+sXLSPath+" zakonczony sukcesem");
			}
			else
			{
				// Throwing here routes the non-.xls case to the CUFException handler; no workbook
				// exists yet, so nothing is deleted.
				throw new CUFException("Sciezka do pliku postaci "+sXLSPath+" nie odnosi sie do pliku xls");
			}
		}
		catch(CUFException e)
		{
			// A CUFException is logged by its message only, with no stack trace and no file
			// cleanup.
			taskLog.error(e.getMessage());
			log.warn(e.getMessage());
		}
		catch(Exception e)
		{
			// Any other failure, such as a database or jxl write error, is logged with its stack
			// trace.
			taskLog.error(e.getMessage());
			log.error(e.getMessage(),e);
			try
			{
				// Cleanup runs only if the workbook was created and the file exists; close() comes
				// before delete() so the file is released first.
				if(workbook!=null&&xls!=null&&xls.exists())
				{
					log.warn("Blad podczas eksportowania ustawien procesow. Usuwanie niepoprawnie utworzonego pliku xls z lokalizacji "+sXLSPath);
					workbook.close();
					xls.delete();
					log.info("Niepoprawnie utworzony plik xls zostal usuniety");
				}
			}
			catch(Exception ex)
			{
				// A failure during cleanup is logged and swallowed, so the file can remain on
				// disk.
				taskLog.error(ex.getMessage());
				log.error(e.getMessage(),ex);
			}
		}

		long stopTime=new Date().getTime();
		log.info("Czas wykonywania zadania zaplanowanego ExportProcessesSettingsToXLS: "+CUFTools.plannedTaskDuration(stopTime-startTime));
	}
	

	
}
