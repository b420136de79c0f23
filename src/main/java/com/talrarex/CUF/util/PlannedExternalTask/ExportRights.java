package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.authorization.RightTreeBuilder;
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

/**
 *	Klasa odpowiedzialna za eksport uprawnien do arkusza xls
 */
public class ExportRights extends AbstractAdvancedTask {

	public static Logger log = Logger.getLogger(ExportRights.class);
	// dostepne poziomy uprawnien
	private static String[] rightLevelsTable = {
		RightTreeBuilder.builder().system().build(),
		RightTreeBuilder.builder().system().admin().build(),
		RightTreeBuilder.builder().system().archive().build(),
		RightTreeBuilder.builder().system().archive().docClasses().build(),
		RightTreeBuilder.builder().system().archive().links().build(),
		RightTreeBuilder.builder().system().workflow().build(),
		RightTreeBuilder.builder().system().workflow().processes().create().build(),
		RightTreeBuilder.builder().system().workflow().tasks().build(),
		RightTreeBuilder.builder().system().workflow().processes().view().build(),
		RightTreeBuilder.builder().system().workflow().processes().stats().build(),
		RightTreeBuilder.builder().system().workflow().calendar().build(),
		RightTreeBuilder.builder().system().reports().build(),
		RightTreeBuilder.builder().system().userAccount().build()
	};

	/**
	 * This field belongs to each instance, and ExportRightsToXLS runs one export at a time per
	 * instance. ExportRightsToXLS resets it to 0 at the start of each export, and both sendToXLS
	 * calls continue from its current value.
	 */
	private int currentRowPos; //aktualna pozycja wopisywanego wiersza

	/**
	 * Metoda eksportuje uprawnienia do arkusza xls.
	 * @param sXLSPath sciezka do pliku xls do ktorego maja zostac wyeksportowane uprawnienia.
	 */
	@AdvancedTask(
			name = "ExportRightsToXLS",
			description = "ExportRightsToXLS_desc",
			cancelable = false,
			translator = AdvancedTask.Translator.I18N
		)
	public synchronized void ExportRightsToXLS(
			@TaskParam(name = "pathXls", description = "pathXls_desc") String sXLSPath) {
		log.info("************ ExportRightsToXLS(sXLSPath="+sXLSPath+") ************");
		long startTime = (new Date()).getTime();
		File xls = new File(sXLSPath);
		WorkbookSettings wbs = new WorkbookSettings();
		WritableWorkbook workbook = null;
		WritableFont times12font = null;
		WritableCellFormat times12format = null;
		CellView cellView = null;
        HashMap<String, List<String>> rightsList = null;
        int colPos = 0; //zmienna mowiaca o tym ktora teraz kolumne wpisujemy
		try {
			sXLSPath = CUFTools.convertBackslashesToSlashes(sXLSPath);
			xls = new File(sXLSPath);
			if (sXLSPath.endsWith("xls") || sXLSPath.endsWith("XLS")) {
				wbs.setEncoding("ISO-8859-2");
				workbook = Workbook.createWorkbook(xls, wbs);
				WritableSheet rightsSheet = workbook.createSheet("Uprawnienia", 0);
				log.info("Utworzono arkusz do eksportu uprawnien");
				//warrtosc algorytmu zeby wpisywac do arkusza w dobrym wierszu
				currentRowPos = 0;
				// Two name columns plus 13 right columns make 15. Columns 2 to 14 must keep the
				// same order as rightLevelsTable, because sendToXLS writes one T/N per table entry
				// starting at column 2.
				String[] colIDs = {"Nazwa grupy", "Nazwa użytkownika",
						"System", "Administracja", "Archiwum", "Klasy dokumentów", "Zestawy dokumentów", "Obieg dokumentów",
						"Tworzenie procesów", "Skrzynka zadań", "Wyszukiwanie procesów", "Statystyki",
						"Kalendarz", "Raporty", "Konto użytkownika" };
				times12font = new WritableFont(WritableFont.TIMES, 12);
				times12font.setBoldStyle(WritableFont.BOLD);
				times12font.setColour(Colour.BLACK);
				cellView = new CellView();
				cellView.setAutosize(true);
				times12format = new WritableCellFormat(times12font);
				times12format.setAlignment(Alignment.CENTRE);
				times12format.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
				times12format.setBackground(Colour.AQUA);
				//wypelnianie w arkuszu pierwszego wiersza naglowkami kolumn
				for (int i=0; i<colIDs.length; i++) {
					CUFTools.addCellToXLSSheet(rightsSheet, colPos, 0, colIDs[i], times12format, cellView);
					colPos++;
				}
				// Row 0 holds the headers, so data starts at row 1.
				currentRowPos++;
				log.info("Utworzono naglowki w arkuszu");
				//******* pobranie uprawnien tylko dla grup
				boolean bForGroup = true;
				// Groups are written first and users after them on the following rows. For
				// example, 3 groups and 2 users give group rows 1-3 and user rows 4-5. Group rows
				// fill column 0 and leave column 1 empty; user rows do the opposite.
				rightsList = getRightsList(bForGroup);
				sendToXLS(rightsSheet, cellView, rightsList, bForGroup);
				//******* pobranie uprawnien tylko dla uzytkownikow
				bForGroup = false;
				rightsList = getRightsList(bForGroup);
				sendToXLS(rightsSheet, cellView, rightsList, bForGroup);
				workbook.write();
				workbook.close();
				log.info("Eksport uprawnien do pliku "+sXLSPath+" zakonczony sukcesem");
			}  else {
				throw new CUFException("Sciezka do pliku postaci "+sXLSPath+" nie odnosi sie do pliku xls");
			}
		} catch (CUFException e) {
			taskLog.error(e.getMessage());
			log.warn(e.getMessage());
		} catch (Exception e) {
			taskLog.error(e.getMessage());
			log.error(e.getMessage(), e);
			//na wypadek bledu usuniecie stworzonego pliku excela z bledami
			try {
				if (workbook != null && xls != null && xls.exists()) {
					log.warn("Blad podczas eksportowania uprawnien. "
							+ "Usuwanie niepoprawnie utworzonego pliku xls z lokalizacji "+sXLSPath);
					workbook.close();
					xls.delete();
					log.info("Niepoprawnie utworzony plik xls zostal usuniety");
				}
			} catch (Exception ex) {
				taskLog.error(ex.getMessage());
				log.error(e.getMessage(), ex);
			}
		}
		long stopTime = (new Date()).getTime();
		log.info("Czas wykonywania zadania zaplanowanego ExportRightsToXLS: " + CUFTools.plannedTaskDuration(stopTime - startTime));
	}

