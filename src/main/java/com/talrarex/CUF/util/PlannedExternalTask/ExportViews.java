package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewProtectionTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.variableDistinguish.VariableDistinguishDB;
import com.talrarex.database.variableDistinguish.VariableDistinguishTable;
import com.talrarex.util.Tools;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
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
 * Obiekt zadania zaplanowanego tworzacego plik xls, do ktorego eksportowane sa
 * widoki wyszukiwania wszystkich uzytkownikow systemu
 * 
 * <p>
 * Parametry:
 * <ol>
 * <li>pathXls - sciezka pliku xls (musi konczyc sie na "xls" lub "XLS")</li>
 * </ol>
 */
public class ExportViews extends AbstractAdvancedTask {

	/**
	 * Obiekt Logera
	 */
	public static Logger log = Logger.getLogger(ExportViews.class);

	/**
	 * Tworzy plik xls, do ktorego eksportowane sa widoki wszystkich uzytkownikow
	 * w systemie.
	 * 
	 * <p>
	 * Do pliku xls eksportowane sa:
	 * <ul>
	 * <li>Dane widokow</li>
	 * <li>Zmienne widokow</li>
	 * <li>Formatowanie zmiennych widokow</li>
	 * <li>Udostepnienia widokow</li>
	 * </ul>
	 * 
	 * @param sXLSPath
	 *            sciezka do pliku xls
	 */
	@AdvancedTask(name = "ExportViewsToXLS", description = "ExportViewsToXLS_desc", cancelable = false, translator = AdvancedTask.Translator.I18N)
	public void ExportViewsToXLS(@TaskParam(name = "pathXls", description = "pathXls_desc") String sXLSPath) {

		log.info("************ ExportViewsToXLS(sXLSPath=" + sXLSPath + ") ************");
		// This start time is paired with the stop time at the end of the method to log the task
		// duration. It is taken before the try block, so failed runs are timed too.
		long startTime = new Date().getTime();
		
		/* docelowy plik XLS */
		File xls = new File(sXLSPath);
		/* ustawienia zeszytu XLS */
		WorkbookSettings wbs = new WorkbookSettings();
		
		/* zasoby do obslugi formatowania arkusza XLS */
		WritableWorkbook workbook = null;
		WritableFont times12font = null;
		WritableCellFormat times12format = null;
		CellView cellView = null;
		
		// The column position is never reset between the four header loops. The headers therefore
		// fill columns 0 to 25 in one row: 9 view, 7 variable, 8 formatting and 2 sharing columns.
		int columnPos = 0;
		// Row 0 holds the headers. Every data row increments this counter before writing, so the
		// first data row is 1, and each view, variable, format or share adds exactly one row.
		int rowPos = 0;
		
		/* zasoby potrzebne do pobierania widokow i uzytkownikow */
		DBManagement dbm = new DBManagement();
		// This lookup happens outside the try block. Any exception it throws goes to the caller
		// and skips the task-log reporting below.
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		
		/* lista widokow */
		ArrayList<UserSearchViewTable> userViews = null;
		
		try {
			
			/* znormalizowana sciezka do pliku */
			sXLSPath = CUFTools.convertBackslashesToSlashes(sXLSPath);
			xls = new File(sXLSPath);
			// The suffix check runs on the path after backslashes become slashes, and it is
			// case-sensitive. Only a path ending exactly in "xls" or "XLS" passes, so "Xls" is
			// rejected. There is no check for a dot, so "dataxls" is accepted.
			if(!sXLSPath.endsWith("xls") && !sXLSPath.endsWith("XLS")) {
				
				/* zla sciezka do pliku xls */
				throw new CUFException("Sciezka do pliku postaci " + sXLSPath + " nie odnosi sie do pliku xls");
				
			}
			
			/* ustawienie kodowania znakow strony */
			wbs.setEncoding("ISO-8859-2");

			/* utworzenie Workbooka */	
			workbook = Workbook.createWorkbook(xls, wbs);

			/* utworzenie arkusza w zeszycie */
			WritableSheet viewsSheet = workbook.createSheet("Widoki", 0);

			log.info("Utworzono arkusz do eksportu zadan zaplanowanych");

			/* tworzenie tablicy kolumn z identyfikatorami (do naglowkow) */
			/* widoki */
			String[] colIDsView = {"Nazwa widoku", "Opis", "Właściciel", "Poziom dostępu", "Źródło",
					"Otwórz filtr wyników", "Pokaż wyniki wyszukiwania", "Akceptacja grupowa", "Wartości"};
			/* zmienne */
			String[] colIDsVariable = {"Id zmiennej", "Aktywna", "Pozycja", "Sortuj", "Od", "Do", "Pomijaj wielkość liter"};
			/* formatowanie zmiennych */
			String[] colIDsVariableFormat = {"Nazwa zmiennej (format)", "Id zmiennej (format)", "Wartość zmiennej od",
					"Wartość zmiennej do", "Ścieżka do obrazu", "Sposób wyświetlania", "Format wyświetlania", "Kolor tekstu"};
			/* udostepnienie */
			String[] colIDsProtection = {"Grupa", "Login / Nazwa grupy"};

			/* ustawienia ogolne czcionki */
			times12font = new WritableFont(WritableFont.TIMES, 12);
			times12font.setBoldStyle(WritableFont.BOLD);
			times12font.setColour(Colour.BLACK);

			// A single autosize cell view is passed with every cell, header or data, so column
			// widths follow their content.
			cellView = new CellView();
			cellView.setAutosize(true);
			
			/* ustawienia z kolorem niebieskim (dla informacji o widokach) */
			times12format = new WritableCellFormat(times12font);
			times12format.setAlignment(Alignment.CENTRE);
			times12format.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
			times12format.setBackground(Colour.AQUA);

			for(int i=0; i<colIDsView.length; i++) {
				
				/* dodanie komorki do arkusza */
				CUFTools.addCellToXLSSheet(viewsSheet, columnPos, 0, colIDsView[i], times12format, cellView);
				
				/* inkrementacja pozycji kolumny */
				columnPos++;

			} // for(int i=0; i<colIDsView.length; i++)
			
			/* ustawienia z kolorem zoltym (dla informacji o zmiennych) */
			times12format = new WritableCellFormat(times12font);
			times12format.setAlignment(Alignment.CENTRE);
			times12format.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
			times12format.setBackground(Colour.YELLOW);

			for(int i=0; i<colIDsVariable.length; i++) {
				
				/* dodanie komorki do arkusza */
				CUFTools.addCellToXLSSheet(viewsSheet, columnPos, 0, colIDsVariable[i], times12format, cellView);
				
				/* inkrementacja pozycji kolumny */
				columnPos++;

			} // for(int i=0; i<colIDsVariable.length; i++)
			
			/* ustawienia z kolorem pomaranczowym (dla informacji o formatowaniu zmiennych) */
			times12format = new WritableCellFormat(times12font);
			times12format.setAlignment(Alignment.CENTRE);
			times12format.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
			times12format.setBackground(Colour.ORANGE);

			for(int i=0; i<colIDsVariableFormat.length; i++) {
				
				/* dodanie komorki do arkusza */
				CUFTools.addCellToXLSSheet(viewsSheet, columnPos, 0, colIDsVariableFormat[i], times12format, cellView);
				
				/* inkrementacja pozycji kolumny */
				columnPos++;

			} // for(int i=0; i<colIDsVariableFormat.length; i++)
			
			/* ustawienia z kolorem zielonym (dla informacji o udostepnieniach) */
			times12format = new WritableCellFormat(times12font);
			times12format.setAlignment(Alignment.CENTRE);
			times12format.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
			times12format.setBackground(Colour.LIGHT_GREEN);

			for(int i=0; i<colIDsProtection.length; i++) {
				
				/* dodanie komorki do arkusza */
				CUFTools.addCellToXLSSheet(viewsSheet, columnPos, 0, colIDsProtection[i], times12format, cellView);
				
				/* inkrementacja pozycji kolumny */
				columnPos++;

			} // for(int i=0; i<colIDsProtection.length; i++)

			log.info("Utworzono naglowki w arkuszu");
			
			log.info("Pobieranie widokow z systemu");
			/* pobranie tabeli z uzytkownikami */
			String[] userTable = uga.getAllUsers();
			
			// If there are no users, the task stops with a data error. At this point the workbook
			// file has already been created; the CUFException handler closes and deletes it.
			if(userTable==null || userTable.length==0) {
				
				throw new CUFException("Brak uzytkownikow w systemie");
				
			}
			
			/* dla kazdego uzytkownika w systemie */
			for(String userId : userTable) {
				
				log.info("Pobieranie widokow dla uzytkownika " + userId);
				
				userViews = dbm.GetAllUserSearchViewsForUser(userId);
				
				// A user with no views produces no rows at all. Only a log line records them.
				if(userViews==null || userViews.size()<=0) {
					
					log.info("Uzytkownik " + userId + " nie posiada zadnych widokow");
					continue;
					
				} // if(userViews==null || userViews.size()<=0)
				
				/* dla kazdego widoku uzytkownika */
				for(UserSearchViewTable userView : userViews) {
					
					// Null views are skipped before the row counter moves, so they leave no empty
					// row.
					if(userView == null) {
						
						continue;
						
					} // if(userView == null)
					
					/* zerowanie pozycji kolumny */
					columnPos = 0;
					/* inkrementacja pozycji wiersza */
					rowPos++;
					
					/* identyfikacja danych widoku */
					String viewName = userView.getViewName();
					// Each view starts a new row at column 0. Its variables, formats and shares
					// then follow, each on its own row below the view row. Each of those rows is
					// shifted to its own column block: 9 for variables, 16 for formatting and 24
					// for sharing. This creates a stair-step layout in which no two record types
					// share a row.
					String viewDescr = userView.getViewDescr();
					String accessLevel = userView.getAccessLevelName();
					String source = userView.getSourceName();
					String formOnResult = userView.getShowFormOnResult();
					String searchResultsOn = userView.getShowSearchResultOnResult();
					String groupAcceptance = userView.getAcceptManyTasks();
					String values = userView.getValues();
					// The view id is turned into a string once. It is then used as the key for the
					// variable, formatting and sharing lookups.
					String viewId = userView.getId().toString();
					
					/* dodanie nazwy widoku */
					CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, viewName, null, cellView);
					columnPos++;
					
					/* dodanie opisu widoku */
					CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, viewDescr, null, cellView);
					columnPos++;
					
					/* dodanie informacji o wlasnicielu */
					CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, userId, null, cellView);
					columnPos++;
					
					/* dodanie poziomu dostepu widoku (jak go czyta ImportViews) */
					if("public".equalsIgnoreCase(accessLevel)) {
						accessLevel = "Publiczny";
					} else if("private".equalsIgnoreCase(accessLevel)) {
						accessLevel = "Prywatny";
					}
					CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, accessLevel, null, cellView);
					columnPos++;
					
