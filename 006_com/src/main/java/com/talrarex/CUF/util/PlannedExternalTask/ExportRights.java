/*
 * Exports which groups and users hold each of a fixed list of thirteen system rights into one
 * Excel sheet. The task method checks the path and writes a header row, then makes two passes,
 * first for groups and then for users. In each pass getRightsList queries Authorization once per
 * right and builds a name-to-rights map, and sendToXLS writes one row per name. Both passes share
 * the instance row cursor currentRowPos, and every right cell holds "T" or "N". Exceptions are
 * logged rather than thrown, and a partly written file is deleted after a general failure.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.util.Authorization;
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

public class ExportRights extends AbstractAdvancedTask
{
	public static Logger log = Logger.getLogger(ExportRights.class);
	/**
	 * The order of this table sets both the query order and the right columns: entry i goes to
	 * column i + 2, matching the header labels from index 2 on, so a new right needs a label at
	 * the same position in colIDs.
	 */
	private static String[] rightLevelsTable={"System","System.Admin","System.Archive","System.Archive.DocClasses",
		"System.Archive.Links","System.Workflow","System.Workflow.Processes.create","System.Workflow.Tasks",
		"System.Workflow.Processes.view","System.Workflow.Processes.stats","System.Workflow.Calendar","System.Reports","System.UserAccount"};

	/**
	 * Row cursor shared by both sendToXLS passes, so user rows continue directly below group rows.
	 * It belongs to each instance, which runs one export at a time, and is reset to 0 at the
	 * start of each export.
	 */
	private int currentRowPos;
	
	
	/**
	 * The method is synchronized because currentRowPos is instance state; a second concurrent call
	 * on the same object waits instead of moving the cursor of the export in progress.
	 */
	@AdvancedTask(name="ExportRightsToXLS", description="ExportRightsToXLS_desc", cancelable=false,
			translator=AdvancedTask.Translator.I18N)
	public synchronized void ExportRightsToXLS(
			@TaskParam(name="pathXls",description="pathXls_desc") String sXLSPath
			)
			{

		log.info("************ ExportRightsToXLS(sXLSPath="+sXLSPath+") ************");
		long startTime=new Date().getTime();

		File xls = new File(sXLSPath);
		WorkbookSettings wbs = new WorkbookSettings();
		WritableWorkbook w = null;
		WritableFont times12font = null;
		WritableCellFormat times12format = null;
		CellView cellView = null;
		HashMap<String,List<String>> rightsList = null;
		int colPos = 0;

		try
		{
			sXLSPath = CUFTools.convertBackslashesToSlashes(sXLSPath);
			xls = new File(sXLSPath);
			// Only a path ending in "xls" or "XLS" is accepted; any other path raises the
			// CUFException below, which is logged as a warning, and no file is created.
			if(sXLSPath.endsWith("xls")||sXLSPath.endsWith("XLS"))
			{
				wbs.setEncoding("ISO-8859-2");
				// createWorkbook creates the file on disk at once, which lets the general
				// exception handler find and delete it.
				w = Workbook.createWorkbook(xls, wbs);
				WritableSheet rightsSheet = w.createSheet("Uprawnienia",0);
				log.info("Utworzono arkusz do eksportu uprawnien");
				currentRowPos = 0;
				//Ustawienie naglowka
				String[] colIDs =
					{
						"Nazwa grupy",
						"Nazwa użytkownika",
						"System",
						"Administracja",
						"Archiwum",
						"Klasy dokumentów",
						"Zestawy dokumentów",
						"Obieg dokumentów",
						"Tworzenie procesów",
						"Skrzynka zadań",
						"Wyszukiwanie procesów",
						"Statystyki",
						"Kalendarz",
						"Raporty",
						"Konto użytkownika"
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

				// Header labels fill row 0, columns 0 to 14: column 0 is for group names, column 1
				// for user names, and columns 2 to 14 for the rights in rightLevelsTable order.
				for(int i=0;i<colIDs.length;i++)
				{
					CUFTools.addCellToXLSSheet(rightsSheet, colPos, 0, colIDs[i], times12format, cellView);
					colPos++;
				}
				// The cursor moves past the header so that the first group row is row 1.
				currentRowPos++;
				log.info("Utworzono naglowki w arkuszu");
				// Each pass builds its own map, so an id returned in both the group and the user
				// queries gets one row in each block.
				boolean bForGroup=true;
				rightsList = getRightsList(bForGroup);
				sendToXLS(rightsSheet,cellView,rightsList,bForGroup);
				bForGroup=false;
				rightsList = getRightsList(bForGroup);
				sendToXLS(rightsSheet,cellView,rightsList,bForGroup);
				w.write();
				w.close();
				log.debug("Eksport uprawnien do pliku "+sXLSPath+" zakonczony sukcesem");
			}
			else
			{
				throw new CUFException("Sciezka do pliku postaci "+sXLSPath+" nie odnosi sie do pliku xls");
			}
		}
		catch(CUFException e)
		{

			taskLog.error(e.getMessage());
			log.warn(e.getMessage());
		}
		catch(Exception e)
		{
			taskLog.error(e.getMessage());
			log.error(e.getMessage(),e);
			try
			{
				if(w!=null&&xls!=null&&xls.exists())
				{
					log.warn("Blad podczas eksportowania uprawnien. Usuwanie niepoprawnie utworzonego pliku xls z lokalizacji "+sXLSPath);
					w.close();
					xls.delete();
					log.info("Niepoprawnie utworzony plik xls zostal usuniety");
				}
			}
			catch(Exception ex)
			{
				taskLog.error(ex.getMessage());
				log.error(e.getMessage(),ex);
			}
		}


		long stopTime=new Date().getTime();
		log.debug("Czas wykonywania zadania zaplanowanego ExportRightsToXLS: "+CUFTools.plannedTaskDuration(stopTime-startTime));
	}
	
	/**
	 * 
	 * @param bForGroup
	 * @return HashMap postaci <nazwa_grupy/uzytkownika,lista_uprawnien> - zwraca hashmape nazw grup z ich uprawnieniami
	 * @throws Exception
	 */
	private static HashMap<String,List<String>> getRightsList(boolean bForGroup) throws Exception
	{
		log.trace("************ getRightsList(bForGroup="+String.valueOf(bForGroup)+") ************");
		
		// Each id maps to the rights it holds, in rightLevelsTable order; an id that holds none of
		// the rights never becomes a key and so gets no row.
		HashMap<String,List<String>> rightsList = new HashMap<String,List<String>>();

		Set<String> resourceIdsForRight = null;
		String sWhoLog = "";
		String sRightFoundLog = "";
		String sNoRightFoundLog = "";
		
		// bForGroup changes only these log phrases and the listRights query; the map is built the
		// same way for groups and users.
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
		
		log.info("Pobieranie z systemu praw dla "+sWhoLog);
		
		for(String rightLevelName:rightLevelsTable)
		{
			log.info("Pobieranie nazw "+sWhoLog+" posiadajacych prawo "+rightLevelName);
			// There is one Authorization query per right, thirteen per pass, and bForGroup selects
			// whether group ids or user ids are returned.
			resourceIdsForRight = Authorization.listRights(rightLevelName, bForGroup);
			
			if(resourceIdsForRight!=null&&resourceIdsForRight.size()>0)
			{
				log.info(sRightFoundLog+" posiadaja prawo "+rightLevelName);
				for(String sResourceId:resourceIdsForRight)
				{
					if(!Tools.isNullOrEmpty(sResourceId))
					{
						// The ids "admin", "SharkGroup" and "Administrators" are left out of the
						// export entirely, as are null and empty ids.
						if(!sResourceId.equals("admin") && !sResourceId.equals("SharkGroup") && !sResourceId.equals("Administrators"))
						{

							// Ids come from a Set and each right is visited once, so a right is
							// added to an id's list at most once. For example, a group "G"
							// returned for "System" and "System.Reports" ends up with ["System",
							// "System.Reports"].
							if(rightsList.containsKey(sResourceId))
							{
								List<String> rightsForResourceList = rightsList.get(sResourceId);
								rightsForResourceList.add(rightLevelName);
								rightsList.put(sResourceId, rightsForResourceList);
							}
							else
							{
								List<String> rightsForResourceList = new ArrayList<String>();
								rightsForResourceList.add(rightLevelName);
								rightsList.put(sResourceId, rightsForResourceList);
							}
						}
					}
				}
			}
			else
			{
				log.info(sNoRightFoundLog+" nie posiada prawa "+rightLevelName);
			}
		}
		
		return rightsList;
	}
	
	/**
	 * Writes one row per map key at currentRowPos and advances the cursor after each row, so it
	 * must run after the header has moved the cursor to row 1. Row order within a pass follows
	 * HashMap iteration, which is unspecified.
	 */
	private void sendToXLS(WritableSheet rightsSheet, CellView cellView, HashMap<String,List<String>> rightsList, boolean bForGroup) throws Exception
	{
		log.trace("************ sendToXLS(WritableSheet, CellView, HashMap<String, List<String>>, bForGroup="+String.valueOf(bForGroup)+") ************");
		
		int colPos;
		if(rightsList!=null&&rightsList.size()>0)
		{
			Iterator<String> iterator = rightsList.keySet().iterator();
			while(iterator.hasNext())
			{
				String sResourceId = iterator.next();
				//Wypelnij nazwe grupy/uzytkownika
				if(bForGroup)
				{
					// Group names go in column 0 and leave column 1 empty; user names go in column
					// 1 and leave column 0 empty.
					colPos=0;
				}
				else
				{
					colPos=1;
				}
				CUFTools.addCellToXLSSheet(rightsSheet, colPos, currentRowPos, sResourceId, null, cellView);
				colPos++;
				List<String> rightsForResourceList = rightsList.get(sResourceId);
				//Wypelnij uprawnienia
				colPos=2;
				for(String rightLevelName:rightLevelsTable)
				{
					// Every right column gets a cell, so each row is filled from column 2 to 14.
					if(rightsForResourceList.contains(rightLevelName))
					{
						CUFTools.addCellToXLSSheet(rightsSheet, colPos, currentRowPos, "T", null, cellView);
					}
					else
					{
						CUFTools.addCellToXLSSheet(rightsSheet, colPos, currentRowPos, "N", null, cellView);
					}
					colPos++;
				}
				currentRowPos++;
			}
		}
	}
}
