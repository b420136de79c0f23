/*
 * Exports, as a scheduled task, every workflow user's display settings and default view into one
 * sheet of an .xls file, followed by the user's first operation panel and that panel's parameters.
 * The task method writes three coloured header groups in row 0. It then walks the users from
 * Shark's user administration, writing a settings row, a panel row below it and one row per
 * parameter, so each user's block forms a staircase across the column groups.
 * getDefaultViewTypeAndName and getPanelParamTypeName turn stored codes into display labels and
 * throw CUFException for unknown codes. rowPos only grows across users, so blocks never overlap;
 * once the workbook exists, any exception ends the export and the partial file is closed and
 * deleted.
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
import java.util.List;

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
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

/**
 * <p>Klasa do wykonywania eksportu widoków domyślnych 
 * dla użytkownika do arkusza kalkulacyjnego jako planowane zadanie maszynowe</p>
 *
 */
public class ExportDefaultViews extends AbstractAdvancedTask
{
	/**
	 * Static log4j logger shared by the task method and both static helpers; the taskLog used in
	 * the catch blocks comes from AbstractAdvancedTask.
	 */
	public static Logger log = Logger.getLogger(ExportDefaultViews.class);
	
	/**
	 * The annotation names the task and its single path parameter by keys for the I18N translator
	 * and marks the run as not cancelable; the body never checks for cancellation.
	 */
	@AdvancedTask(name = "ExportDefaultViewsToXLS", description = "ExportDefaultViewsToXLS_desc", cancelable = false, translator = AdvancedTask.Translator.I18N)
	public void ExportDefaultViewsToXLS(@TaskParam(name = "pathXls", description = "pathXls_desc") String sXLSPath)
	{
		log.info("************ ExportDefaultViewsToXLS(sXLSPath="+sXLSPath+") ************");
		// Start time in milliseconds; the matching stop time is taken after both catch blocks, so
		// the duration is logged for failed runs as well.
		long startTime = new java.util.Date().getTime();
		
		// The File is built again from the path after backslashes are converted, so the
		// extension check below and the workbook both use the converted path.
		File xls = new File(sXLSPath);
		WorkbookSettings wbs = new WorkbookSettings();
		WritableWorkbook workbook = null;
		WritableFont times12font = null;
		WritableCellFormat times12format = null;
		CellView cellView = null;
		// dbm and uga are created before the try block, so an exception while reaching Shark's
		// user administration here is not handled by the catch blocks below and leaves the method.
		DBManagement dbm = new DBManagement();
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		// OPT and OPTParams are reassigned for every user and panel, so no values carry over from
		// one user to the next.
		OperationPanelTable OPT = null;
		List<OperationPanelParametersTable> OPTParams = null;
		
		// Write cursor: row 0 holds the headers, colPos is reset at the start of each row, and
		// rowPos only increases, one step per user, panel and parameter row.
		int colPos = 0;
		int rowPos = 0;
		
		try
		{
			sXLSPath = CUFTools.convertBackslashesToSlashes(sXLSPath);
			xls = new File(sXLSPath);
			// The check looks at the suffix only and accepts two spellings: "C:\exp\views.xls"
			// becomes "C:/exp/views.xls" and passes, "views.XLS" passes, while "views.Xls" falls
			// to the else branch and throws CUFException before any file is created.
			if (sXLSPath.endsWith("xls") || sXLSPath.endsWith("XLS"))
			{
				// ISO-8859-2 is the Latin-2 character set, which covers the accented letters in
				// the labels and values written below.
				wbs.setEncoding("ISO-8859-2");
				// createWorkbook opens the target file now; the rows added later reach it only
				// when workbook.write() runs at the end of the try block.
				workbook= Workbook.createWorkbook(xls, wbs);
				WritableSheet panelsSheet = workbook.createSheet("Widoki domyślne", 0);
				log.info("Utworzono arkusz do eksportu widokow domyslnych uzytkownikow");
				
				//tworzenie naglowkow w arkuszu
				///////////////////////////////////////////////////////////////////////////////////////////////////////
				String[] colIDsDefaultView = {"Użytkownik","Wersja językowa","Szablon","Ilość pozycji na stronie","Typ widoku domyślnego","Podtyp widoku domyślnego"};
				// Together with colIDsDefaultView these arrays fix the column layout: six settings
				// columns (0–5), two panel columns (6–7) and four parameter columns (8–11). The
				// data loops below reuse their lengths as start offsets.
				String[] colIDsPanel = {"Nazwa panelu", "Opis"};
				String[] colIDsParam = {"Typ parametru", "Nazwa parametru", "Pozycja", "Czy liczyć?"};
				
				// One bold black Times 12 font serves all header groups, and the single autosizing
				// CellView is passed with every cell, both header and data.
				times12font = new WritableFont(WritableFont.TIMES, 12);
				times12font.setBoldStyle(WritableFont.BOLD);
				times12font.setColour(Colour.BLACK);
				cellView = new CellView();
				cellView.setAutosize(true);
				times12format = new WritableCellFormat(times12font);
				times12format.setAlignment(Alignment.CENTRE);
				times12format.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
				times12format.setBackground(Colour.AQUA);
				//naglowki dla widoku domyslnego
				for (int i = 0;i < colIDsDefaultView.length;i++)
				{
					CUFTools.addCellToXLSSheet(panelsSheet, colPos, 0, colIDsDefaultView[i], times12format, cellView);
					colPos++;
				}
				
				// A separate format object per header group gives each group its own background:
				// aqua for the settings columns, yellow here for the panel columns and orange
				// below for the parameter columns.
				times12format = new WritableCellFormat(times12font);
				times12format.setAlignment(Alignment.CENTRE);
				times12format.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
				times12format.setBackground(Colour.YELLOW);
				//naglowki dla panelu uzytkownika
				for (int i = 0;i < colIDsPanel.length;i++)
				{
					// colPos is not reset between the header loops, so after the six settings
					// headers these two land in columns 6 and 7, and the parameter headers land in
					// columns 8 to 11.
					CUFTools.addCellToXLSSheet(panelsSheet, colPos, 0, colIDsPanel[i], times12format, cellView);
					colPos++;
				}
				
				times12format = new WritableCellFormat(times12font);
				times12format.setAlignment(Alignment.CENTRE);
				times12format.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
				times12format.setBackground(Colour.ORANGE);
				//naglowki dla parametrow panelu uzytkownika
				for (int i = 0;i < colIDsParam.length;i++)
				{
					CUFTools.addCellToXLSSheet(panelsSheet, colPos, 0, colIDsParam[i], times12format, cellView);
					colPos++;
				}
				
				log.info("Utworzono naglowki w arkuszu");
				///////////////////////////////////////////////////////////////////////////////////////////////////////
				
				//pobieranie widokow domyslnych dla kazdego uzytkownika
				///////////////////////////////////////////////////////////////////////////////////////////////////////
				log.info("Pobieranie widokow domyslnych z systemu dla poszczegolnych uzytkownikow");
				// An empty user list is treated as an expected condition. It raises CUFException,
				// so it is logged as a warning and the partial file is closed and deleted.
				String[] userTable = uga.getAllUsers();
				
				// A null array from getAllUsers takes the same path as an empty one.
				if(userTable == null || userTable.length == 0)
					throw new CUFException("Brak uzytkownikow w systemie");
				
				for (String userId : userTable)
				{
					log.info("Pobieranie widoku domyslnego dla uzytkownika "+userId);
					// Each user starts a fresh row below everything already written, including the
					// previous user's panel and parameter rows. With one panel and two parameters
					// per user, users land on rows 1, 5, 9 and so on.
					colPos = 0;
					rowPos++;
					// Each setting is read by key. Null or empty values are replaced below by
					// display labels before writing, and so is the word "default" in any case for
					// language and page size.
					String language = dbm.GetUserData(userId, "language");	
					String template = dbm.GetUserData(userId, "template");
					String pageSize = dbm.GetUserData(userId, "pageSize");
					String defaultView = dbm.GetUserData(userId, "defaultView");
					
					//dodanie nazwy uzytkownika
					CUFTools.addCellToXLSSheet(panelsSheet, colPos, rowPos, userId, null, cellView);
					colPos++;
					if(Tools.isNullOrEmpty(language) || language.equalsIgnoreCase("default"))
						language = "Domyślny";
					
					//dodanie wersji jezykowej
					CUFTools.addCellToXLSSheet(panelsSheet, colPos, rowPos, language, null, cellView);
					colPos++;
					// An empty template is shown as "talrarex"; unlike language and page size,
					// there is no "default" check here.
					if(Tools.isNullOrEmpty(template))
						template = "talrarex";
					
					//dodanie wybranego szablonu
					CUFTools.addCellToXLSSheet(panelsSheet, colPos, rowPos, template, null, cellView);
					colPos++;
					if(Tools.isNullOrEmpty(pageSize) || pageSize.equalsIgnoreCase("default"))
						pageSize = "Domyślna";
					
					//dodanie ilosci pozycji na stronie
					CUFTools.addCellToXLSSheet(panelsSheet, colPos, rowPos, pageSize, null, cellView);
					colPos++;
					//dodawanie widoku domyslnego
					String[] defaultViewConfTab = getDefaultViewTypeAndName(defaultView);
					//dodawanie typu widoku domyslnego
					CUFTools.addCellToXLSSheet(panelsSheet, colPos, rowPos, defaultViewConfTab[0], null, cellView);
					colPos++;
					//dodawanie nazwy widoku domyslnego
					CUFTools.addCellToXLSSheet(panelsSheet, colPos, rowPos, defaultViewConfTab[1], null, cellView);
					colPos++;
					
					//sprawdzenie, czy dany uzytkownik posiada przynajmniej jeden panel uzytkownika - jesli tak, to tylko pierwszy bedzie eksportowany do XLS
					log.info("Pobieranie panelu dla uzytkownika "+userId);
					// Only the first panel returned for the user is exported. A null result means
					// the block ends after the settings row.
					OPT = OperationPanelMethods.getFirstOperationPanelForUser(userId);
					if(OPT != null)	
					{
						// The panel goes one row below the settings row, starting at column 6 (the
						// size of the settings group). A user on row 1 gets the panel on row 2 and
						// parameters on rows 3, 4 and so on.
						colPos = colIDsDefaultView.length;
						rowPos++;
						String panelName = OPT.getName();
						String panelDescr = OPT.getDescription();
						
						//dodawanie nazwy panelu
						CUFTools.addCellToXLSSheet(panelsSheet, colPos, rowPos, panelName, null, cellView);
						colPos++;
						//dodawanie opisu panelu
						CUFTools.addCellToXLSSheet(panelsSheet, colPos, rowPos, panelDescr, null, cellView);
						colPos++;
						//pobieranie parametrow panelu
						OPTParams = OperationPanelMethods.getAllOperationPanelParametersForOperationPanel(OPT.getId());
						
						// A null or empty parameter list leaves only the panel row and a log line.
						if(OPTParams != null && OPTParams.size() > 0)
						{
							log.info("Eksport parametrow panelu uzytkownika o nazwie "+panelName);
							for(OperationPanelParametersTable onePanelParam : OPTParams)
							{
								// Null entries are skipped before rowPos advances, so they leave
								// no blank row.
								if(onePanelParam == null)
									continue;
								
								// Each parameter gets its own row starting at column 8, the sum of
								// the settings and panel group sizes (6 + 2).
								colPos = colIDsDefaultView.length + colIDsPanel.length;
								rowPos++;
								String paramType = onePanelParam.getType();
								String paramName = onePanelParam.getName();
								Long lParamPosition = onePanelParam.getPosition();
								String paramPosition = "";
								Boolean bParamIsCount = onePanelParam.getIs_count();
								String paramIsCount = "";
								// The stored type code is swapped for its display label; an
								// unknown code throws CUFException and aborts the export here.
								paramType = getPanelParamTypeName(paramType);
								
								//dodawanie typu parametru panelu uzytkownika
								CUFTools.addCellToXLSSheet(panelsSheet, colPos, rowPos, paramType, null, cellView);
								colPos++;
								//dodawanie nazwy parametru panelu uzytkownika
								CUFTools.addCellToXLSSheet(panelsSheet, colPos, rowPos, paramName, null, cellView);
								colPos++;
								//dodawanie pozycji parametru panelu uzytkownika
								if(lParamPosition != null)
									paramPosition = lParamPosition.toString();
								else
									paramPosition = "0";
								
								// A missing position is written as "0", the same text as a stored
								// position of zero.
								CUFTools.addCellToXLSSheet(panelsSheet, colPos, rowPos, paramPosition, null, cellView);
								colPos++;
								//dodawanie informacji, czy parametr ma byc wliczany do wyniku
								if(bParamIsCount != null && bParamIsCount)
									paramIsCount = "tak";
								else
									paramIsCount = "nie";
								
								// Only an explicit TRUE yields "tak"; false and null both yield
								// "nie".
								CUFTools.addCellToXLSSheet(panelsSheet, colPos, rowPos, paramIsCount, null, cellView);
								colPos++;
							}
						}
						else
							log.info("Panel uzytkownika o nazwie "+panelName+" nie posiada parametrow");
					}
					else
						log.info("Uzytkownik "+userId+" nie posiada panelu uzytkownika");
				}
				///////////////////////////////////////////////////////////////////////////////////////////////////////
				
				workbook.write();
				// write() puts the collected rows into the file and close() ends it. Both calls
				// are inside the try, so a failure here also sends the partial file to the cleanup
				// below.
				workbook.close();
				log.info("Eksport widokow domyslnych dla uzytkownikow do pliku "+sXLSPath+" zakonczony sukcesem");
			}
			else
				throw new CUFException("Sciezka do pliku postaci "+sXLSPath+" nie odnosi sie do pliku xls");
		}
		catch(CUFException e)
		{
			// Expected failures are logged only as a warning. For a rejected extension, workbook
			// is still null, so nothing is closed or deleted. When there are no users, or a view
			// or parameter type is unknown, the file exists and is removed.
			taskLog.error(e.getMessage());
			log.warn(e.getMessage());
			if(workbook != null)
			{
				try
				{
					workbook.close();
				}
				catch(Exception ex)
				{
					// The original message is logged with the close failure's stack trace, and the
					// delete below is still attempted.
					log.error(e.getMessage(), ex);
				}
				xls.delete();
			}
		}
		catch(Exception e)
		{
			// Any other failure is logged with its stack trace before the cleanup.
			taskLog.error(e.getMessage());
			log.error(e.getMessage(), e);
			try
			{
				//usuwanie nie w pelni poprawnie utworzonego pliku xls
				if(workbook != null && xls != null && xls.exists())
				{
					log.warn("Blad podczas eksportowania widokow domyslnych dla uzytkownikow. Usuwanie niepoprawnie utworzonego pliku xls z lokalizacji "+sXLSPath);
					// workbook.close() runs before delete so the file handle is released. A file
					// that createWorkbook did not open (workbook null) is not deleted.
					workbook.close();
					xls.delete();
					log.info("Niepoprawnie utworzony plik xls zostal usuniety");
				}
			}
			catch(Exception ex)
			{
				// Logs the cleanup failure's message to the task log and the original exception
				// message together with the stack trace of the cleanup failure.
				taskLog.error(ex.getMessage());
				log.error(e.getMessage(), ex);
			}
		}
		// plannedTaskDuration formats the elapsed milliseconds for the closing log line.
		long stopTime = new java.util.Date().getTime();
		log.info("Czas wykonywania zadania zaplanowanego ExportDefaultViewsToXLS: "+CUFTools.plannedTaskDuration((stopTime - startTime)));
	}
	
