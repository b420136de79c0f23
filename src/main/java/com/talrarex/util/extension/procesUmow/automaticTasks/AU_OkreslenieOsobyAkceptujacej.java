/*
 * Records that the current reviewer has accepted, in the process's dynamic table of reviewers, and
 * stores the position symbols of that reviewer and of the project owner. execute converts the
 * table columns from the context map into a list of row maps.
 * markPersonWhichCurrentlyMakeAcceptation edits the rows, checkIfEveryoneAccept tests the edited
 * rows, and the rows are converted back and merged into the map. It then removes the reviewer's
 * login from the semicolon-separated list "oopiniujaca_login_copy" and saves the whole map with
 * the process service. Errors are logged and rethrown wrapped in a RuntimeException.
 */
package com.talrarex.util.extension.procesUmow.automaticTasks;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.talrarex.util.extension.procesUmow.tools.PUTools;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class AU_OkreslenieOsobyAkceptujacej {

	public static Logger log = Logger.getLogger(AU_OkreslenieOsobyAkceptujacej.class);

	public static void execute(AppParameter ProcessId, AppParameter ActivityId, AppParameter transaction) throws ClassNotFoundException {
		String sProcessId = (String) ProcessId.the_value;
		String sActivityId = (String) ActivityId.the_value;
		SharkTransaction st = (SharkTransaction) transaction.the_value;
		// The same column array is used for both conversions, so the rows go out and come back
		// with the same column set.
		String[] columns = { "dzial", "osoba_opiniujaca", "osoba_opiniujaca_login", "data_akceptacji", "czy_zaakceptowal", "oopiniujaca_login_copy" };
		try {
			log.debug("********************************** Rozpoczynam działanie zadania automatycznego okreslajacego nastepna osobe akceptujaca w Procesie Umow ********************************** ");

			ProcessService processService = ServiceFactory.getProcessService();
			Map<String, Object> processContextMap = processService.getProcessContext(sProcessId);

			// Pobieram nazwe/login uzytkownika ktory akceptuje dana czynnosc
			String sUserWhichMakeCurrentAcceptation = String.valueOf(processContextMap.get("aktualnie_opiniujacy"));
			// String.valueOf turns a missing key into the text "null", which is then passed on as
			// a login.
			String sAgreementOwner = String.valueOf(processContextMap.get("wlasciciel_projektu_log"));
			log.debug("Przystepuje do uzupelnienia zmiennych przechowujacych symbole stanowiska osoby merytorycznej oraz wlasciciela umowy");
			String sUserWhichMakeCurrentAcceptationPositionSymbol = PUTools.getUserPositionSymbol(sUserWhichMakeCurrentAcceptation);
			String sAgrementOwnerPositionSymbol = PUTools.getUserPositionSymbol(sAgreementOwner);

			processContextMap.put("symbol_stanowiska_osoby_merytorycznej", sUserWhichMakeCurrentAcceptationPositionSymbol);
			processContextMap.put("symbol_stanowiska_wp", sAgrementOwnerPositionSymbol);

			log.debug("Zmienna 'symbol_stanowiska_osoby_merytorycznej' zostala uzupelniona wartoscia : " + sUserWhichMakeCurrentAcceptationPositionSymbol + " , zmienna " + "'symbol_stanowiska_wp zostala uzupelniona wartoscia :  " + sAgrementOwnerPositionSymbol + "");

			List<Map<String, String>> tableOfPersonsToAcceptation = DynamicTableFunctions.convertFromMapToListOfMaps(processContextMap, columns);
			List<Map<String, String>> tableOfPersonsToAcceptationAfterEdit = markPersonWhichCurrentlyMakeAcceptation(tableOfPersonsToAcceptation, sUserWhichMakeCurrentAcceptation);
			Map<String, Object> dynamicTableAfterEdit = DynamicTableFunctions.convertFromListOfMapsToMap(tableOfPersonsToAcceptationAfterEdit, columns);
			// The check runs on the edited list, so rows dropped by the edit are not counted.
			boolean everyOneAccept = checkIfEveryoneAccept(tableOfPersonsToAcceptationAfterEdit);

			// The flag is only ever set to "TAK" here and never cleared, so a value already in the
			// context stays when not everyone has accepted.
			if (everyOneAccept) {
				processContextMap.put("wszyscy_zaopiniowali", "TAK");
			}

			processContextMap.putAll(dynamicTableAfterEdit);

			// Read after the putAll, so it sees any value the converted table put under this exact
			// key.
			String sUsersLoginsString = String.valueOf(processContextMap.get("oopiniujaca_login_copy"));

			String sFinalUsersAcceptationList = removeActuallyAcceptingPersonFromList(sUsersLoginsString, sUserWhichMakeCurrentAcceptation);

			processContextMap.put("oopiniujaca_login_copy", sFinalUsersAcceptationList);

			// Saved through the process service rather than the Shark transaction held in st.
			processService.setProcessContext(sProcessId, processContextMap);

			log.debug("********************************** Zakonczylem działanie zadania automatycznego okreslającego następną osobę akceptującą w Procesie Umow********************************** ");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// The catch covers every exception type, and each one leaves as an unchecked
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Splits on ";", keeps each login that is not exactly equal (case-sensitive) to the given one,
	 * and joins the rest with ";". For example, "anowak;jkowal;anowak" without "anowak" gives
	 * "jkowal", and an empty input gives "".
	 */
	public static String removeActuallyAcceptingPersonFromList(String sUsersLoginsString, String sUserWhichMakeCurrentAcceptation) {
		String sUpdatedPersonsForAcceptationString = "";

		String[] loginsArray = sUsersLoginsString.split(";");

		StringBuilder sbFinalLogins = new StringBuilder();

		for (int i = 0; i < loginsArray.length; i++) {
			String sCurrentLogin = loginsArray[i];
			if (!sCurrentLogin.equals(sUserWhichMakeCurrentAcceptation)) {
				sbFinalLogins.append(sCurrentLogin + ";");
			}
		}

		sUpdatedPersonsForAcceptationString = sbFinalLogins.toString();

		// Every kept login was appended with a trailing ";", so the last separator is cut off.
		if (sUpdatedPersonsForAcceptationString.endsWith(";")) {
			sUpdatedPersonsForAcceptationString = sUpdatedPersonsForAcceptationString.substring(0, sUpdatedPersonsForAcceptationString.length() - 1);
		}

		return sUpdatedPersonsForAcceptationString;

	}

	/**
	 * Returns false at the first row whose "czy_zaakceptowal" is blank, null or "Nie"; any other
	 * text counts as accepted, and an empty list gives true.
	 */
	public static boolean checkIfEveryoneAccept(List<Map<String, String>> tableOfPersonsToAcceptation) {
		log.debug("**************** Rozpoczynam działanie funkcji sprawdzajacej czy wszystkie osoby dokonaly akceptacji ****************");
		boolean everyoneAccepted = true;
		List<String> personsWhichAccepted = new ArrayList<String>();

		for (Map<String, String> currentMap : tableOfPersonsToAcceptation) {
			personsWhichAccepted.add(currentMap.get("czy_zaakceptowal"));
		}

		for (int i = 0; i < personsWhichAccepted.size(); i++) {
			String currentValue = personsWhichAccepted.get(i);
			if (StringUtils.isBlank(currentValue) || currentValue.equals("Nie") || currentValue.equals("")) {
				everyoneAccepted = false;
				log.debug("**************** Nie wszystkie osoby dokonaly akceptacji ****************");
				break;
			}
		}

		return everyoneAccepted;
	}

	/**
	 * Changes the given row maps in place and returns a new list that holds only the rows with a
	 * non-empty reviewer login. The matching row gets "Tak" and today's date.
	 */
	public static List<Map<String, String>> markPersonWhichCurrentlyMakeAcceptation(List<Map<String, String>> tableOfPersonsToAcceptation, String sUserWhichMakeCurrentAcceptation) {
		log.debug("**************** Rozpoczynam działanie funkcji oznaczającej które osoby dokonały akceptacji ****************");
		// Only a second reference, not a copy, so the callers' maps are the ones edited.
		List<Map<String, String>> tableOfPersonsToAcceptationBeforeEdit = tableOfPersonsToAcceptation;
		List<Map<String, String>> updatedTableOfPersonsToAcceptation = new ArrayList<Map<String, String>>();
		// Przejde sobie po calej liscie osob ktore wystawialy opinie w procesie
		for (Map<String, String> currentMap : tableOfPersonsToAcceptationBeforeEdit) {
			String osoba_opiniujaca_login = currentMap.get("osoba_opiniujaca_login");
			// Spring's isEmpty is true for both null and "", so such rows are left out of the
			// returned list.
			if (!org.springframework.util.StringUtils.isEmpty(osoba_opiniujaca_login)) {
				if (osoba_opiniujaca_login.equals(sUserWhichMakeCurrentAcceptation)) {
					log.debug("Osoba o loginie  : " + osoba_opiniujaca_login + " zostanie oznaczona jako ta ktora dokonala juz akceptacji");
					currentMap.put("czy_zaakceptowal", "Tak");
					currentMap.put("data_akceptacji", PUTools.returnCurrentDate());
				} else {
					// A row that is already "Tak" stays accepted, so earlier approvals survive
					// later runs; any other value becomes "Nie".
					if (!currentMap.get("czy_zaakceptowal").equals("Tak")) {
						currentMap.put("czy_zaakceptowal", "Nie");
					}
				}
				updatedTableOfPersonsToAcceptation.add(currentMap);
			}
		}
		log.debug("**************** Rozpoczynam działanie funkcji oznaczającej które osoby dokonały akceptacji ****************");
		return updatedTableOfPersonsToAcceptation;
	}

}