					/* dodanie zrodla */
					CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, source, null, cellView);
					columnPos++;
					
					// Only a case-insensitive "true" becomes "tak". Null, empty or any other text
					// is written as "nie". The two flags below follow the same rule.
					if(formOnResult != null && formOnResult.equalsIgnoreCase("true")) {
						
						formOnResult = "tak";
						
					} else {
						
						formOnResult = "nie";
						
					} //else -> if(formOnResult != null && formOnResult.equalsIgnoreCase("true"))
					
					/* dodanie opcji otwarcia filtru wynikow */
					CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, formOnResult, null, cellView);
					columnPos++;
					
					if(searchResultsOn != null && searchResultsOn.equalsIgnoreCase("true")) {
						
						searchResultsOn = "tak";
						
					} else {
						
						searchResultsOn = "nie";
						
					} //else -> if(searchResultsOn != null && searchResultsOn.equalsIgnoreCase("true"))
					
					/* dodanie opcji pokazania wynikow wyszukiwania */
					CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, searchResultsOn, null, cellView);
					columnPos++;
					
					if(groupAcceptance != null && groupAcceptance.equalsIgnoreCase("true")) {
						
						groupAcceptance = "tak";
						
					} else {
						
						groupAcceptance = "nie";
						
					} //else -> if(groupAcceptance != null && groupAcceptance.equalsIgnoreCase("true"))
					
					/* dodanie opcji akcpetacji grupowej */
					CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, groupAcceptance, null, cellView);
					columnPos++;
					
					/* dodanie wartosci widoku */
					CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, values, null, cellView);
					columnPos++;
					
					/* pobranie informacji o wszystkich zmiennych w danym widoku */
					ArrayList<AdvanceSearchVariableTable> variablesInView = dbm.GetAllAdvanceSearchVariableInView(viewId);
					
					if(variablesInView==null || variablesInView.size()<=0) {
						
						log.info("Brak zmiennych w widoku o nazwie " + viewName);
						
					} else {
						
						log.info("Eksport informacji o zmiennych widoku o nazwie " + viewName);
						
						/* dla kazdej zmiennej w widoku */
						for(AdvanceSearchVariableTable oneVariableInView : variablesInView) {
							
							// Null variables are skipped without using a row. Each variable row
							// starts at column 9, the first variable column, whatever the view row
							// left behind.
							if(oneVariableInView == null) {
								
								continue;
								
							} // if(oneVariableInView == null)
							
							/* zerowanie pozycji kolumny */
							columnPos = colIDsView.length;
							/* inkrementacja pozycji wiersza */
							rowPos++;
							
							/* identyfikacja danych zmiennej */
							String variableId = oneVariableInView.getName();
							String active = oneVariableInView.getActive();
							String position = oneVariableInView.getPosition();
							String sortType = oneVariableInView.getSortType();
							String valueFrom = oneVariableInView.getValue();
							String valueTo = oneVariableInView.getValue2();
							String ignoreCase = oneVariableInView.getUppercase();
							
							/* dodanie identyfikatora zmiennej */
							CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, variableId, null, cellView);
							columnPos++;
							
							// The system variables procDefId, onlyLoggedUserTask and
							// onlyActiveTask keep their stored active value unchanged. For all
							// other variables, any non-empty value, not just "true", is shown as
							// "tak".
							if(!variableId.equalsIgnoreCase("procDefId")
									&& !variableId.equalsIgnoreCase("onlyLoggedUserTask")
									&& !variableId.equalsIgnoreCase("onlyActiveTask")) {
								
								if(!Tools.isNullOrEmpty(active)) {
									
									active = "tak";
									
								} else {
									
									active = "nie";
									
								} //else -> if(!Tools.isNullOrEmpty(active))
								
							} //if( ! zmienna systemowa )
							
							/* dodanie informacji, czy aktywna */
							CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, active, null, cellView);
							
							columnPos++;
							
							// For ordinary variables, an empty position or the value "999" is
							// shown as "brak". System variables always write their raw position.
							if(!variableId.equalsIgnoreCase("procDefId")
								&& !variableId.equalsIgnoreCase("onlyLoggedUserTask")
								&& !variableId.equalsIgnoreCase("onlyActiveTask")
								&& (Tools.isNullOrEmpty(position) || position.equalsIgnoreCase("999"))) {
								
								position = "brak";
								
							} // if(! zmienna systemowa oraz pozycja pusta lub 999)
							
							/* dodanie pozycji zmiennej */
							CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, position, null, cellView);
							
							columnPos++;
							
							if(!variableId.equalsIgnoreCase("procDefId")
									&& !variableId.equalsIgnoreCase("onlyLoggedUserTask")
									&& !variableId.equalsIgnoreCase("onlyActiveTask")) {
								
								// Only "asc" and "desc" are translated, case-insensitively. Any
								// other value, including empty, becomes "brak" for ordinary
								// variables. System variables keep their raw sort value.
								if(!Tools.isNullOrEmpty(sortType)
										&& sortType.equalsIgnoreCase("asc")) {
									
									sortType = "Rosnąco";
									
								} else if(!Tools.isNullOrEmpty(sortType)
										&& sortType.equalsIgnoreCase("desc")) {
									
									sortType = "Malejąco";
									
								} else { // if(!Tools.isNullOrEmpty(sortType) && sortType.equalsIgnoreCase("asc"))
									
									sortType = "brak";
									
								} // else -> if(!Tools.isNullOrEmpty(sortType) && sortType.equalsIgnoreCase("asc"))
								
							} //if( ! zmienna systemowa )
							
							/* dodanie sortowania zmiennej */
							CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, sortType, null, cellView);
							columnPos++;
							
							/* dodanie wartosci od */
							CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, valueFrom, null, cellView);
							columnPos++;
							
							/* dodanie wartosci do */
							CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, valueTo, null, cellView);
							columnPos++;
							
							// The stored value for ignoring case is the text "on", not "true".
							// Anything else, including null, gives "nie".
							if(ignoreCase != null && ignoreCase.equalsIgnoreCase("on")) {
								
								ignoreCase = "tak";
								
							} else { // if(ignoreCase != null && ignoreCase.equalsIgnoreCase("on"))
								
								ignoreCase = "nie";
								
							} // else -> if(ignoreCase != null && ignoreCase.equalsIgnoreCase("on"))
							
							/* dodanie informacji o ignorowaniu wielkosci liter */
							CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, ignoreCase, null, cellView);
							columnPos++;
							
						} // for(AdvanceSearchVariableTable oneVariableInView : variablesInView)
						
					} // else -> if(variablesInView==null || variablesInView.size()<=0) 
					
					/* pobranie informacji o wszystkich zmiennych (formatowaniu) w danym widoku */
					List<VariableDistinguishTable> variablesFormatting = VariableDistinguishDB.getAllVariablesDistinguish(viewId);
					
					if(variablesFormatting==null || variablesFormatting.size()<=0) {
						
						log.info("Brak formatowania zmiennych dla widoku o nazwie " + viewName);
						
					} else {
					
						log.info("Eksport formatow zmiennych widoku o nazwie " + viewName);

						/* dla kazdego formatowania zmiennej w widoku */
						for(VariableDistinguishTable variableFormatting : variablesFormatting) {
							
							// Null formatting entries are skipped without a row. Formatting rows
							// always start at column 16 (9 + 7), even if the view had no
							// variables.
							if(variableFormatting == null) {
								
								continue;
								
							} // if(variableFormatting == null)
							
							/* ustawienie pozycji kolumny na pierwsza kolumne formatowania
							 * (niezaleznie od tego, czy wczesniej eksportowano zmienne widoku)
							 */
							columnPos = colIDsView.length + colIDsVariable.length;
							
							/* inkrementacja pozycji wiersza */
							rowPos++;
							
							/* identyfikacja danych formatowania zmiennej */
							String variableName = variableFormatting.getVariableName();
							String variableId = variableFormatting.getVariableId();
							String valueFrom = variableFormatting.getVariableValue();
							String valueTo = variableFormatting.getVariableValue2();
							String imagePath = variableFormatting.getImagePath();
							String display = variableFormatting.getVariableViewType();
							String format = variableFormatting.getVariableFormat();
							String textColor = variableFormatting.getColor();
							
							/* dodanie nazwy zmiennej */
							CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, variableName, null, cellView);
							columnPos++;
							
							/* dodanie identyfikatora zmiennej */
							CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, variableId, null, cellView);
							columnPos++;
							
							/* dodanie wartosci od */
							CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, valueFrom, null, cellView);
							columnPos++;
							
							/* dodanie wartosci do */
							CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, valueTo, null, cellView);
							columnPos++;
							
							/* dodanie sciezki do pliku obrazu */
							CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, imagePath, null, cellView);
							columnPos++;
							
							/* dodanie informacji o sposobie wyswietlenia */
							CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, display, null, cellView);
							columnPos++;
							
							/* dodanie informacji o formacie wyswietlenia */
							CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, format, null, cellView);
							columnPos++;
							
							/* dodanie informacji o kolorze tekstu */
							CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, textColor, null, cellView);
							columnPos++;
							
						} // for(VariableDistinguishTable variableFormatting : variablesFormatting)
						
					} // else -> if(variablesFormatting==null || variablesFormatting.size()<=0)
					
					/* pobranie informacji o tym, komu dany widok jest udostepniony */
					ArrayList<UserSearchViewProtectionTable> viewProtections = dbm.getUserSearchViewProtection(viewId);
					
					if(viewProtections==null || viewProtections.size()<=0) {
						
						log.info("Widok o nazwie " + viewName + " nie zostal udostepniony");
						
					} else {
						
						log.info("Eksport informacji o dostepie do widoku o nazwie " + viewName);

						/* dla kazdego udostepnienia danego widoku */
						for(UserSearchViewProtectionTable viewProtection : viewProtections) {
							
							// Null share entries are skipped. Share rows always start at column 24
							// (9 + 7 + 8).
							if(viewProtection == null) {
								
								continue;
								
							} // if(viewProtection == null)
							
							/* ustawienie pozycji kolumny na pierwsza kolumne udostepnien
							 * (niezaleznie od tego, czy wczesniej eksportowano zmienne lub formatowanie)
							 */
							columnPos = colIDsView.length + colIDsVariable.length + colIDsVariableFormat.length;
							/* inkrementacja pozycji wiersza */
							rowPos++;
							
							/* identyfikacja danych udostepnienia */
							String isGroup = viewProtection.getIsGroup();
							String resourceId = viewProtection.getShareUserId();
							
							// "tak" means the share is for a group, so the next cell holds a group
							// name. "nie" means it holds a user login.
							if(isGroup != null && isGroup.equalsIgnoreCase("true")) {
								
								isGroup = "tak";
								
							} else { // if(isGroup != null && isGroup.equalsIgnoreCase("true"))
								
								isGroup = "nie";
								
							} // else -> if(isGroup != null && isGroup.equalsIgnoreCase("true"))
							
							/* dodanie informacji, czy udostepniane wg kryterium grupa/uzytkownik */
							CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, isGroup, null, cellView);
							columnPos++;
							
							/* dodanie udostepnionej nazwy grupy lub loginu uzytkownika */
							CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, resourceId, null, cellView);
							columnPos++;
							
						} // for(UserSearchViewProtectionTable viewProtection : viewProtections)
						
					} // else -> if(viewProtections==null || viewProtections.size()<=0)
					
				} // for(UserSearchViewTable userView : userViews) 
				
			} // for(String userId : userTable)
			
			/* zapis danych i zamkniecie strumienia */
			workbook.write(); 
			workbook.close();
			
			log.info("Eksport widokow do pliku " + sXLSPath + " zakonczony sukcesem");

		} catch(CUFException e) {
			
			/* blad spowodowany tym, ze dane sa niepoprawne (np brak uzytkownikow lub zla sciezka do pliku xls)*/
			taskLog.error(e.getMessage());
			// Bad input is reported to the task log as an error but logged here only as a warning,
			// without a stack trace.
			log.warn(e.getMessage());
			
			/* zamkniecie i usuniecie utworzonego juz pliku xls */
			if(workbook != null) {
				try {
					workbook.close();
					xls.delete();
				} catch (Exception ex) {
					log.error(ex.getMessage(), ex);
				}
			}
			
		} catch(Exception e) {
			
			/* nieoczekiwany blad programu (technologii) */
			taskLog.error(e.getMessage());
			log.error(e.getMessage(), e);
			
			try {
				
				// Unexpected failures remove the partly written file. The workbook is closed
				// first, and then the file is deleted.
				if(workbook != null && xls != null && xls.exists()) {
					
					log.warn("Blad podczas eksportowania widokow. Usuwanie niepoprawnie utworzonego pliku xls z lokalizacji " + sXLSPath);
					
					workbook.close();
					xls.delete();
					
					log.info("Niepoprawnie utworzony plik xls zostal usuniety");
					
				} // if(workbook != null && xls != null && xls.exists())
				
			} catch (Exception ex) {
				
				/* blad usuniecia niepoprawnie utworzonego pliku xls */
				taskLog.error(ex.getMessage());
				// The nested handler reports the cleanup failure's message to the task log and
				// records its stack.
				log.error(e.getMessage(), ex);
				
			} // catch (Exception ex)
			
		} // catch(Exception e)
		
		long stopTime = new Date().getTime();
		// The duration is logged on every path through the method, whether the export succeeded or
		// failed in either handler.
		log.info("Czas wykonywania zadania zaplanowanego ExportViewsToXLS: " + CUFTools.plannedTaskDuration(stopTime - startTime));

	} // public void ExportViewsToXLS(String sXLSPath)

} // public class ExportViews extends AbstractAdvancedTask
