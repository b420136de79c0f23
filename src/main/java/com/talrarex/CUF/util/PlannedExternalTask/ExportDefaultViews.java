/*
 * Writes one XLS sheet that lists, for each user returned by the workflow engine's user
 * administration, the stored language, template, page size and default view. The default view is
 * split into a readable type and subtype by getDefaultViewTypeAndName. The header row has twelve
 * columns in three coloured groups, while each user row fills only the first six. The workbook is
 * created on disk before users are read, so a later failure closes it and deletes the partial
 * file. Errors are logged, not rethrown, and run time is logged on every path.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.util.Tools;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.util.Date;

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

@Deprecated(since = "4.2", forRemoval = true)
public class ExportDefaultViews extends AbstractAdvancedTask 
{
	public static Logger log = Logger.getLogger(ExportDefaultViews.class);
	
	/**
	 * Failures are logged and not rethrown. A file that was already created is closed and
	 * removed.
	 */
	@AdvancedTask(name = "ExportDefaultViewsToXLS", description = "ExportDefaultViewsToXLS_desc",
			cancelable = false, translator = AdvancedTask.Translator.I18N)
	public void ExportDefaultViewsToXLS(
									@TaskParam(name = "pathXls", description = "pathXls_desc")
									String sXLSPath)
	{
		log.info("************ ExportDefaultViewsToXLS(sXLSPath="+sXLSPath+") ************"); //$NON-NLS-1$ //$NON-NLS-2$
		long startTime = new Date().getTime();
		// The File is built again from the path after the backslash conversion below.
		File xls = new File(sXLSPath);
		WorkbookSettings wbs = new WorkbookSettings();
		WritableWorkbook workbook = null;
		WritableFont times12font = null;
		WritableCellFormat times12format = null;
		CellView cellView = null;
		DBManagement dbm = new DBManagement();
		// The user administration is fetched before the try block, so a failure obtaining it is
		// not caught by the handlers below.
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		
		int colPos = 0;
		int rowPos = 0;
		
		try
		{
			sXLSPath = CUFTools.convertBackslashesToSlashes(sXLSPath);
			xls = new File(sXLSPath);
			// Only a path whose last three characters are exactly xls or XLS is accepted. A
			// mixed-case ending such as .Xls goes to the else branch and raises CUFException
			// before any file exists.
			if(sXLSPath.endsWith("xls") || sXLSPath.endsWith("XLS")) //$NON-NLS-1$ //$NON-NLS-2$
			{
				wbs.setEncoding("ISO-8859-2");
				// This creates the file on disk, which is why both catch blocks delete it once
				// workbook is non-null.
				workbook = Workbook.createWorkbook(xls, wbs);
				WritableSheet panelsSheet = workbook.createSheet("Widoki domyślne", 0);
				log.info("Utworzono arkusz do eksportu widokow domyslnych uzytkownikow");
				String[] colIDsDefaultView = {"Użytkownik", "Wersja językowa", "Szablon", "Ilość pozycji na stronie", "Typ widoku domyślnego", "Podtyp widoku domyślnego"};
				String[] colIDsPanel = {"Nazwa panelu", "Opis"}; //$NON-NLS-1$ //$NON-NLS-2$
				String[] colIDsParam = {"Typ parametru", "Nazwa parametru", "Pozycja", "Czy liczyć?"}; //$NON-NLS-1$ //$NON-NLS-2$
				times12font = new WritableFont(WritableFont.TIMES, 12);
				times12font.setBoldStyle(WritableFont.BOLD);
				times12font.setColour(Colour.BLACK);
				cellView = new CellView();
				cellView.setAutosize(true);
				
				// Each header group gets its own format object because only the background
				// differs: aqua for columns 0-5, yellow for 6-7 and orange for 8-11.
				times12format = new WritableCellFormat(times12font);
				times12format.setAlignment(Alignment.CENTRE);
				times12format.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
				times12format.setBackground(Colour.AQUA);
				// colPos is not reset between the three header loops, so the 6 + 2 + 4 labels land
				// in consecutive columns 0 through 11 of row 0.
				for(int i=0; i<colIDsDefaultView.length; i++)
				{
					CUFTools.addCellToXLSSheet(panelsSheet, colPos, 0, colIDsDefaultView[i], times12format, cellView);
					colPos++;
				}
				times12format = new WritableCellFormat(times12font);
				times12format.setAlignment(Alignment.CENTRE);
				times12format.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
				times12format.setBackground(Colour.YELLOW);
				for(int i=0; i<colIDsPanel.length; i++)
				{
					CUFTools.addCellToXLSSheet(panelsSheet, colPos, 0, colIDsPanel[i], times12format, cellView);
					colPos++;
				}
				times12format = new WritableCellFormat(times12font);
				times12format.setAlignment(Alignment.CENTRE);
				times12format.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
				times12format.setBackground(Colour.ORANGE);
				for(int i=0; i<colIDsParam.length; i++)
				{
					CUFTools.addCellToXLSSheet(panelsSheet, colPos, 0, colIDsParam[i], times12format, cellView);
					colPos++;
				}
				log.info("Utworzono naglowki w arkuszu");
				log.info("Pobieranie widokow domyslnych z systemu dla poszczegolnych uzytkownikow");
				String[] userTable = uga.getAllUsers();
				// A null or empty user list raises CUFException after the workbook already exists,
				// so the handler closes it and removes the file.
				if(userTable!=null && userTable.length>0)
				{
					for(String userId : userTable)
					{
						log.info("Pobieranie widoku domyslnego dla uzytkownika "+userId);
						// Each user starts again at column 0. rowPos is raised before writing, so
						// the first user lands on row 1, under the headers in row 0.
						colPos = 0;
						rowPos++;
						String language = dbm.GetUserData(userId, "language");
						String template = dbm.GetUserData(userId, "template");
						String pageSize = dbm.GetUserData(userId, "pageSize");
						String defaultView = dbm.GetUserData(userId, "defaultView"); //$NON-NLS-1$
						//ID uzytkownika
						CUFTools.addCellToXLSSheet(panelsSheet, colPos, rowPos, userId, null, cellView);
						colPos++;
						//wersja jezykowa
						if(Tools.isNullOrEmpty(language) 
								|| language.equalsIgnoreCase("default"))
							language = "Domyślny";
						CUFTools.addCellToXLSSheet(panelsSheet, colPos, rowPos, language, null, cellView);
						colPos++;
						//szablon
						if(Tools.isNullOrEmpty(template))
							template = "talrarex";
						CUFTools.addCellToXLSSheet(panelsSheet, colPos, rowPos, template, null, cellView);
						colPos++;
						//rozmiar strony
						if(Tools.isNullOrEmpty(pageSize) 
								|| pageSize.equalsIgnoreCase("default"))
							pageSize = "Domyślna";
						CUFTools.addCellToXLSSheet(panelsSheet, colPos, rowPos, pageSize, null, cellView);
						colPos++;
						//typ i podtyp widoku domyslnego
						String[] defaultViewConfTab = getDefaultViewTypeAndName(defaultView);
						CUFTools.addCellToXLSSheet(panelsSheet, colPos, rowPos, defaultViewConfTab[0], null, cellView);
						colPos++;
						CUFTools.addCellToXLSSheet(panelsSheet, colPos, rowPos, defaultViewConfTab[1], null, cellView);
						colPos++;
					}
				}
				else
					throw new CUFException("Brak uzytkownikow w systemie");					
				// write must come before close for the collected cells to reach the file.
				workbook.write();
				workbook.close();
				log.info("Eksport widokow domyslnych dla uzytkownikow do pliku "+sXLSPath+" zakonczony sukcesem");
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
			// On a validation failure the file is removed only if createWorkbook had already
			// succeeded.
			if(workbook != null)
			{
				try
				{
					workbook.close();
				}
				catch(Exception ex)
				{
					log.error(e.getMessage(), ex);
				}
				xls.delete();
			}
		}
		catch(Exception e)
		{
			taskLog.error(e.getMessage());
			log.error(e.getMessage(), e);
			try
			{
				// For other failures the file is removed only if it exists. Because close runs
				// first, a failure inside close skips the delete.
				if(workbook!=null && xls!=null && xls.exists())
				{
					log.warn("Blad podczas eksportowania widokow domyslnych dla " +
							"uzytkownikow. Usuwanie niepoprawnie utworzonego pliku xls " +
							"z lokalizacji "+sXLSPath);
					workbook.close();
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
		long stopTime = new Date().getTime();
		log.info("Czas wykonywania zadania zaplanowanego ExportDefaultViewsToXLS: "+ CUFTools.plannedTaskDuration((stopTime - startTime)));
		
	}
	
	/**
	 * Metoda zwracajaca typ i podtyp domyslnego widoku na podstawie ciagu znakow
	 * zapisanego w danych uzytkownika pod kluczem defaultView
	 * @param defaultViewId - ciag znakow zapisany w danych uzytkownika pod kluczem defaultView
	 * @return - stringowe tablica dwuelementowa - na pierwszej pozycji zwracany jest
	 * typ widoku domyslnego, na drugiej podtyp (o ile dla typu istnieja podtypy)
	 * @throws CUFException
	 * @throws Exception
	 */
	private static String[] getDefaultViewTypeAndName(String defaultViewId) throws CUFException, Exception
	{
		// Maps a stored defaultView id to a two-element array of {type label, subtype name}. Exact
		// keywords are compared ignoring case, while the docclass_, link_ and myview_ prefixes are
		// matched case-sensitively.
		log.trace("************ getDefaultViewTypeAndName(defaultViewId="+defaultViewId+") ************");
		String[] defaultViewConfTab = new String[2];
		String defaultViewType = "";
		String defaultViewName = "";
		DBManagement dbm = new DBManagement();
		
		// A null or empty id means the default panel, with an empty subtype.
		if(Tools.isNullOrEmpty(defaultViewId))
		{	//panel domyslny
			defaultViewType = "Domyślny";
			defaultViewName = "";
		}
		else if(defaultViewId.equalsIgnoreCase("admin"))
		{	//administracja
			defaultViewType = "Administracja";
			defaultViewName = "";
		}
		else if(defaultViewId.equalsIgnoreCase("task"))
		{	//skrzynka zadan
			defaultViewType = "Skrzynka zadań";
			defaultViewName = "";
		}
		else if(defaultViewId.equalsIgnoreCase("createprocess"))
		{	//utworz proces
			defaultViewType = "Utwórz proces";
			defaultViewName = "";
		}
		else if(defaultViewId.equalsIgnoreCase("archive"))
		{	//archiwum dokumentow
			defaultViewType = "Archiwum dokumentów";
			defaultViewName = "";
		}
		else if(defaultViewId.equalsIgnoreCase("calendar"))
		{	//moj kalendarz
			defaultViewType = "Mój kalendarz";
			defaultViewName = "";
		}
		else if(defaultViewId.equalsIgnoreCase("searchprocess"))
		{	//znajdz proces
			defaultViewType = "Znajdź proces";
			defaultViewName = "";
		}
		else if(defaultViewId.equalsIgnoreCase("stats"))
		{	//statystyki
			defaultViewType = "Statystyki";
			defaultViewName = "";
		}
		else if(defaultViewId.equalsIgnoreCase("docclasses"))
		{	//klasy dokumentow
			defaultViewType = "Klasy dokumentów";
			defaultViewName = "";
		}
		else if(defaultViewId.startsWith("docclass_"))
		{	//dana klasa dokumentow
			defaultViewType = "Klasa dokumentów";
			// The id after the first underscore is looked up. For example, "docclass_15" has its
			// underscore at index 8, giving "15", whose class name becomes the subtype. When the
			// lookup returns null, the subtype stays empty.
			int startPos = defaultViewId.indexOf("_");
			String docClassId = defaultViewId.substring(startPos+1, defaultViewId.length());
			DocClassTable docClassTable = com.talrarex.database.DBManagement.getDocClass(docClassId);
			if(docClassTable!=null)
				defaultViewName = docClassTable.getDocClassName();
		}
		else if(defaultViewId.equalsIgnoreCase("links"))
		{	//zestawy dokumentow
			defaultViewType = "Zestawy dokumentów";
			defaultViewName = "";
		}
		else if(defaultViewId.startsWith("link_"))
		{	//wybrany link
			defaultViewType = "Zestaw dokumentów";
			int startPos = defaultViewId.indexOf("_");
			String linkId = defaultViewId.substring(startPos+1, defaultViewId.length());
			LinkService linkService = SpringContext.getBean(LinkService.class);
			// A non-numeric suffix such as "link_abc" makes Long.valueOf throw
			// NumberFormatException. That is not a CUFException, so it reaches the caller's
			// general catch.
			Link linkTable = linkService.get(Long.valueOf(linkId));
			if(linkTable!=null)
				defaultViewName = linkTable.getName();
		}
		else if(defaultViewId.equalsIgnoreCase("myviews"))
		{	//moje widoki
			defaultViewType = "Moje widoki";
			defaultViewName = "";
		}
		else if(defaultViewId.startsWith("myview_"))
		{	//wybrany widok
			defaultViewType = "Widok";
			int startPos = defaultViewId.indexOf("_");
			String viewId = defaultViewId.substring(startPos+1, defaultViewId.length());
			UserSearchViewTable viewTable = dbm.getUserSearchView(viewId);
			if(viewTable!=null)
				defaultViewName = viewTable.getViewName();
		}
		else
			throw new CUFException("Nieznany typ widoku domyslnego ("+defaultViewId+")");
		defaultViewConfTab[0] = defaultViewType;
		defaultViewConfTab[1] = defaultViewName;
		return defaultViewConfTab;
	}
	/**
	 * Metoda zwracajaca nazwe typu parametru panelu uzytkownika na podstawie
	 * identyfikatora typu
	 * @param panelParamTypeId - identyfikator typu parametru panelu uzytkownika
	 * @return - nazwa typu parametru panelu uzytkownika
	 * @throws CUFException
	 * @throws Exception
	 */
	private static String getPanelParamTypeName(String panelParamTypeId) 
																			throws CUFException, Exception	
	{
		log.trace("************ getPanelParamTypeName(panelParamTypeId="+panelParamTypeId+") ************");
		String panelParamTypeName = "";
		// Ids are compared ignoring case against ten known panel parameter types, and any other id
		// raises CUFException.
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
