package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.DBManagement;
import com.talrarex.database.notifications.NotificationDefTable;
import com.talrarex.database.notifications.NotificationProcActTable;
import com.talrarex.database.notifications.NotificationRecipientTable;
import com.talrarex.util.Tools;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import java.io.File;
import java.util.ArrayList;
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

public class ExportNotifications extends AbstractAdvancedTask {
	
	public static Logger log = Logger.getLogger(ExportNotifications.class);
	
	/**
	 * Metoda eksportuje powiadomienia wraz z odbiorcami i zadaniami i powiznane z tymi powiadomieniami
	 * 
	 * @param sXLSPath - sciezka pliku xls, do ktorego maja byc zapisane powiadomienia
	 */
    @com.talrarex.util.scheduledTasks.annotation.AdvancedTask(
            name = "ExportNotificationsToXLS",
            description = "ExportNotificationsToXLS_desc",
            cancelable = false,
            translator = AdvancedTask.Translator.I18N)
	public void ExportNotificationsToXLS(
			@TaskParam(name = "pathXls", description = "pathXls_desc")
			String sXLSPath){
		log.info("************ ExportNotificationsToXLS(sXLSPath="+sXLSPath+") ************");
		long startTime = new Date().getTime();
		
		// The File is built again from the path with backslashes converted, and it is that
		// object that is written and deleted.
		File xls = new File(sXLSPath);
		WorkbookSettings wbs = new WorkbookSettings();
		WritableWorkbook workbook = null;
		WritableFont times12font = null;
		WritableCellFormat times12format = null;
		CellView cellView = null;
		
		DBManagement dbm = new DBManagement();
		
		//Obiekty z tabeli z powiadomieniami
		ArrayList<NotificationDefTable> notifications = null;
		//Obiekty z tabeli z odbiorcami powiadomien
		ArrayList<NotificationRecipientTable> recipients = null;
		//Obiekty z tabeli z zadaniami powiadomien
		ArrayList<NotificationProcActTable> activities = null;
		
		ArrayList<String> activitiesNamesList = null;
		
		int columnPos = 0; //aktualna pozycja kolumny
		int rowPos = 0; //aktualna pozycja wiersza
		
		try{
			//ujednolicenie sciezki pliku
			sXLSPath = CUFTools.convertBackslashesToSlashes(sXLSPath);
			xls = new File(sXLSPath);
			
			// Only a suffix of exactly "xls" or "XLS" is accepted, checked on the slash-normalised
			// path. Mixed case such as "Xls" is rejected, and there is no check for a dot before
			// the suffix.
			if(sXLSPath.endsWith("xls") || sXLSPath.endsWith("XLS")){
				//ustawienie kodowania dla plikow xls
				wbs.setEncoding("ISO-8859-2");
				//utworzenie nowego obiektu Workbook
				workbook = Workbook.createWorkbook(xls, wbs);
				//utworzenie w utworzonym pliku xls arkusza o nazwie "Powiadomienia" o indeksie rownym 0
				WritableSheet notificationsSheet = workbook.createSheet("Powiadomienia",0);
				log.info("Utworzono arkusz do eksportu powiadomien");
				//definicja kolumn pliku xls dla powiadomien
				String[] colIDsNotification = {"Nazwa procesu", //nazwa procesu
											   "Nazwa powiadomienia", //nazwa powiadomienia
											   "Temat", //temat wiadomosci z powiadomieniem
											   "\u015acie\u017cka szablonu", //szablon wiadomosci
											   "Typ warunku wys\u0142ania", //typ warunku wyslania
											   "Warto\u015b\u0107 warunku wys\u0142ania", //wartosc warunku wyslania
											   "Zmienna", //zmienna, na ktorej jest wykonywane powiadomienie
											   "Tylko w\u0142asne zadania", //przyjmuje wartosc 'tak' lub 'nie'
											   "Nie wysy\u0142aj w weekendy", //przyjmuje wartosc 'tak' lub 'nie'
											   "Nie wysy\u0142aj w \u015bwi\u0119ta i dni wolne"}; //przyjmuje wartosc 'tak' lub 'nie'				
				//definicja kolumn pliku xls dla odbiorcow powiadomien
				String[] colIDsRecipient = {"Typ odbiorcy", //typ odbiorcy np. User, Group, Position, ParticipantHigherPosition, Participant
											"Odbiorca", //login uzytkownika, nazwa grupy, stanowiska lub wykonawcy
											"Wykluczony"}; //przyjmuje wartosc 'tak' lub 'nie'
				//definicja kolumn pliku xls dla zadan powiadomien
				String[] colIDsActivity = {"Nazwa zadania"};
				
				//Definicja wygladu zewnetrznego dla komorek pliku xls
				times12font = new WritableFont(WritableFont.TIMES, 12);
				times12font.setBoldStyle(WritableFont.BOLD);
				times12font.setColour(Colour.BLACK);
				cellView = new CellView();
				// The same autosize CellView is passed with every cell, so column widths follow
				// their content.
				cellView.setAutosize(true);
				// A fresh format object is built for each header group because only the background
				// colour differs: aqua for notification columns, yellow for recipients and orange
				// for tasks. All groups share the bold Times 12 font.
				times12format = new WritableCellFormat(times12font);
				times12format.setAlignment(Alignment.CENTRE);
				times12format.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
				times12format.setBackground(Colour.AQUA);
				
				//wpisanie do arkusza naglowkow z nazwami kolumn dotyczacych tabeli z powiadomieniami
				for( int i=0 ; i<colIDsNotification.length ; i++ ){
					//wstawianie komorki do pliku xls
					CUFTools.addCellToXLSSheet(notificationsSheet, columnPos, 0, colIDsNotification[i], times12format, cellView);
					columnPos++;
				}//wpisanie do arkusza nazw kolumn dotyczacych tabeli z powiadomieniami
				
				//Definicja wygladu zewnetrznego dla komorek pliku xls
				times12format = new WritableCellFormat(times12font);
				times12format.setAlignment(Alignment.CENTRE);
				times12format.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
				times12format.setBackground(Colour.YELLOW);
				
				//wpisanie do arkusza naglowkow z nazwami kolumn dotyczacych tabeli z odbiorcamii powiadomien
				for(int i=0 ; i<colIDsRecipient.length ; i++){
					CUFTools.addCellToXLSSheet(notificationsSheet, columnPos, 0, colIDsRecipient[i], times12format, cellView);
					columnPos++;
				}//wpisanie do arkusza nazw kolumn dotyczacych tabeli z odbiorcami powiadomien
				
				//Definicja wygladu zewnetrznego dla komorek pliku xls
				times12format = new WritableCellFormat(times12font);
				times12format.setAlignment(Alignment.CENTRE);
				times12format.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
				times12format.setBackground(Colour.ORANGE);
				
				//wpisanie do arkusza naglowkow z nazwami kolumn dotyczacych tabeli z zadaniami powiadomien
				for( int i=0 ; i<colIDsActivity.length ; i++ ){
					CUFTools.addCellToXLSSheet(notificationsSheet, columnPos, 0, colIDsActivity[i], times12format, cellView);
					columnPos++;
				}//wpisanie do arkusz nazw kolumn dotyczacych tabeli z zadaniami powiadomien
				
				log.info("Pobieranie powiadomien z systemu");
				//pobranie wszytskich powiadomien z systemu
				notifications = dbm.GetAllNotificationDefs();
				
				//sprawdzenie czy sa jakiekolwiek powiadomienia
				if(notifications != null && notifications.size() > 0){
					//for po wszytskich powiadomieniach
					for(NotificationDefTable oneNotification : notifications){
						//if, ktory sprawdza czy zwrocony obiekt jest null
						if(oneNotification == null) {
							continue;
						}
						//przeskoczenie do 0 kolumny
						columnPos = 0;
						// Row 0 holds the headers, so the first exported notification lands in row
						// 1. Each notification row is followed by one row per recipient and then
						// one row per task, so rowPos keeps growing across all of them.
						rowPos++;
						
						//informacje dotyczace powiadomienia
						Long notificationId = oneNotification.getId();
						String notificationName = oneNotification.getName();
						String notificationSubject = oneNotification.getSubject();
						String notificationTemplatePath = oneNotification.getTemplatePath();
						String notificationCondType = oneNotification.getConditionType();
						String notificationCondVal = oneNotification.getConditionVal();
						String notificationCondVar = oneNotification.getConditionVarName();
						boolean bRecipientPerformer = oneNotification.getRecipientPerformer();
						boolean dontSendOnWeekends = oneNotification.getDontSendOnWeekends();
						boolean dontSendOnHolidaysAndDaysOff = oneNotification.getDontSendOnHolidaysAndDaysOff();
						
						String recipientPerformer = ""; //wartosc, ktora pojawi sie w komorce 'Tylko własne zadania' w pliku xls
						String dontSendOnWeekendsExportValue = ""; //wartosc, ktora pojawi sie w komorce 'Nie wysyłaj w weekendy' w pliku xls
						String dontSendOnHolidaysAndDaysOffExportValue = ""; //wartosc, ktora pojawi sie w komorce 'Nie wysyłaj w świeta i dni wolne' w pliku xls
						String processName = "";
						
						//pobranie zadan dla powiazanych z danym powiadomieniem
						activities = dbm.getNotificationProcActByNotificationDefId(notificationId.toString());
						//sprawdzenie czy sa jakiekolwiek zadania dla powiadomienia
						if(activities != null && activities.size() > 0){
							//inicjalizacja nowej listy z nazwami zadan
							activitiesNamesList = new ArrayList<String>();
							//for po wszystkich zadaniach
							for(NotificationProcActTable oneActivity : activities){
								//if, ktory sprawdza czy zwrocony obiekt jest null
								if(oneActivity == null){
									continue;
								}
								//informacje dotyczace zadania
								String processDefId = oneActivity.getProcessDefId();
								String activityDefId = oneActivity.getActivityDefId();
								String activityName = "";
								
								//sprawdzenie czy nazwa procesu jest pusta
								if(Tools.isNullOrEmpty(processName)){
									//jezeli pusta to pobierz na podstawie identyfikatora procesu jego nazwe
									processName = CUFTools.getProcessNameForProcDefId(processDefId);
								}
								
								//sprawdzenie czy identyfikator zadania jest pusty
								if(!Tools.isNullOrEmpty(activityDefId)){
									//jezli nie jest pusty to pobierz na podstawie identyfikatora nazwe zadania
									activityName = CUFTools.getActivityNameForActDefId(processDefId, activityDefId);								
								}else{
									// A task record without an activity id is still listed, under
									// the literal text "brak", so the number of task rows matches
									// the number of non-null records.
									activityName = "brak";
								}
								
								//dodanie do listy nazwy zadania
								activitiesNamesList.add(activityName);
							}//for po wszystkich zadaniach
						}
						else{
							log.info("Brak zadan dla powiadomienia " + notificationName);
							// A notification with no tasks gets no row at all, not even its header
							// data, so the row taken for it is given back. This check also guarantees
							// that activitiesNamesList below was rebuilt for the current
							// notification and holds none of the previous one's names.
							rowPos--;
							continue;
						}//sprawdzenie czy sa jakiekolwiek zadania dla powadomienia
						
						//wypelnienie kolumny 'Nazwa procesu' nazwa procesu powiadomienia
						CUFTools.addCellToXLSSheet(notificationsSheet, columnPos, rowPos, processName, null, cellView);
						columnPos++;//przeskocz do kolejnej kolumny
						//wypelnienie kolumny 'Nazwa powiadomienia' nazwa powiadomienia
						CUFTools.addCellToXLSSheet(notificationsSheet, columnPos, rowPos, notificationName, null, cellView);
						columnPos++;//przeskocz do kolejnej kolumny
						//wypelnienie kolumny 'Temat' tematem powiadomienia
						CUFTools.addCellToXLSSheet(notificationsSheet, columnPos, rowPos, notificationSubject, null, cellView);
						columnPos++; //przeskocz do kolejnej kolumny
						//wypelnienie kolumny 'Ściezka szablonu' sciezka szablonu powiadomienia
						CUFTools.addCellToXLSSheet(notificationsSheet, columnPos, rowPos, notificationTemplatePath, null, cellView);
						columnPos++; //przeskocz do kolejnej kolumny
						
						//zmiana typu warunku okreslonego angielskim terminem na tekst
						if(notificationCondType.equalsIgnoreCase("create")){						
							notificationCondType = "Utworzenie";
						}
						else if(notificationCondType.equalsIgnoreCase("end")){
							notificationCondType = "Zako\u0144czenie";
						}
						else if(notificationCondType.equalsIgnoreCase("deadline")){
							notificationCondType = "Przekroczenie terminu";
						}
						//wypelnienie kolumny 'Typ warunku wysłania' typem warunku powiadomienia
						CUFTools.addCellToXLSSheet(notificationsSheet, columnPos, rowPos, notificationCondType, null, cellView);
						columnPos++; //przeskocz do kolejnej kolumny
						//wypelnienie kolumny 'Wartość warunku wysłania' wartoscia warunku powiadomienia
						CUFTools.addCellToXLSSheet(notificationsSheet, columnPos, rowPos, notificationCondVal, null, cellView);
						columnPos++; //przeskocz do kolejnej kolumny
						//wypelnienie kolumny 'Zmienna' nazwa zmiennej warunku powiadomienia
						CUFTools.addCellToXLSSheet(notificationsSheet, columnPos, rowPos, notificationCondVar, null, cellView);
						columnPos++; //przeskocz do kolejnej kolumny
						
						//pobieranie wartosci pol z tabeli z powiadomieniami tabeli dotyczacych checkboxow
						recipientPerformer = getCheckBoxValueForExport(bRecipientPerformer);
						dontSendOnWeekendsExportValue = getCheckBoxValueForExport(dontSendOnWeekends);
						dontSendOnHolidaysAndDaysOffExportValue = getCheckBoxValueForExport(dontSendOnHolidaysAndDaysOff);
						
						//wypelnienie danymi z checkboxow
						CUFTools.addCellToXLSSheet(notificationsSheet, columnPos, rowPos, recipientPerformer, null, cellView);
						columnPos++; //przeskocz do kolejnej kolumny
						CUFTools.addCellToXLSSheet(notificationsSheet, columnPos, rowPos, dontSendOnWeekendsExportValue, null, cellView);
						columnPos++; //przeskocz do kolejnej koumny
						CUFTools.addCellToXLSSheet(notificationsSheet, columnPos, rowPos, dontSendOnHolidaysAndDaysOffExportValue, null, cellView);
						columnPos++; //przeskocz do kolejnej kolumny
						
						//pobranie odbiorcow dla danego powiadomienia
						recipients = dbm.getNotificationRecipientByNotificationDefId(notificationId.toString());
						//sprawdzenie czy sa jacykolwiek odbiorcy dla powiadomienia
						if(recipients != null && recipients.size() > 0){
							//for po wszystkich odbiorcach
							for(NotificationRecipientTable oneRecipient : recipients){
								//if, ktory sprawdza czy zwrocony obiekt jest null
								if(oneRecipient == null){
									continue;
								}
								rowPos++;//przeskocz o jeden wiersz w dol
								// Recipient cells start right after the notification columns. With
								// 10 notification columns, 'Typ odbiorcy' is column 10, 'Odbiorca'
								// 11 and 'Wykluczony' 12, matching the yellow headers.
								columnPos = colIDsNotification.length;//ustaw aktualna pozycje na dlugosc tablicy
								
								String recipientType = oneRecipient.getRecipientType();
								String recipientValue = oneRecipient.getRecipientVal();
								String recipientExcluded = oneRecipient.getRecipientExcluded();
								
								//pobranie tekstu z pola typ odbiorcy				
								if(recipientType.equalsIgnoreCase("user")){
									recipientType = "U\u017cytkownik";
								}
								else if(recipientType.equalsIgnoreCase("group")){
									recipientType = "Grupa";
								}
								else if(recipientType.equalsIgnoreCase("position")){
									recipientType = "Stanowisko";
								}
								else if(recipientType.equalsIgnoreCase("participanthigherposition")){
									recipientType = "Prze\u0142o\u017cony";
								}
								else if(recipientType.equalsIgnoreCase("participant")){
									recipientType = "Wykonawca";
								}
								
								//wypelnienie danych odbiorcy
								
								//wypelnienie kolumny 'Typ odbiorcy' typem odbiorcy
								CUFTools.addCellToXLSSheet(notificationsSheet, columnPos, rowPos, recipientType, null, cellView);
								columnPos++; //przeskocz do kolejnej kolumny
								//wypelnienie kolumny 'Odbiorca' wartoscia odbiorcy
								CUFTools.addCellToXLSSheet(notificationsSheet, columnPos, rowPos, recipientValue, null, cellView);
								columnPos++; //przeskocz do kolejnej kolumny
								//sprawdzanie czy odbiorca jest wykluczony
								if(recipientExcluded.equalsIgnoreCase("true")){
									recipientExcluded = "tak";
								}
								else if(recipientExcluded.equalsIgnoreCase("false")){
									recipientExcluded = "nie";
								}
								
								//zapisanie do komorki odbiorcy czy jest wykluczony
								CUFTools.addCellToXLSSheet(notificationsSheet, columnPos, rowPos, recipientExcluded, null, cellView);
								columnPos++; //przeskocz do kolejnej kolumny
							}//for po wszystkich odbiorcah
						}else{
							log.info("Brak odbiorcow dla powiadomienia " + notificationName);
						}//sprawdzenie czy sa jakikolwiek odbiorcy dla powiadomienia
						
						if(activitiesNamesList != null && activitiesNamesList.size() > 0){
							//for po wszystkich zadaniach przy danym powiadomieniu
							for(String activityName : activitiesNamesList){
								rowPos++;//przeskoczenie o wiersz w dol
								//ustawienie kolumny koncowa pola
								columnPos = colIDsNotification.length + colIDsRecipient.length;
								//wypelnienie kolumny 'Nazwa zadania' nazwa zadania
								CUFTools.addCellToXLSSheet(notificationsSheet, columnPos, rowPos, activityName, null, cellView);
								columnPos++; //przeskocz do kolejnej kolumny
							}
						}else{
							log.info("Brak zadan dla powiadomienia " + notificationName);
						}
					}//for po wszystkich powiadomieniach
				}else{
					log.info("Brak powiadomien zdefiniowanych w systemie");
				}//sprawdzenie czy sa jakiekolwiek powiadomienia
				
				//zapis do utworzonego pliku xls
				workbook.write();
				//zamkniecie obiektu Workbook
				workbook.close();
				log.info("Eksport powiadomien do pliku " + sXLSPath + " zakonczony sukcesem");
			}else{
				//sciezka nie odnosi sie do pliku .xls
				throw new CUFException("Sciezka do pliku postaci " + sXLSPath + " nie odnosi sie do pliku xls");
			}
		}catch(CUFException e){
			// A CUFException here comes from the path check, before any workbook is created, so no
			// file needs to be removed.
			taskLog.error(e.getMessage());
			log.warn(e.getMessage());
		}catch(Exception e){
			taskLog.error(e.getMessage());
			log.error(e.getMessage(), e);
			// On any other failure the partly created file is closed and deleted, so no incomplete
			// xls is left behind. The workbook object is only non-null once createWorkbook has
			// succeeded.
			try{
				if(workbook != null && xls != null && xls.exists()){
					log.warn("Blad podczas eksportowania powiadomien. Usuwanie niepoprawnie utworzonego " +
							"pliku xls z lokalizacji " + sXLSPath);
					workbook.close(); //zamkniecie obiektu Workbook
					xls.delete();//usuniecie pliku xls
					log.info("Niepoprawnie utworzony plik xls zostal usuniety");
				}
			}catch(Exception ex){
				taskLog.error(ex.getMessage());
				log.error(e.getMessage(), ex);
			}
			
		}
		
		// The duration is logged whether the export succeeded or failed, because both catch blocks
		// fall through to here.
		long stopTime = new Date().getTime();
		log.info("Czas wykonywania zadania zaplanowanego ExportNotificationsToXLS: " +
				CUFTools.plannedTaskDuration(stopTime-startTime));
	}
	
	/**
	 * Metoda zwraca tekst z odpowiednim tekstem dla danego checkboxa
	 * 
	 * @param checkBoxValue - wartos checkboxa
	 * @return zwraca tekst "tak" lub "nie", jesli wartosc to false to zwraca "nie" w kazdym innym przypadku "tak"
	 */
	private String getCheckBoxValueForExport(boolean checkBoxValue){
		String tmp = "";
		
		tmp = (checkBoxValue ? "tak" : "nie");
		
		return tmp;
	}
}
