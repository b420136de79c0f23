/*
 * Writes a spreadsheet that lists, for every process definition, which groups and which users hold
 * each of four process rights. ExportProcessesProtectionToXLS checks the path, creates a workbook
 * with one sheet and writes a header row. Then, for each process definition id, it calls
 * getRightsList for groups and then for users, and passes each result to sendToXLS, which appends
 * one row per group or user. The main method and sendToXLS share the currentRowPos field as the
 * next free row. The main method is synchronized, so two runs on the same instance cannot
 * interleave that cursor.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.util.Authorization;
import com.talrarex.util.Tools;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.talrarex.util.workflowData.ProcessData;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

public class ExportProcessesProtection extends AbstractAdvancedTask {
	
	public static Logger log = Logger.getLogger(ExportProcessesProtection.class);
	
	/**
	 * Each full right name is one of these prefixes followed by a process definition id. The order
	 * of the array fixes which of columns 3 to 6 each right fills in sendToXLS: view, create,
	 * delete, stats.
	 */
	private static String rightLevelsTable[] = {"System.Workflow.Processes.view.", "System.Workflow.Processes.create.",
		"System.Workflow.Processes.delete.", "System.Workflow.Processes.stats."};
	/**
	 * The row cursor belongs to each instance, which runs one export at a time. It is reset at
	 * the start of each export.
	 */
	private int currentRowPos;
	
	/**
	 * Metoda pobiera z systemu grupy i użytkowników posiadających jakieś prawa do procesów w nim
	 * zdefiniowanych, a następnie zapisuje pobrane informacje do pliku xls.
	 * @param sXLSPath - sciezka do pliku XLS, do ktorego ma zostac wyeksportowana ochrona procesow
	 */
	@AdvancedTask(name = "ExportProcessesProtectionToXLS", description = "ExportProcessesProtectionToXLS_desc", cancelable = false,
			translator=AdvancedTask.Translator.I18N)
	public synchronized void ExportProcessesProtectionToXLS(@TaskParam(name = "pathXls", description = "pathXls_desc") String sXLSPath) {
		
		log.info("************ ExportProcessesProtectionToXLS(sXLSPath=" + sXLSPath + ") ************");
		
		long startTime = new Date().getTime();
		
		File xls = new File(sXLSPath);
		WorkbookSettings wbs = new WorkbookSettings();
		WritableWorkbook w = null;
		WritableFont times12font = null;
		WritableCellFormat times12format = null;
		CellView cellView = null;
		HashMap<String, List<String>> rightsList = null;
		Map<String, String> processDefIdsAndNamesMap = null;		
		int colPos = 0;
		
		try {

			sXLSPath = CUFTools.convertBackslashesToSlashes(sXLSPath);
			xls = new File(sXLSPath);
			// The check only looks at the suffix and is case-sensitive. For example, "report.xls"
			// and "REPORT.XLS" pass, while "report.Xls" throws CUFException, which the first catch
			// only logs.
			if(!sXLSPath.endsWith("xls") && !sXLSPath.endsWith("XLS"))
			{
				throw new CUFException("Sciezka do pliku postaci " + sXLSPath + " nie odnosi sie do pliku xls");
			}
			
			//tworzenie strony xls i definiowanie jej wygladu
			wbs.setEncoding("ISO-8859-2");
			w = Workbook.createWorkbook(xls, wbs);
			WritableSheet rightsSheet = w.createSheet("Ochrona procesów", 0);
			log.info("Utworzono arkusz do eksportu ochrony procesow");
			// The field keeps its value between runs of the same instance, so it is reset here,
			// before the header row is written.
			currentRowPos = 0;
			String colIDs[] = {"Nazwa procesu", "Nazwa grupy", "Nazwa użytkownika", "Podgląd", "Tworzenie", "Usuwanie", "Statystyki"};
			times12font = new WritableFont(WritableFont.TIMES, 12);
			times12font.setBoldStyle(WritableFont.BOLD);
			times12font.setColour(Colour.BLACK);
			cellView = new CellView();
			cellView.setAutosize(true);	
			times12format = new WritableCellFormat(times12font);
			times12format.setAlignment(Alignment.CENTRE);
			times12format.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
			times12format.setBackground(Colour.AQUA);		
			//tworzenie naglowkow
			for(int i = 0; i < colIDs.length; i++)
			{
				// The header goes in row 0, columns 0 to 6, using the bold Times 12 format with a
				// medium border and aqua background.
				CUFTools.addCellToXLSSheet(rightsSheet, colPos, 0, colIDs[i], times12format, cellView);
				colPos++;
			}
			// Data rows start at row 1. sendToXLS advances the cursor from here.
			currentRowPos++;
			log.info("Utworzono naglowki w arkuszu");
			
			ProcessData processData = new ProcessData();
			processDefIdsAndNamesMap = processData.getProcessDefIdsNames();
			if(processDefIdsAndNamesMap != null && processDefIdsAndNamesMap.size() > 0)
			{
				Iterator<String> iterator = processDefIdsAndNamesMap.keySet().iterator();
				while(iterator.hasNext()) 
				{
					String sProcDefId = iterator.next();
					// An empty id would only yield right names made of the bare prefix, so it is
					// skipped.
					if(Tools.isNullOrEmpty(sProcDefId))
					{
						continue;
					}
					//grupy
					boolean bForGroup = true;
					// Groups are handled before users, so for each process its group rows come
					// before its user rows in the sheet.
					rightsList = getRightsList(bForGroup, sProcDefId);
					sendToXLS(rightsSheet, cellView, rightsList, bForGroup, sProcDefId);
					
					//użytkownicy
					bForGroup = false;
					rightsList = getRightsList(bForGroup, sProcDefId);
					sendToXLS(rightsSheet, cellView, rightsList, bForGroup, sProcDefId);
				}
			}
			else
			{
				log.warn("Brak procesow w systemie");
			}
			
			
			w.write();
			w.close();
			log.debug("Eksport ochrony procesow do pliku " + sXLSPath + " zakonczony sukcesem");
		}
		catch(CUFException e)
		{
			// The path check throws this before createWorkbook, so in that case there is no
			// workbook to close.
			taskLog.error(e.getMessage());
			log.warn(e.getMessage());
		}
		catch(Exception e)
		{
			taskLog.error(e.getMessage());
			log.error(e.getMessage(), e);
			try
			{
				// w is null if createWorkbook failed, and the file is then left in place.
				if(w != null && xls != null && xls.exists())
				{
					log.warn("Blad podczas eksportowania ochrony procesow. Usuwanie niepoprawnie utworzonego pliku xls z lokalizacji " + sXLSPath );
					w.close();
					xls.delete();
					log.info("Niepoprawnie utworzony plik xls zostal usuniety");
				}
			}
			catch(Exception ex)
			{
				taskLog.error(ex.getMessage());
				log.error(e.getMessage(), ex);
			}
		}
		
		// This sits after the try/catch, so the duration is logged after both success and failure.
		long stopTime = new Date().getTime();
		log.debug("Czas wykonywania zadania zaplanowanego ExportProcessesProtectionToXLS: " +
				CUFTools.plannedTaskDuration(stopTime - startTime));
	}
	/**
	 * Metoda pobiera nazwy wszystkich grup lub użytkowników, które posiadają jakiekolwiek prawa
	 * do procesu o danym id definicji procesu
	 */
	@SuppressWarnings("unchecked")
	private HashMap<String, List<String>> getRightsList(boolean bForGroup, String sProcDefId) throws Exception
	{
		// Builds a map from group or user id to the full right names it holds on this process,
		// with one Authorization.listRights call per prefix. For example, if group "G" holds view
		// and delete on "p1", the result is {"G": ["System.Workflow.Processes.view.p1",
		// "System.Workflow.Processes.delete.p1"]}. An empty map means no one qualifies.
		log.trace("************ getRightsList(bForGroup=" + String.valueOf(bForGroup) + ", sProcDefId=" + sProcDefId + ") ************");
		HashMap<String, List<String>> rightsList = new HashMap<String, List<String>>();
		Set<String> resourceIdsForRight = null;
		String sWhoLog = "";
		String sRightFoundLog = "";
		String sNoRightFoundLog = "";
		
		// These strings only change the wording of the log messages; the lookups are the same for
		// groups and users.
		if(bForGroup)
		{
			sWhoLog = "grup";
			sRightFoundLog = "Sa grupy, ktore";
			sNoRightFoundLog = "Zadna grupa";
		}
		else
		{
			sWhoLog = "uzytkownikow";
			sRightFoundLog = "Sa uzytkownicy, ktorzy";
			sNoRightFoundLog = "Zaden uzytkownik";
		}
		
		log.info("Pobieranie z systemu praw dla " + sWhoLog);
		for(String rightLevelName : rightLevelsTable)
		{
			log.info("Pobieranie nazw " + sWhoLog + " posiadajacych prawo " + rightLevelName + sProcDefId);
			resourceIdsForRight = Authorization.listRights(rightLevelName + sProcDefId, bForGroup);
			if(resourceIdsForRight != null && resourceIdsForRight.size() > 0)
			{
				log.info(sRightFoundLog + " posiadaja prawo " + rightLevelName + sProcDefId);
				for(String sResourceId : resourceIdsForRight)
				{
					// Empty ids and the three built-in names admin, SharkGroup and Administrators
					// are left out, so they never appear in the sheet.
					if(Tools.isNullOrEmpty(sResourceId) || sResourceId.equals("admin") ||
							sResourceId.equals("SharkGroup") || sResourceId.equals("Administrators"))
					{
						continue;
					}
					// Right names are appended in the order of rightLevelsTable. Each name is
					// added at most once per id, because each prefix is visited once.
					if(rightsList.containsKey(sResourceId))
					{
						List<String> rightsForResourceList = rightsList.get(sResourceId);
						rightsForResourceList.add(rightLevelName + sProcDefId);
						rightsList.put(sResourceId, rightsForResourceList);
					}
					else
					{
						List<String> rightsForResourceList = new ArrayList<String>();
						rightsForResourceList.add(rightLevelName + sProcDefId);
						rightsList.put(sResourceId, rightsForResourceList);
					}
				}
			}
			else
			{
				log.info(sNoRightFoundLog + " nie posiada prawa " + rightLevelName + sProcDefId);
			}
		}
		
		return rightsList;
	}
	
	private void sendToXLS(WritableSheet rightsSheet, CellView cellView, HashMap<String, List<String>> rightsList,
			boolean bForGroup, String sProcDefId) throws Exception
	{
		log.trace("************ sendToXLS(WritableSheet, CellView, HashMap<String, List<String>>, " +
				"bForGroup=" + String.valueOf(bForGroup) + ", sProcDefId=" + sProcDefId + ") ************");
		// Writes one row per map key: column 0 holds the process name, column 1 (group) or column
		// 2 (user) holds the id, and columns 3 to 6 hold "TAK" or "NIE" per right. For example,
		// "G" above gives "name, G, (empty), TAK, NIE, TAK, NIE". An empty or null map writes
		// nothing.
		if(rightsList != null && rightsList.size() > 0)
		{
			Iterator<String> iterator = rightsList.keySet().iterator();
			while(iterator.hasNext()) 
			{
				int colPos = 0;
				// The process name is looked up again for each row of the same process.
				String sProcessName = CUFTools.getProcessNameForProcDefId(sProcDefId);
				CUFTools.addCellToXLSSheet(rightsSheet, colPos, currentRowPos, sProcessName, null, cellView);
				colPos++;
				
				String sResourceId = iterator.next();
				if(bForGroup)
				{
					colPos = 1;
				}
				else
				{
					colPos = 2;
				}
				
				CUFTools.addCellToXLSSheet(rightsSheet, colPos, currentRowPos, sResourceId, null, cellView);
				colPos++;
				
				List<String> rightsForResourceList = rightsList.get(sResourceId);
				
				// Column 3 is set directly, whatever colPos was after the id cell.
				colPos = 3;
				for(String rightLevelName : rightLevelsTable)
				{
					rightLevelName = rightLevelName + sProcDefId;
					// This matches because getRightsList stores full names built the same way,
					// prefix plus id.
					if(rightsForResourceList.contains(rightLevelName))
					{
						CUFTools.addCellToXLSSheet(rightsSheet, colPos, currentRowPos, "TAK", null, cellView);
					}
					else
					{
						CUFTools.addCellToXLSSheet(rightsSheet, colPos, currentRowPos, "NIE", null, cellView);
					}
					colPos++;
				}
				
				// Advances the shared cursor, so the next call continues on the row below.
				currentRowPos++;
			}
		}
	}

}
