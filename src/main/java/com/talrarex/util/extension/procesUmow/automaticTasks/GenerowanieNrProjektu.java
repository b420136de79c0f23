package com.talrarex.util.extension.procesUmow.automaticTasks;

import com.talrarex.util.extension.procesUmow.tools.PUTools;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;
import com.talrarex.util.virtualtables.VTable;
import com.valdador.pwfl.database.sequence.SequenceUtils;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

/**
 * Klasa GenerowanieNrProjektu jest zadaniem automatycznym, ktore generuje
 * 'Nr projektu', ustawia osoby akceptujace (dyrektor finansowy, zarzad)
 * oraz ilosc dni do weryfikacji umowy w mapie kontekstowej procesu.
 */
public class GenerowanieNrProjektu {

	/**
	 * Zmianna zawiera w sobie obiekt ktory sluzy do pisania najwazniejszych
	 * wykonanych akcji / czynnosci / informacji / bledow w trakcie wykonywania
	 * tej klasy.
	 */
	public static Logger log = Logger.getLogger(GenerowanieNrProjektu.class);

	/**
	 * Metoda execute jest to podstawowa funckja wywolywana przez zadanie
	 * automatyczne
	 * 
	 * @param ProcessId
	 *            Wartosc id procesu
	 * @param ActivityId
	 *            Wartosc id aktywnosci
	 * @param transaction
	 *            Transakcja Shark
	 * @throws ClassNotFoundException
	 */
	public static void execute(AppParameter ProcessId, AppParameter ActivityId, AppParameter transaction) throws ClassNotFoundException {
		// ProcessId - pobiera id biezacego procesu
		String sProcessId = (String) ProcessId.the_value;
		// ActivityId - pobiera id biezacej aktywnosci
		String sActivityId = (String) ActivityId.the_value;
		// SharkTransaction st - transakcja przekazana do zadania
		SharkTransaction st = (SharkTransaction) transaction.the_value;
		try {
			log.debug("********************************** Rozpoczynam działanie zadania automatycznego generujacego nr projektu w 'Procesie Umow' ********************************** ");
			ProcessService processService = ServiceFactory.getProcessService();
			Map<String, Object> processContextMap = processService.getProcessContext(sProcessId);
			// Each call draws a new number from the sequence, so rerunning this task gives the
			// project a new number and leaves a gap.
			String sProjectNumber = generateProjectNumber(processContextMap);
			processContextMap.put("nr_projektu", sProjectNumber);
			/*
			 * Przekazuje obiekt mapy kontekstowej do Metody
			 * 'setPersonsForActivitiesAcceptation', ktora ustawia loginy
			 * uzytkownikow z odpowiednimi rolami
			 * 
			 * Na wyjsciu oddaje na processContextMap wartosci zmiennych o
			 * nazwach: {ap_akceptujacy_dyrektor, ap_akceptujacy_zarzad}
			 */
			processContextMap = setPersonsForActivitiesAcceptation(processContextMap);
			/*
			 * Metoda getDayToAgreementWeryficationFromSystemInnerTable sprawdza
			 * czy istnieje tabela wirtualna "ilosc_dni_weryfikacja_umowy",
			 * jezeli istnieje pobiera z niej wartosc, w przeciwnym razie
			 * zwraca wartosc domyslna.
			 * 
			 * Na wyjściu zwraca liczbe: wartosc ilosci dni po ktorych wystawiane
			 * sa ostrzezenia o tym, ze umowa kwalifikuje sie do
			 * weryfikacji/zatrzymana
			 */
			int iHowManyDaysForAgreementVeryfication = getDayToAgreementWeryficationFromSystemInnerTable();

			String sHowManyDaysForAgreementVeryfication = String.valueOf(iHowManyDaysForAgreementVeryfication);

			processContextMap.put("kw_ilosc_dni", sHowManyDaysForAgreementVeryfication);

			// If anything above throws, nothing is saved, including the already drawn sequence
			// value.
			processService.setProcessContext(sProcessId, processContextMap);

			log.debug("********************************** Zakonczylem działanie zadania automatycznego generujacego nr projektu w 'Procesie Umow' ********************************** ");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

	}

	/**
	 * Funkcja 'generateProjectNumber' odpowiedzialna jest za wygenerowanie
	 * 'Nr projektu' w postaci prefiks/symbol spolki/rok/numer z sekwencji.
	 * Dla aneksow i wypowiedzen numer poprzedzony jest numerem umowy
	 * powiazanej.
	 * 
	 * @param processContextMap
	 *            Mapa kontekstowa danego procesu
	 * @return Metoda zwraca 'Nr projektu'
	 */
	public static String generateProjectNumber(Map<String, Object> processContextMap) {

		log.debug("Przechodze do funkcji generujacej 'Nr projektu'");
		String sProjectNumber = "";
		String sValueOfConnectedAgreement = String.valueOf(processContextMap.get("nr_umowy_powiazanej"));
		String sCompanySymbol = String.valueOf(processContextMap.get("symbol_spolki"));
		String sTypeOfWayOfProcess = String.valueOf(processContextMap.get("sposob_obiegu"));

		String sPrefix = getPrefix(sTypeOfWayOfProcess);

		String sSequenceValue = String.valueOf(getNexSequenceValue());
		// Pads to at least four digits: 7 becomes "0007", while 12345 stays "12345".
		sSequenceValue = String.format("%4s", sSequenceValue).replace(' ', '0');
		String sCurrentYear = getCurrentYear();
		// For annexes and terminations the related agreement number is prefixed with no separator,
		// e.g. "U/X/24/0001" followed by "A/X/24/0002" gives "U/X/24/0001A/X/24/0002".
		if (!sTypeOfWayOfProcess.equals("Tworzenie aneksu") && !sTypeOfWayOfProcess.equals("Założenia projektu aneksu") && !sTypeOfWayOfProcess.equals("Wypowiedzenie")) {
			sProjectNumber = sPrefix + "/" + sCompanySymbol + "/" + sCurrentYear + "/" + sSequenceValue;
		} else {
			sProjectNumber = sValueOfConnectedAgreement + sPrefix + "/" + sCompanySymbol + "/" + sCurrentYear + "/" + sSequenceValue;
		}

		log.debug("Zostal wygenerowany 'Nr projektu' o wartosci : " + sProjectNumber);
		return sProjectNumber;
	}

	/**
	 * Funkcja 'getPrefix' sluzy do pobrania prefiksu w zaleznosci od
	 * sposobu obiegu
	 * 
	 * @param sTypeOfWayOfProcess
	 *            'sposob obiegu'
	 * @return zwraca prefiks zadania
	 */
	public static String getPrefix(String sTypeOfWayOfProcess) {
		// An unknown circulation type gives an empty prefix, and the number then starts with "/".
		String sPrefix = "";

		if (sTypeOfWayOfProcess.equals("Założenia projektu umowy")) {
			sPrefix = "PU";
		}

		if (sTypeOfWayOfProcess.equals("Tworzenie umowy")) {
			sPrefix = "U";
		}

		if (sTypeOfWayOfProcess.equals("Tworzenie umowy")) {
			sPrefix = "U";
		}

		if (sTypeOfWayOfProcess.equals("Założenia projektu aneksu")) {
			sPrefix = "PA";
		}

		if (sTypeOfWayOfProcess.equals("Tworzenie aneksu")) {
			sPrefix = "A";
		}

		if (sTypeOfWayOfProcess.equals("Archiwizacja")) {
			sPrefix = "AR";
		}

		if (sTypeOfWayOfProcess.equals("Wypowiedzenie")) {
			sPrefix = "WU";
		}

		return sPrefix;
	}

	/**
	 * Funkcja 'getCurrentYear' sluzy do pobrania biezacego roku
	 * 
	 * @return Zwraca ostatnie 2 cyfry aktualnego roku
	 */
	public static String getCurrentYear() {
		int iCurrentYear = 0;
		Calendar cal = Calendar.getInstance();
		// Date.getYear returns the year minus 1900, e.g. 124 for 2024; dropping its first
		// character gives "24". This relies on that value having three digits.
		iCurrentYear = cal.getTime().getYear();
		String sCurrentYear = String.valueOf(iCurrentYear);
		sCurrentYear = sCurrentYear.substring(1, sCurrentYear.length());
		return sCurrentYear;
	}

	/**
	 * Funkcja 'getNexSequenceValue' sluzy do pobrania nastepnej wartosci
	 * sekwencji numerow projektow
	 * 
	 * @return nastepna wartosc sekwencji
	 */
	public static long getNexSequenceValue() {
		return SequenceUtils.getNextSequenceValue("pm_idx_proces_umow_sequencer");
	}

	/**
	 * Funkcja 'setPersonsForActivitiesAcceptation' ustawia w mapie
	 * kontekstowej loginy osob z rola dyrektora finansowego oraz czlonka
	 * zarzadu, rozdzielone znakiem ';'
	 * 
	 * @param processContextMap
	 *            Mapa procesu umowy
	 * @return uzupelniona mapa kontekstowa
	 */
	public static Map<String, Object> setPersonsForActivitiesAcceptation(Map<String, Object> processContextMap) {
		// The new map is discarded at once; the method changes and returns the caller's map.
		Map<String, Object> editedProcessContextMap = new HashMap<String, Object>();
		editedProcessContextMap = processContextMap;
		StringBuilder sbusersWithFinancialDirectorRole = new StringBuilder();
		StringBuilder sbusersWithMemberOfDirectorsRole = new StringBuilder();
		ArrayList<String> usersWithFinancialDirectorRole = PUTools.getPersonsWithRole("proces_umow", "pu", "proces_umowpudyrektor_finansowy");
		ArrayList<String> usersWithMemberOfDirectorsRole = PUTools.getPersonsWithRole("proces_umow", "pu", "proces_umowpuczlonek_zarzadu");

		for (String sCurrentFinancialDirector : usersWithFinancialDirectorRole) {
			sbusersWithFinancialDirectorRole.append(sCurrentFinancialDirector + ";");
		}

		for (String sCurrentMemberOfDirectors : usersWithMemberOfDirectorsRole) {
			sbusersWithMemberOfDirectorsRole.append(sCurrentMemberOfDirectors + ";");
		}

		String sFinalUsersWithFinancialDirectorRole = sbusersWithFinancialDirectorRole.toString();
		String sFinalUsersWithMemberOfDirectorsRole = sbusersWithMemberOfDirectorsRole.toString();

		// Removes the trailing ";", so no matching users gives an empty string.
		if (sFinalUsersWithFinancialDirectorRole.endsWith(";")) {
			sFinalUsersWithFinancialDirectorRole = sFinalUsersWithFinancialDirectorRole.substring(0, sFinalUsersWithFinancialDirectorRole.length() - 1);
		}

		if (sFinalUsersWithMemberOfDirectorsRole.endsWith(";")) {
			sFinalUsersWithMemberOfDirectorsRole = sFinalUsersWithMemberOfDirectorsRole.substring(0, sFinalUsersWithMemberOfDirectorsRole.length() - 1);
		}

		editedProcessContextMap.put("ap_akceptujacy_dyrektor", sFinalUsersWithFinancialDirectorRole);
		editedProcessContextMap.put("ap_akceptujacy_zarzad", sFinalUsersWithMemberOfDirectorsRole);

		return editedProcessContextMap;
	}

	/**
	 * Funkcja 'getDayToAgreementWeryficationFromSystemInnerTable' sprawdza
	 * czy istnieje tabela wirtualna "ilosc_dni_weryfikacja_umowy", jesli tak
	 * pobiera wartosc z jej pierwszego wiersza, jesli nie zwraca wartosc
	 * domyslna 730.
	 * 
	 * @return zwraca liczbe: wartosc ilosci dni po ktorych wystawiane sa
	 *         ostrzezenia o tym, ze umowa kwalifikuje sie do
	 *         weryfikacji/zatrzymana
	 */
	public static int getDayToAgreementWeryficationFromSystemInnerTable() {
		// Default of 730 days is used when the virtual table does not exist or has no rows.
		int howManyDays = 730;
		if (VTable.exists("ilosc_dni_weryfikacja_umowy")) {

			ArrayList<Record> alRec = VRecord.getRecords("ilosc_dni_weryfikacja_umowy");
			// Only the first record is read; an existing but empty table keeps the default, and a
			// non-numeric value throws in Integer.valueOf.
			if (!alRec.isEmpty()) {
				Record rec = alRec.get(0);
				String wynik_testu = (String) rec.getValue("ilosc_dni_weryfikacja_umowy");
				howManyDays = Integer.valueOf(wynik_testu);
			}
		}
		return howManyDays;
	}

}