	/**
	 * <p>Metoda zwracajaca tablice, ktorej komorka o indeksie zero przechowuje
	 * nazwe typu domyslnego widoku na podstawie identyfikatora, a komorka o indeksie jeden
	 * przechowuje nazwe elementu, do ktorego kieruje widok domyslny (jesli wystepuje)</p>
	 * 
	 * @param defaultViewId - identyfikator wybranego widoku domyslnego
	 * @return tablica zawierajaca nazwy typu oraz nazwe elementu widoku domyslnego
	 * @throws CUFException 
	 * @throws Exception
	 * 
	 */
	private static String[] getDefaultViewTypeAndName(String defaultViewId) throws CUFException, Exception
	{
		log.trace("************ getDefaultViewTypeAndName(defaultViewId="+defaultViewId+") ************");
		// Cell 0 receives the display label of the view type. Cell 1 receives the name of the
		// element the view points to, or an empty string when the type has no target or the lookup
		// finds nothing.
		String[] defaultViewConfTab = new String[2];
		String defaultViewType = "";
		String defaultViewName = "";
		// dbm is used only for the link and saved-view lookups; document classes are read through
		// a static DBManagement method.
		DBManagement dbm = new DBManagement();
		
		// A user with no stored view is shown with the generic default label.
		if(Tools.isNullOrEmpty(defaultViewId))
		{
			defaultViewType = "Domyślny";
			defaultViewName = "";
		}
		else if(defaultViewId.equalsIgnoreCase("admin"))
		{
			// Fixed view ids are matched ignoring case, so "Admin" also maps here. The prefixed
			// forms below use startsWith and must be lowercase.
			defaultViewType = "Administracja";
			defaultViewName = "";
		}
		else if(defaultViewId.equalsIgnoreCase("task"))
		{
			defaultViewType = "Skrzynka zadań";
			defaultViewName = "";
		}
		else if(defaultViewId.equalsIgnoreCase("createprocess"))
		{
			defaultViewType = "Utwórz proces";
			defaultViewName = "";
		}
		else if(defaultViewId.equalsIgnoreCase("archive"))
		{
			defaultViewType = "Archiwum dokumentów";
			defaultViewName = "";
		}
		else if(defaultViewId.equalsIgnoreCase("calendar"))
		{
			defaultViewType = "Mój kalendarz";
			defaultViewName = "";
		}
		else if(defaultViewId.equalsIgnoreCase("searchprocess"))
		{
			defaultViewType = "Znajdź proces";
			defaultViewName = "";
		}
		else if(defaultViewId.equalsIgnoreCase("stats"))
		{
			defaultViewType = "Statystyki";
			defaultViewName = "";
		}
		else if(defaultViewId.equalsIgnoreCase("docclasses"))
		{
			defaultViewType = "Klasy dokumentów";
			defaultViewName = "";
		}
		else if(defaultViewId.startsWith("docclass_"))
		{
			// For "docclass_<id>", the text after the first underscore is the id; for example,
			// "docclass_42" gives "42". If no class is found, the name cell stays empty.
			defaultViewType = "Klasa dokumentów";
			
			int startPos = defaultViewId.indexOf("_");
			String docClassId = defaultViewId.substring(startPos + 1, defaultViewId.length());
			DocClassTable docClassTable = DBManagement.getDocClass(docClassId);
			if(docClassTable != null)
				defaultViewName = docClassTable.getDocClassName();
		}
		else if(defaultViewId.equalsIgnoreCase("links"))
		{
			defaultViewType = "Zestawy dokumentów";
			defaultViewName = "";
		}
		else if(defaultViewId.startsWith("link_"))
		{
			defaultViewType = "Zestaw dokumentów";
			
			// indexOf finds the first underscore, so an id that itself contains underscores stays
			// whole: "link_a_b" gives "a_b".
			int startPos = defaultViewId.indexOf("_");
			String linkId = defaultViewId.substring(startPos + 1, defaultViewId.length());
			LinkTable linkTable = dbm.getLink(linkId);
			if(linkTable != null)
				defaultViewName = linkTable.getLinkName();
		}
		else if(defaultViewId.equalsIgnoreCase("myviews"))
		{
			defaultViewType = "Moje widoki";
			defaultViewName = "";
		}
		else if(defaultViewId.startsWith("myview_"))
		{
			defaultViewType = "Widok";
			
			int startPos = defaultViewId.indexOf("_");
			String viewId = defaultViewId.substring(startPos + 1, defaultViewId.length());
			// A saved search view is looked up by the text after "myview_"; a missing view leaves
			// the name empty.
			UserSearchViewTable viewTable = dbm.getUserSearchView(viewId);
			if(viewTable != null)
				defaultViewName = viewTable.getViewName();
		}
		else if(defaultViewId.equalsIgnoreCase("operationPanel"))
		{
			defaultViewType = "Panel użytkownika";
			defaultViewName = "";
		}
		else
			throw new CUFException("Nieznany typ widoku domyslnego ("+defaultViewId+")");
		
		// Only matched ids reach this point. Anything else, including an unmatched prefix such as
		// "Link_7", has already thrown CUFException, which the task treats as fatal for the whole
		// export.
		defaultViewConfTab[0] = defaultViewType;
		defaultViewConfTab[1] = defaultViewName;
		
		return defaultViewConfTab;
	}
	