	/**
	 * Metoda pobiera wszystkie uprawnienia z systemu.
	 * Zwrocone uprawnienia beda pogrupowane dla grup albo dla uzytkownikow
	 * @param bForGroup wartosc true mowi, ze uprawnienia maja byc pobrane dla grup
	 * @return lista z wszystkimi uprawnieniami w systemie.
	 * @throws Exception
	 */
	private static HashMap<String, List<String>> getRightsList(boolean bForGroup) throws Exception {
		// Builds a map from each group or user id to the names of the rights it holds, in
		// rightLevelsTable order. An id that holds none of the listed rights does not appear in
		// the map. Empty ids and "admin", "SharkGroup" and "Administrators" are always left out.
		log.trace("************ getRightsList(bForGroup="+String.valueOf(bForGroup)+") ************");
        HashMap<String, List<String>> rightsList = new HashMap<String, List<String>>();
        Set<String> resourceIdsForRight = null;
        String sWhoLog = ""; //stringi ulatwiajace logowanie
        String sRightFoundLog = "";
        String sNoRightFoundLog = "";
        //ustawienie stringow przed ich uzyciem w logowaniu
        if (bForGroup) {
        	sWhoLog = "grup";
        	sRightFoundLog = "Sa grupy, ktore";
        	sNoRightFoundLog = "Zadna grupa";
        } else {
        	sWhoLog = "uzytkownikow";
        	sRightFoundLog = "Sa uzytkownicy, ktorzy";
        	sNoRightFoundLog = "Zaden uzytkownik";
        }
        log.info("Pobieranie z systemu praw dla "+sWhoLog);
        //informacje o tym, kto ma jakie prawa do poszczegolnych zasobow w systemie
        for (String rightLevelName : rightLevelsTable) {
        	log.info("Pobieranie nazw "+sWhoLog+" posiadajacych prawo "+rightLevelName);
            // A null or empty result only logs and moves on to the next right level.
            resourceIdsForRight = Authorization.listRights(rightLevelName, bForGroup);
            if (resourceIdsForRight == null || resourceIdsForRight.size() <= 0) {
            	log.info(sNoRightFoundLog+" nie posiada prawa "+rightLevelName);
            } else {
            	log.info(sRightFoundLog+" posiadaja prawo "+rightLevelName);
                for (String sResourceId : resourceIdsForRight) {
                	//pominiecie pustych identyfikatorow oraz admin, SharkGroup i Administrators
                	if (!Tools.isNullOrEmpty(sResourceId) && !sResourceId.equals("admin") && !sResourceId.equals("SharkGroup")
                			&& !sResourceId.equals("Administrators")) {
                		//jesli juz instnieje na liscie uprawnien np. grupa ale ona ma nowe prawo do dodania, to wykonywane sa ponizsze operacje
	                	if (rightsList.containsKey(sResourceId)) {
	                		// Each right level is visited once, so an id gets a given right at
	                		// most once in its list.
	                		List<String> rightsForResourceList = rightsList.get(sResourceId);
	                		rightsForResourceList.add(rightLevelName); //dodaj prawo to listy jego prawo dostepu
	                		rightsList.put(sResourceId, rightsForResourceList); //zaaktualizuj listy dostepu nowym prawem dostepu
	                	} else { //jesli nie ma jeszcze takiego uprawnienia
		                   List<String> rightsForResourceList = new ArrayList<String>();
		                   rightsForResourceList.add(rightLevelName); //dodaj prawo to listy jego prawo dostepu
		                   rightsList.put(sResourceId, rightsForResourceList); //zaktualizuj listy dostepu nowym prawem dostepu
	                	}
                	}
                }
            }
        }
		return rightsList;
	}

