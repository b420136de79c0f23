package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkConnection;
import com.valdador.pwfl.archive.LinkIndex;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.util.Date;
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

@Deprecated(since = "4.2", forRemoval = true)
public class ExportLinks extends AbstractAdvancedTask {
	public static Logger log = Logger.getLogger(ExportLinks.class);
	
/**
 * Zadanie zaplanowane, metoda ta wykonuje eksport zestawow dokumentow wraz z indeksami do pliku excel <br>
 * Tworzone sa naglowki, ktore w sobie zawieraja informacje(odpowiednio):<br>
 * Nazwa zestawu<br>
 * Opis zestawu<br>
 * Nazwa indeksu<br>
 * Opis indeksu<br>
 * Typ indeksu<br>
 * Wartosci<br>
 * Nazwa klasy dokumentow<br>
 * Nazwa indeksu z zestawu<br>
 * Nazwa indeksu z klasy<br>
 * Nazwa odbiorcy (uzytkownik/grupa)<br>
 * Grupa<br>
 * Poziom uprawnienia<br>
 * Nastepnie, dla kazdego zestawu, pobierane sa jego dane<br>
 * Glownie tworzony jest jeden wiersz, w ktorym przechowywane sa dane o zestawie<br>
 * Nastepnie wyszukiwane sa indeksy tego zestawu, dla kazdego z nich dopisywanie jest drugi wiersz<br>
 * Gdy juz wszystkie indeksy dla zestawu zostaly wypisane, wyszukiwane sa powiazania dla zestawu<br>
 * Dla kazdego z powiazan dopisywany jest kolejny wiersz, w ktorym zawarte sa informacje o tym powiazaniu, (odpowiednio)<br>
 * Nazwa klasy dokumentow<br>
 * Nazwa indeksu z zestawu<br>
 * Nazwa indeksu z klasy dokumentow<br>
 * Po wyeksportowaniu wszystkich powiazan dla zestawu dokumentow, pobierane sa prawa dla tego zestawu dokumentow<br>
 * Prawa pobierane sa dla uzytkownikow, i osobno dla grup<br>
 * Prawa sprawdzane sa na poziom usuwania, modyfikacji i odczytu
 * Wartosci tych praw jako wartosci, sa dopisywane do wiersza<br>
 * Ktory to dopisuje nowy wiersz<br>
 * W wierszu tym zawarte sa dane o tym w jaki sposob prawo dla uzytkownika/grupy zostalo dodane<br>
 * (odpowiednio)<br>
 * Nazwa odbiorcy (uzytkownik/grupa)<br>
 * Grupa<br>
 * Poziom uprawnienia<br>
 * Po wyeksportowaniu wszystkich praw, wiersz jest przesuwany do siebie o jeden nizej, i proces eksportu zestawu dokumentu zostaje powtarzany dla nastepnego zestawu
 * @param sXLSPath - sciezka do pliku excel, w ktorym maja zostac wyeksportowane dane, parametr wymagany
 */
@AdvancedTask(
	    description = "ExportLinksToXLS_desc",
	    name = "ExportLinksToXLS",
	    cancelable = false,
	    translator = AdvancedTask.Translator.I18N
	)

public void ExportLinksToXLS(
	    @TaskParam(
		    name = "pathXls", 
		    description = "pathXls_desc"
	    )String sXLSPath 
) {

	log.info("************************ ExportLinksToXLS(sXLSPath="+sXLSPath+")"
			+" *************************");
	
	long startTime = new Date().getTime();
	File xls = new File(sXLSPath);
	WorkbookSettings wbs = new WorkbookSettings();
	WritableWorkbook workbook = null;
	WritableSheet docLinksSheet = null;
	WritableFont times12font = null;
	WritableCellFormat times12format = null;
	CellView cellView = null;
	// Row 0 holds the headers, so data starts at row 1. columnPos runs across the header groups:
	// 0-1 set, 2-5 index, 6-8 connection, 9-11 rights, which the fixed offsets 2, 6 and 9 below
	// depend on.
	int columnPos = 0, rowPos = 1;
	boolean bIsGroup = false;
	LinkService linkService = SpringContext.getBean(LinkService.class);
	DBManagement db = new DBManagement();
	Long linkId = null, linkIndexId = null, docClassId = null, docClassIndexId = null;
	String linkName = null, linkDescr = null;
	String indexName = null,indexDescr=null, indexType = null, indexDefaultValues = null;
	String linkIndexName = "", docClassIndexName = "";
	String docClassName = null;
	List<Link> allDocLinksList = null;
	List<LinkIndex> indexesForDocLinkList = null;
	List<LinkConnection> connectionsForDocLinkList = null;
	DocClassTable docClassTable = null;
	IndexTable docClassIndexTable = null;
	LinkIndex linkIndex = null;
	Set<String> resourceIdsForRight = null;
		String[] colIDsLink = {"Nazwa zestawu","Opis zestawu"};
		String[] colIDsIndex = {"Nazwa indeksu","Opis indeksu", "Typ indeksu", "Wartości"};
		String[] colIDsDocClass = {"Klasa dokumentów", "Indeks z zestawu", "Powiązanie"};
		String[] colIDsProtection = {"Nazwa użytkownika/grupy", "Grupa", "Poziom uprawnienia"};
	try {
		sXLSPath = CUFTools.convertBackslashesToSlashes(sXLSPath);
		xls = new File(sXLSPath);
		// Only paths ending exactly in "xls" or "XLS" pass; a mixed-case ending such as "Xls" is
		// rejected. The check and the File both use the slash-converted path.
		if (!sXLSPath.endsWith("xls") && !sXLSPath.endsWith("XLS")) {
			// This is thrown before the workbook exists, so the CUFException handler below has no
			// file to remove.
			throw new CUFException("Sciezka do pliku postaci " + sXLSPath + " nie odnosi sie do pliku xls");
		}
		
		// modify the encoding to polish
		wbs.setEncoding("ISO-8859-2");
		
		//create workbook
		workbook = Workbook.createWorkbook(xls, wbs);
		
		//create sheet in workbook
		docLinksSheet = workbook.createSheet("Zestawy dokumentów", 0);
		log.info("Utworzono arkusz do eksportu zestawów dokumentów");
		
		//set cell properties
		times12font = new WritableFont(WritableFont.TIMES, 12);
		times12font.setBoldStyle(WritableFont.BOLD);
		times12font.setColour(Colour.BLACK);
		// One autosizing CellView is passed with every cell, so column widths follow the content.
		cellView = new CellView();
		cellView.setAutosize(true);
		times12format = new WritableCellFormat(times12font);
		times12format.setAlignment(Alignment.CENTRE);
		times12format.setBorder(Border.ALL,
				BorderLineStyle.MEDIUM);
		times12format.setBackground(Colour.AQUA);
		
		//create column 
		for (int i = 0; i < colIDsLink.length; i++) {
			CUFTools.addCellToXLSSheet(docLinksSheet,
					columnPos, 0, colIDsLink[i],
					times12format, cellView);
			columnPos++;
		}
		// A new format is built for each header group, so each group keeps its own background
		// colour while sharing the bold font.
		times12format = new WritableCellFormat(times12font);
		times12format.setAlignment(Alignment.CENTRE);
		times12format.setBorder(Border.ALL,
				BorderLineStyle.MEDIUM);
		times12format.setBackground(Colour.YELLOW);

		//create column 
		for (int i = 0; i < colIDsIndex.length; i++) {
			CUFTools.addCellToXLSSheet(docLinksSheet,
					columnPos, 0, colIDsIndex[i],
					times12format, cellView);
			columnPos++;
		}
		
		times12format = new WritableCellFormat(times12font);
		times12format.setAlignment(Alignment.CENTRE);
		times12format.setBorder(Border.ALL,
				BorderLineStyle.MEDIUM);
		times12format.setBackground(Colour.ORANGE);

		//document class columns
		for (int i = 0; i < colIDsDocClass.length; i++) {
			CUFTools.addCellToXLSSheet(docLinksSheet,
					columnPos, 0, colIDsDocClass[i],
					times12format, cellView);
			columnPos++;
		}
		
		times12format = new WritableCellFormat(times12font);
		times12format.setAlignment(Alignment.CENTRE);
		times12format.setBorder(Border.ALL,
				BorderLineStyle.MEDIUM);
		times12format.setBackground(Colour.LIGHT_GREEN);

		//rights columns
		for (int i = 0; i < colIDsProtection.length; i++) {
			CUFTools.addCellToXLSSheet(docLinksSheet,
					columnPos, 0, colIDsProtection[i],
					times12format, cellView);
			columnPos++;
		}

		log.info("Utworzono naglowki w arkuszu");
		
		//get links on list
		log.info("Pobieranie zestawow dokumentow");
		allDocLinksList = linkService.getAll();
		// A null or empty list skips straight to writing an empty workbook with headers only.
		if (allDocLinksList != null
				&& allDocLinksList.size() > 0) {
			// dla kazdego zestawu dokumentow wykonaj zapisanie
			// jego danych jego nazwy, opisu i rzeczy
			for (Link oneLink : allDocLinksList) {
				// Reset before the null check so every set starts writing at column 0.
				columnPos = 0;
				if (oneLink == null) {
					continue;
				}
				linkId = oneLink.getId();
				linkName = oneLink.getName();
				linkDescr = oneLink.getDescription();
				log.info("Eksportowanie danych o zestawie dokumentow " + linkName);
				//create in cell to write
				CUFTools.addCellToXLSSheet(docLinksSheet, columnPos, rowPos,
						linkName, null, cellView);
				columnPos++;
				CUFTools.addCellToXLSSheet(docLinksSheet, columnPos, rowPos,
						linkDescr, null, cellView);
				columnPos++;
				
				//get list of index for link
				log.info("Pobieranie indeksow dla zestawu dokumentow " + linkName);
				indexesForDocLinkList = linkService
						.getLinkIndicesForLink(linkId);
				// Each index goes on its own row below the set row. The set's name and description
				// stay alone on the first row, and columns 0-1 stay empty for the index rows.
				if (indexesForDocLinkList.size() > 0) {
					//in linkIndex are: id, indeksname,indexdescr, values (default), typeid
					for (LinkIndex oneLinkIndex : indexesForDocLinkList) {
						if (oneLinkIndex == null) {
							continue;
						}
						//one index for link, add another row to save his
						rowPos++;
						//information link was added forward for link
						columnPos = 2;
						indexName = oneLinkIndex.getName();
						indexDescr=oneLinkIndex.getDescription();
						indexType = oneLinkIndex.getType();
						indexDefaultValues = oneLinkIndex.getValues();
						log.info("Eksportowanie danych o indeksie " + indexName);
						//add cell to rowpos
						CUFTools.addCellToXLSSheet(docLinksSheet, columnPos,
								rowPos, indexName, null, cellView);
						columnPos++;
						CUFTools.addCellToXLSSheet(docLinksSheet, columnPos,
								rowPos, indexDescr, null, cellView);
						columnPos++;
						CUFTools.addCellToXLSSheet(docLinksSheet, columnPos,
								rowPos, indexType, null, cellView);
						columnPos++;
						CUFTools.addCellToXLSSheet(docLinksSheet, columnPos,
								rowPos, indexDefaultValues, null, cellView);
						columnPos++;
					}
				} else {
					log.info("Brak indeksow dla zestawu dokumentow " + linkName);
				}

				// wyszukiwanie wszytskich powiazan dla zestawu dokumentow
				// informacje te umieszczane sa w rowPos wiersze dzieki temu
				// ze bedzie oddzielenie informacji o indekasch
				// po kolei, nie bedzie sie mieszac do powiazan
				// w ten sposob uzyskuje osobna tabelka dla powiazan
				log.info("Pobieranie powiazan dla zestawu dokumentow " + linkName);
				// The names passed are the related objects read from each connection below
				// (linkIndex, documentClass, documentClassIndex).
				connectionsForDocLinkList = linkService
						.getLinkConnectionsForLink(
								linkId,
								new String[] { "linkIndex", "documentClass",
										"documentClassIndex" });

				if (connectionsForDocLinkList != null
						&& connectionsForDocLinkList.size() > 0) {
					// wykonanie eksportu powiazan dla indeksow
					for (LinkConnection oneLinkConnection : connectionsForDocLinkList) {
						if (oneLinkConnection == null) {
							continue;
						}
						rowPos++;
						// Connection data goes in columns 6-8, each connection on its own row
						// after the index rows.
						columnPos = 6;
						docClassId = oneLinkConnection.getDocumentClass().getId();
						// Names default to "" so a class or index that cannot be found still
						// leaves the row aligned instead of holding a value from an earlier
						// connection.
						docClassName = "";
						linkIndexId = oneLinkConnection.getLinkIndex().getId();
						linkIndexName = "";
						docClassIndexId = oneLinkConnection.getDocumentClassIndex().getId();
						docClassIndexName = "";
						//pobierz id indeksu z zestawu dokumentow
						//pobrac obiekt
						//z obiektu odczytac jego nazwe
						log.info("Eksportowanie danych o powiazaniu indeksow dla zestawu dokumentow " + linkName);
						if (docClassId != null) {
							docClassTable = db.getDocClass(docClassId.toString());
							if (docClassTable != null) {
								docClassName = docClassTable.getDocClassName();
							}
						}
						
						// The class name cell is always written, empty when the lookup failed. The
						// two index names below are written only when both lookups succeed, so a
						// row may hold just column 6.
						CUFTools.addCellToXLSSheet(docLinksSheet, columnPos, rowPos,
								docClassName, null, cellView);
						columnPos++;
						
						if (linkIndexId != null && docClassIndexId != null) {
							linkIndex = linkService
									.getLinkIndex(
											linkIndexId, new String[] {});
							docClassIndexTable = db.getIndex(docClassIndexId
									.toString());

							if (linkIndex != null && docClassIndexTable != null) {
								linkIndexName = linkIndex.getName();
								docClassIndexName = docClassIndexTable.getIndexName();
								//indeks z zestawu jest ten co w zestawie
								//a indeks z klasy jets ten z klasy
								//a powiazanie jest z jednego indeksu do drugiego
								CUFTools.addCellToXLSSheet(docLinksSheet,
										columnPos, rowPos, linkIndexName, null,
										cellView);
								columnPos++;
								CUFTools.addCellToXLSSheet(docLinksSheet,
										columnPos, rowPos, docClassIndexName, null,
										cellView);
								columnPos++;
							}
						}
					} // for powiazan
				} else {
					log.info("Brak powiazan dla zestawu dokumentow " + linkName);
				}
				
				//wyszukiwanie praw dla zestawu dokumentow
				log.info("Pobieranie praw dla zestawu dokumentow " + linkName);
				// Cleared and reset per set so results from the previous set's group pass do not
				// carry over into this set's user pass.
				resourceIdsForRight = null;
				bIsGroup = false;
				//prawa sa sprawdzane dla userow, indywidualnych glupow
				//pozniej prawm sa sprawdznae dla powrotki, dla grup
					
				//pobieranie praw dla uzytkownia na poziom usuwania
				resourceIdsForRight = Authorization.listRights(
						RightTreeBuilder.builder()
						.system()
						.archive()
						.links()
						.custom(linkId)
						.delete()
						.build(), bIsGroup);
				if (resourceIdsForRight != null && resourceIdsForRight.size() > 0) {
					for (String resourceId : resourceIdsForRight) {
						// "admin" is left out in any letter case for the user pass.
						if (resourceId.equalsIgnoreCase("admin")) {
							continue;
						}
						rowPos++;
						// Rights go in columns 9-11: recipient id, the group flag as
						// "true"/"false", and the Polish level name.
						columnPos = 9;
						CUFTools.addCellToXLSSheet(docLinksSheet, columnPos,
								rowPos, resourceId, null, cellView);
						columnPos++;
						CUFTools.addCellToXLSSheet(docLinksSheet, columnPos,
								rowPos, String.valueOf(bIsGroup), null, cellView);
						columnPos++;
						CUFTools.addCellToXLSSheet(docLinksSheet, columnPos,
								rowPos, "Usuwanie", null, cellView);
						columnPos++;
					}
				} 
				
				//pobieranie praw dla uzytkownia na poziom modyfikacji
				resourceIdsForRight = Authorization
						.listRights(RightTreeBuilder
								.builder()
								.system()
								.archive()
								.links()
								.custom(linkId)
								.modify()
								.build(), bIsGroup);
				if (resourceIdsForRight != null && resourceIdsForRight.size() > 0) {
					for (String resourceId : resourceIdsForRight) {
						if (resourceId.equalsIgnoreCase("admin")) {
							continue;
						}
						rowPos++;
						columnPos= 9;
						CUFTools.addCellToXLSSheet(docLinksSheet, columnPos,
								rowPos, resourceId, null, cellView);
						columnPos++;
						CUFTools.addCellToXLSSheet(docLinksSheet, columnPos,
								rowPos, String.valueOf(bIsGroup), null, cellView);
						columnPos++;
						CUFTools.addCellToXLSSheet(docLinksSheet, columnPos,
								rowPos, "Modyfikacja", null, cellView);
						columnPos++;
					}
				} 
				
				//pobieranie praw dla uzytkownia na poziom odczytu
				resourceIdsForRight = Authorization
						.listRights(RightTreeBuilder
								.builder()
								.system()
								.archive()
								.links()
								.custom(linkId)
								.read()
								.build(), bIsGroup);
				if (resourceIdsForRight != null && resourceIdsForRight.size() > 0) {
					for (String resourceId : resourceIdsForRight) {
						if (resourceId.equalsIgnoreCase("admin")) {
							continue;
						}
						rowPos++;
						columnPos = 9;
						CUFTools.addCellToXLSSheet(docLinksSheet, columnPos,
								rowPos, resourceId, null, cellView);
						columnPos++;
						CUFTools.addCellToXLSSheet(docLinksSheet, columnPos,
								rowPos, String.valueOf(bIsGroup), null, cellView);
						columnPos++;
						CUFTools.addCellToXLSSheet(docLinksSheet, columnPos,
								rowPos, "Odczyt", null, cellView);
						columnPos++;
					}
				}
				
				//wymiana prawa na grupowe, dlatego wartosc bIsGroup zmieniana jest na
				//true
				
				bIsGroup = true;
				
				
				//pobieranie praw dla grupy na poziom usuwania
				resourceIdsForRight = Authorization
						.listRights(RightTreeBuilder
								.builder()
								.system()
								.archive()
								.links()
								.custom(linkId)
								.delete()
								.build(), bIsGroup);
				if (resourceIdsForRight != null && resourceIdsForRight.size() > 0) {
					for (String resourceId : resourceIdsForRight) {
						//sprawdzenie czy id grupy to nie :
						//SharkGroup
						//Administrators
						if (resourceId.equalsIgnoreCase("SharkGroup") || 
								resourceId.equalsIgnoreCase("Administrators") ) {
							continue;
						}
						rowPos++;
						columnPos = 9;
						CUFTools.addCellToXLSSheet(docLinksSheet, columnPos,
								rowPos, resourceId, null, cellView);
						columnPos++;
						CUFTools.addCellToXLSSheet(docLinksSheet, columnPos,
								rowPos, String.valueOf(bIsGroup), null, cellView);
						columnPos++;
						CUFTools.addCellToXLSSheet(docLinksSheet, columnPos,
								rowPos, "Usuwanie", null, cellView);
						columnPos++;
					}
				} 
				
				//pobieranie praw dla grupy na poziom modyfikacji
				resourceIdsForRight = Authorization
						.listRights(RightTreeBuilder
								.builder()
								.system()
								.archive()
								.links()
								.custom(linkId)
								.modify()
								.build(), bIsGroup);
				if (resourceIdsForRight != null && resourceIdsForRight.size() > 0) {
					for (String resourceId : resourceIdsForRight) {
						//sprawdzenie czy id grupy to nie :
						//SharkGroup
						//Administrators
						if (resourceId.equalsIgnoreCase("SharkGroup") || 
								resourceId.equalsIgnoreCase("Administrators") ) {
							continue;
						}
						rowPos++;
						columnPos = 9;
						CUFTools.addCellToXLSSheet(docLinksSheet, columnPos,
								rowPos, resourceId, null, cellView);
						columnPos++;
						CUFTools.addCellToXLSSheet(docLinksSheet, columnPos,
								rowPos, String.valueOf(bIsGroup), null, cellView);
						columnPos++;
						CUFTools.addCellToXLSSheet(docLinksSheet, columnPos,
								rowPos, "Modyfikacja", null, cellView);
						columnPos++;
					}
				}
				
				//pobieranie praw dla grupy na poziom odczytu
				resourceIdsForRight = Authorization
						.listRights(RightTreeBuilder
								.builder()
								.system()
								.archive()
								.links()
								.custom(linkId)
								.read()
								.build(), bIsGroup);
				if (resourceIdsForRight != null && resourceIdsForRight.size() > 0) {
					for (String resourceId : resourceIdsForRight) {
						//sprawdzenie czy id grupy to nie :
						//SharkGroup
						//Administrators
						if (resourceId.equalsIgnoreCase("SharkGroup") || 
								resourceId.equalsIgnoreCase("Administrators") ) {
							continue;
						}
						rowPos++;
						columnPos = 9;
						CUFTools.addCellToXLSSheet(docLinksSheet, columnPos,
								rowPos, resourceId, null, cellView);
						columnPos++;
						CUFTools.addCellToXLSSheet(docLinksSheet, columnPos,
								rowPos, String.valueOf(bIsGroup), null, cellView);
						columnPos++;
						CUFTools.addCellToXLSSheet(docLinksSheet, columnPos,
								rowPos, "Odczyt", null, cellView);
						columnPos++;
					}
				}

				//przesun wiersz, do dodawania o jedna komorke nizej,
				//dzieki temu zestaw dokumentow nie bedzie mial
				//worka tabelki z powiazaniami czy prawami
				rowPos++;

			} // for do przejscia uzyskanej
			// listy z zestawami dokumentow
		} else {
			log.info("Brak zestawow dokumentow w systemie");
		}

		// close the workbook only when use it
		workbook.write();
		workbook.close();
		log.info("Eksport zestawow dokumentow do pliku " + sXLSPath + " zakonczony sukcesem");
	} catch (CUFException e) {
		// Expected errors are logged without a stack trace and without touching any file.
		taskLog.error(e.getMessage());
		log.warn(e.getMessage());
	} catch (Exception e) {
		taskLog.error(e.getMessage());
		log.error(e.getMessage(), e);
		// For any other failure the partly written file is closed and deleted. Errors during this
		// cleanup are only logged, so the duration below is still reported.
		try {
			// jezeli plik zostal utworzony usun go
			if (workbook != null && xls != null && xls.exists()) {
				log.warn("Blad podczas eksportowania zestawow dokumentow. Usuwanie niepoprawnie utworzonego pliku xls" +
						" z lokalizacji " + sXLSPath);
				workbook.close();
				xls.delete();
				log.info("Niepoprawnie utworzony plik xls zostal usuniety");
			}
		} catch (Exception ex) {
			taskLog.error(ex.getMessage());
			log.error(e.getMessage(), ex);
		}
	}

	// Duration is measured whether the export succeeded or failed.
	long stopTime = new Date().getTime();
	log.info("Czas wykonywania zadania zaplanowanego ExportLinksToXLS: "
			+ CUFTools.plannedTaskDuration(stopTime - startTime));
}
	
	
	
	
}
