/*
 * Exports, for each process definition, which groups and users hold four process rights into a new
 * .xls sheet. ExportProcessesProtectionToXLS validates the path and writes the header row. Then,
 * for each process definition id, it calls getRightsList and sendToXLS twice: first for groups,
 * then for users. getRightsList collects, for each group or user, the full right names it holds.
 * sendToXLS turns each of those entries into one row, with TAK or NIE for each right. Rows are
 * placed through the instance field currentRowPos, which the export method resets and sendToXLS
 * advances, so both helpers must run inside that method.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.authorization.RightTreeBuilder;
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

@Deprecated(since = "4.2", forRemoval = true)
public class ExportProcessesProtection extends AbstractAdvancedTask
{
	public static Logger log 				= Logger.getLogger(ExportProcessesProtection.class);
	
	/**
	 * Four right-name prefixes, each built with an empty custom segment. The process definition id
	 * is appended to each one to form the right checked for that process. Their order (view,
	 * create, delete, stats) fixes columns 3 to 6 and matches the last four header labels.
	 */
	private static String[] rightLevelsTable = new String[]{
		RightTreeBuilder.
		builder().
		system().
		workflow().
		processes().
		view().
		custom("").build(),
		RightTreeBuilder.
		builder().
		system().
		workflow().
		processes().
		create().
		custom("").build(),
		RightTreeBuilder.
		builder().
		system().
		workflow().
		processes().
		delete().
		custom("").build(),
		RightTreeBuilder.
		builder().
		system().
		workflow().
		processes().
		stats().
		custom("").build()
	};
	
	/**
	 * Next row to write. It belongs to each instance and is reset on each run, which runs one
	 * export at a time per instance.
	 */
	private int currentRowPos;
	
	/**
	 * Same path rule as the other exports: after backslash conversion the path must end in "xls"
	 * or "XLS", otherwise a CUFException is thrown before any file is made. Other failures close
	 * and delete the written file. Column 0 holds the process name, column 1 the group, column 2
	 * the user, and columns 3-6 the four rights.
	 */
	@SuppressWarnings("rawtypes")
	@AdvancedTask(
			name="ExportProcessesProtectionToXLS",
			description="ExportProcessesProtectionToXLS_desc",
			cancelable = false,
			translator = AdvancedTask.Translator.I18N
			)
	public synchronized void ExportProcessesProtectionToXLS(
			@TaskParam(name="pathXls", description = "pathXls_desc") String sXLSPath
			)
	{
		log.info("************ ExportProcessesProtectionToXLS(sXLSPath=" + sXLSPath + ") ************");
		
		long startTime = new java.util.Date().getTime();
		
		File xls = new File(sXLSPath);
		WorkbookSettings wbs = new WorkbookSettings();
		WritableWorkbook w = null;
		WritableSheet rightsSheet;
		WritableFont times12font = null;
		WritableCellFormat times12format = null;
		CellView cellView = null;
		HashMap<String, List<String> > rightsList = null;
		Map<String, String> processDefIdsAndNamesMap = null;
		
		int colPos = 0;
		
		try
		{
			sXLSPath = CUFTools.convertBackslashesToSlashes(sXLSPath);
			xls = new File(sXLSPath);
			if(!sXLSPath.endsWith("xls") && !sXLSPath.endsWith("XLS"))
			{
				throw new CUFException("Sciezka do pliku postaci " + sXLSPath + " nie odnosi sie do pliku xls");
			}
			
			wbs.setEncoding("ISO-8859-2");
			w = Workbook.createWorkbook(xls,wbs);
			
			rightsSheet = w.createSheet("Ochrona procesów",0);
			
			log.info("Utworzono arkusz do eksportu ochrony procesow");
			
			// The field outlives the call, so it is reset here. The header takes row 0, and the
			// increment after the headers makes data start at row 1.
			currentRowPos = 0;
			
			String[] colIDs = new String[]{
					"Nazwa procesu",
					"Nazwa grupy", 
					"Nazwa użytkownika",
					"Podgląd", 
					"Tworzenie", 
					"Usuwanie", 
					"Statystyki"
			};
			
			times12font = new WritableFont(WritableFont.TIMES, 12);
			times12font.setBoldStyle(WritableFont.BOLD);
			times12font.setColour(Colour.BLACK);

			cellView = new CellView();
			cellView.setAutosize(true);
	        
	        times12format = new WritableCellFormat(times12font);	
			times12format.setAlignment(Alignment.CENTRE);
	        times12format.setBorder(Border.ALL, BorderLineStyle.MEDIUM); 
	        times12format.setBackground(Colour.AQUA); 
	        
			//wstepnie ustawiam naglowki w arkuszu
	        for(int i = 0 ; i < colIDs.length ; i++)
	        {
	        	CUFTools.addCellToXLSSheet(rightsSheet, colPos, 0, colIDs[i], times12format, cellView);
	        	colPos++;
	        }
	        
	        currentRowPos++;
	        
	        log.info("Utworzono naglowki w arkuszu");
	        
	        ProcessData processData = new ProcessData();
	        // Only the keys are iterated. The process name written to each row comes from
	        // CUFTools.getProcessNameForProcDefId inside sendToXLS.
	        processDefIdsAndNamesMap = processData.getProcessDefIdsNames();
	        
	        if(processDefIdsAndNamesMap != null && processDefIdsAndNamesMap.size() > 0 )
	        {
	        	Iterator<String> iterator = processDefIdsAndNamesMap.keySet().iterator();
	        	
	        	while(iterator.hasNext())
	        	{
	        		String sProcDefId = iterator.next();
	        		
	        		// Null or empty ids are skipped and produce no rows.
	        		if(!Tools.isNullOrEmpty(sProcDefId))
	        		{
	        			boolean bForGroup = true;
	        			
	        			// A process's group rows come before its user rows, because both calls
	        			// append at currentRowPos.
	        			rightsList = getRightsList(bForGroup, sProcDefId);
	        			
	        			sendToXLS(rightsSheet, cellView, rightsList, bForGroup, sProcDefId);
	        			
	        			//dla uzytkownikow
	        			bForGroup = false;
	        			
	        			rightsList = getRightsList(bForGroup, sProcDefId);
	        			
	        			sendToXLS(rightsSheet, cellView, rightsList, bForGroup, sProcDefId);
	        		}
	        	}
			}
	        else
	        {
	        	log.warn("Brak procesow w systemie");
	        }
	 
	        w.write();
			w.close();
			
			log.info("Eksport ochrony procesow do pliku " + sXLSPath + " zakonczony sukcesem");
		}
		catch(CUFException e)
		{
			taskLog.error(e.getMessage());
			log.warn(e.getMessage());
		}
		catch(Exception e)
		{
			taskLog.error(e.getMessage());
			log.error(e.getMessage(), e);
			try
			{
				if(w != null && xls != null && xls.exists())
				{
					log.warn("Blad podczas eksportowania ochrony procesow. Usuwanie niepoprawnie utworzonego pliku xls z lokalizacji " + sXLSPath);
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
		
		long stopTime = new java.util.Date().getTime();
		log.info("Czas wykonywania zadania zaplanowanego ExportProcessesProtectionToXLS: " + CUFTools.plannedTaskDuration(stopTime - startTime));
	}
	
	/**
	 * Builds a map from group or user id to the full right names (prefix plus sProcDefId) that
	 * Authorization.listRights reports for it, going through the four prefixes in table order.
	 * Null or empty ids are left out, as are "admin", "SharkGroup" and "Administrators". Example:
	 * a group listed for the view and stats rights maps to a two-element list of those names. A
	 * resource holding none of the rights does not appear, so it gets no row. The result is an
	 * empty map, never null.
	 */
	private HashMap< String, List<String> > getRightsList(boolean bForGroup, String sProcDefId) throws Exception
	{
		log.trace("************ getRightsList(bForGroup=" + String.valueOf(bForGroup) + ", sProcDefId=" + sProcDefId + ") ************");
		
		HashMap<String, List<String> > rightsList = new HashMap<String, List<String> >();
		Set<String> resourceIdsForRight = null;
		String sWhoLog = "";
		String sRightFoundLog = "";
		String sNoRightFoundLog = "";
		
		// Here bForGroup only changes the log wording. The flag itself is passed on to
		// Authorization.listRights.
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
					if(Tools.isNullOrEmpty(sResourceId))
					{
						continue;
					}
					//pomijamy administratorow oraz grupy administracyjne
					if(!sResourceId.equals("admin") && !sResourceId.equals("SharkGroup") && !sResourceId.equals("Administrators"))
					{
						//zasob moze miec kilka praw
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
			}
			else
			{
				log.info(sNoRightFoundLog + " nie posiada prawa " + rightLevelName + sProcDefId);
			}
		}

		return rightsList;
	}
	
	/**
	 * Writes one row per map entry at currentRowPos and advances it after each row. Column 0 gets
	 * the process name, looked up again for every row. The id goes to column 1 for groups or
	 * column 2 for users, leaving the other empty. Columns 3 to 6 get "TAK" or "NIE" for each
	 * prefix, by exact match on prefix plus sProcDefId. Row order within one call follows HashMap
	 * iteration, which is not defined. A null or empty map writes nothing.
	 */
	@SuppressWarnings("rawtypes")
	private void sendToXLS(WritableSheet rightsSheet, CellView cellView, HashMap<String, List<String> > rightsList, boolean bForGroup, String sProcDefId) throws Exception
	{
		log.trace("************ sendToXLS(WritableSheet, CellView, HashMap<String, List<String>>, bForGroup=" + String.valueOf(bForGroup) + ", sProcDefId=" + sProcDefId + ") ************");
		
		if(rightsList != null && rightsList.size() > 0)
		{
			Iterator<String> iterator = rightsList.keySet().iterator();
			
			while(iterator.hasNext())
			{
				int colPos = 0;
				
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
				
				colPos = 3;
				
				for(String rightLevelName : rightLevelsTable)
				{
					// The loop variable becomes the full right name, in the same form
					// getRightsList stored, so contains can match exactly.
					rightLevelName = rightLevelName + sProcDefId;
					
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
				
				// Moves to the next row, so the next entry, or the next call for users or for the
				// next process, does not overwrite this one.
				currentRowPos++;
			}
		}
	}
}