	/**
	 * Wysyla pobrane uprawnienia do pliku xls
	 * @param rightsSheet arkusz gdzie wpisujemy uprawnienia
	 * @param cellView widok komorki w ktorej beda wpisywane uprawnienia
	 * @param rightsList lista uprawnien pogrupowana dla grup albo uzytkownikow
	 * @param bForGroup wartosc true mowi, ze rights maja byc eksportowane dla grup
	 * @throws Exception
	 */
	private void sendToXLS(WritableSheet rightsSheet, CellView cellView, HashMap<String, List<String>> rightsList,
			boolean bForGroup) throws Exception {
		log.trace("************ sendToXLS(WritableSheet, CellView, HashMap<String, List<String>>, bForGroup="
						+String.valueOf(bForGroup)+") ************");
		// A null or empty map writes nothing and leaves currentRowPos unchanged.
		if (rightsList != null && rightsList.size() > 0) {
			Iterator<String> iterator = rightsList.keySet().iterator(); 
			// Rows follow HashMap key order, which is not sorted and not defined.
			while (iterator.hasNext()) {
				String sResourceId = iterator.next();
				int colPos;
				//ustawienie dobrej kolumny nazwy grupy/uzytkownika
				if (bForGroup) {
					colPos = 0;
				} else {
					colPos = 1;
				}
				CUFTools.addCellToXLSSheet(rightsSheet, colPos, currentRowPos, sResourceId, null, cellView);
				//ustaw liste uprawnien, przechodzcac do nastepnej kolumny
				colPos++;
				List<String> rightsForResourceList = rightsList.get(sResourceId);
				//przejscie do kolumny z pierwszym prawem
				colPos = 2;
				for (String rightLevelName : rightLevelsTable) {
					//uzytkownik posiada dane uprawnienie
					if (rightsForResourceList.contains(rightLevelName)) {
						CUFTools.addCellToXLSSheet(rightsSheet, colPos, currentRowPos, "T", null, cellView);
					} else {
						CUFTools.addCellToXLSSheet(rightsSheet, colPos, currentRowPos, "N", null, cellView);
					}
					colPos++;
				}
				// Exactly one row is used per group or user.
				currentRowPos++;
			}
		}
	}

}