	/**
	 * <p>Pobieranie nazwy typu parametru (nazwy przyjaznej) dla parametru z panelu
	 * uzytkownika na podstawie przechowywanego identyfikatora</p>
	 * 
	 * @param panelParamTypeId - identyfikator (wartosc kodowa) przechowywanego typu parametru z panelu uzytkownika
	 * @return nazwa typu parametru panelu uzytkownika (przyjazna, do wyswietlania)
	 * @throws CUFException
	 * @throws Exception 
	 * 
	 */
	private static String getPanelParamTypeName(String panelParamTypeId) throws CUFException, Exception
	{
		log.trace("************ getPanelParamTypeName(panelParamTypeId="+panelParamTypeId+") ************");
		String panelParamTypeName = "";
		// Parameter codes are bare words without an id suffix and are compared ignoring case.
		// Singular and plural forms map to different labels ("myview" versus "myviews"), "process"
		// exists only here and not among the default view ids, and any other code throws
		// CUFException.
		if(panelParamTypeId.equalsIgnoreCase("myviews"))
			panelParamTypeName = "Moje widoki";
		else if(panelParamTypeId.equalsIgnoreCase("links"))
			panelParamTypeName = "Zestawy dokumnetów";
		else if(panelParamTypeId.equalsIgnoreCase("createprocess"))
			panelParamTypeName = "Utwórz proces";
		else if(panelParamTypeId.equalsIgnoreCase("archive"))
			panelParamTypeName = "Archiwum dokumentów";
		else if(panelParamTypeId.equalsIgnoreCase("myview"))
			panelParamTypeName = "Widok";
		else if(panelParamTypeId.equalsIgnoreCase("task"))
			panelParamTypeName = "Skrzynka zadań";
		else if(panelParamTypeId.equalsIgnoreCase("docclasses"))
			panelParamTypeName = "Klasy dokumentów";
		else if(panelParamTypeId.equalsIgnoreCase("docclass"))
			panelParamTypeName = "Klasa dokumentów";
		else if(panelParamTypeId.equalsIgnoreCase("link"))
			panelParamTypeName = "Zestaw dokumnetów";
		else if(panelParamTypeId.equalsIgnoreCase("process"))
			panelParamTypeName = "Proces";
		else
			throw new CUFException("Nieznany typ parametru w panelu uzytkownika ("+panelParamTypeId+")");
		
		return panelParamTypeName;
	}

}
