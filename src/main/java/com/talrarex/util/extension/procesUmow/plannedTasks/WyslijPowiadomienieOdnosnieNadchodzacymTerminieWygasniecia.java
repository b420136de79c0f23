/*
 * Sends reminders about agreement processes whose end date is today or later, and starts a
 * follow-up process for each one. sendNotification reads every row of the pm_idx_pu index through
 * getUpcomingAgreements and loads the full variable map of each kept process. That map is handed
 * first to sendEmailNotification and then to createNewProcess. The mail step resolves position
 * symbols to users through PUTools and mails each user the template named in the Shark properties.
 * The new process gets a copy of the old one's variables.
 */
package com.talrarex.util.extension.procesUmow.plannedTasks;

import com.talrarex.util.extension.procesUmow.tools.PUTools;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.hibernate.type.StandardBasicTypes;

/* 
Klasa : WyslijPowiadomienieOdnosnieNadchodzacymTerminieWygasniecia
Zadanie tej klasy wyslanie powiadomienia o zblizajacym sie terminie konca umowy.
*/

public class WyslijPowiadomienieOdnosnieNadchodzacymTerminieWygasniecia
{
	/**
	 * Read once, when the class loads, from the Shark engine properties, so every mail in every
	 * run uses the same template until the class is reloaded.
	 */
	public static String sHTMLTemplate = Shark.getInstance().getProperties().getProperty("AUPowiadomienieOAkceptacjiSzablon");
	public static String sEmailSubject = "Powiadomienie o zbliżającym się terminie umowy";
	public static Logger log = Logger.getLogger(WyslijPowiadomienieOdnosnieNadchodzacymTerminieWygasniecia.class);

	/**
	 * No exception is caught here, so one failing mail or process creation ends the whole run, and
	 * later agreements are left without a reminder.
	 */
	public static void sendNotification() throws ClassNotFoundException
	{

		log.debug("Rozpoczęcie działania zadania zaplanowanego informującego o nadchodzącym terminie wygaśnięcia umowy");
		log.debug("Pobieranie informacji o umowach ze zblizajacym sie terminem konca umowy");

		// Every row of pm_idx_pu is returned; the loop below leaves out the agreements whose end date
		// (yyyy-MM-dd) has passed, as their term is not upcoming.
		List<Map<String, Object>> processesInfo = getUpcomingAgreements();

		log.debug("Pobrano informacje o :  " + processesInfo.size() + " procesach umow  ");

		//Wysylanie powiadomienia o zblizajacym sie terminie
		for (Map<String, Object> currentProcessesInfoMap : processesInfo)

		{
			// A missing end date becomes the text "null". Because 'n' sorts after any digit, it
			// never compares below today's date, so such rows are still processed.
			String sExpiryDate = String.valueOf(currentProcessesInfoMap.get("data_obowiazywania_do"));
			// Both sides are ISO text, so string order matches date order. An end date equal to
			// today compares as 0 and is kept; only dates strictly before today are skipped.
			if (sExpiryDate.compareTo(LocalDate.now().toString()) < 0)
				continue;

			//Pobieranie id procesu
			String sProcessId = currentProcessesInfoMap.get("processid").toString();

			//Pobieranie mapy zawierającej wszystkie atrybuty
			Map<String, Object> processContextMap = getProcessContextMapForGivenProcessId(sProcessId);

			// Mail goes out before the new process is created. If sending throws, no follow-up
			// process is started for this agreement.
			sendEmailNotification(processContextMap);
			createNewProcess(processContextMap);

		}

	}

	/**
	 * Returns the map the process service gives back for this id, holding every variable of that
	 * process instance keyed by its name.
	 */
	private static Map<String, Object> getProcessContextMapForGivenProcessId(String sProcessId)
	{
		Map<String, Object> processContextMap = new HashMap<String, Object>();
		ProcessService processService = ServiceFactory.getProcessService();
		processContextMap = processService.getProcessContext(sProcessId);
		return processContextMap;
	}

	/**
	 * Both scalars are typed as strings, so the caller receives the end date as text. That text
	 * can be compared directly with LocalDate.toString(). Rows are maps keyed by the column names
	 * processid and data_obowiazywania_do.
	 */
	private static List<Map<String, Object>> getUpcomingAgreements()
	{

		log.debug("Rozpoczynam dzialanie funkcji pobierajacej zapytaniem dane o istniejacych w systemie procesach umow");

		SQLFinder finder = FinderFactory.getSQLFinder();
		SQLBuilder builder = new SQLBuilder();
		builder.setQuery("select * from pm_idx_pu");
		builder.addScalar("processid", StandardBasicTypes.STRING);
		builder.addScalar("data_obowiazywania_do", StandardBasicTypes.STRING);

		//Wykonywanie zapytania
		List<Map<String, Object>> processesInfo = finder.find(builder);

		log.debug("Zapytanie wykonano");

		//Zwracanie wyniku
		return processesInfo;
	}

	/**
	 * Starts a new instance of process definition pu in package proces_umow, seeded with the old
	 * process's variables. The creator login and password come from the Shark properties and fall
	 * back to built-in defaults when those properties are absent.
	 */
	private static void createNewProcess(Map<String, Object> processContextMap)
	{
		log.debug("Rozpoczynam dzialanie funkcji tworzacej nowe procesy na podstawie istniejacego o zblizajacym sie terminie");
		ProcessService processService = ServiceFactory.getProcessService();
		ProcessBuilderDefinition definition = new ProcessBuilderDefinition();
		definition.setPackageId("proces_umow");
		definition.setCreator(Shark.getInstance().getProperties().getProperty("PUZadanieZaplanowaneUzytkownik", "admin"));
		definition.setCreatorPassword(Shark.getInstance().getProperties().getProperty("PUZadanieZaplanowaneHaslo", "CHANGE_ME"));
		definition.setProcessDefId("pu");
		HashMap<String, Object> variables = new HashMap<String, Object>();
		variables.putAll(processContextMap);
		// Set after putAll so this value overrides any rodzaj_obiegu copied from the old process.
		variables.put("rodzaj_obiegu", "ZADANIE_ZAPLANOWANE");
		definition.setVariables(variables);
		processService.createProcess(definition);
		log.debug("Koncze dzialanie funkcji tworzacej nowe procesy ");
	}

	/**
	 * Each of the two context variables may hold no symbol, one symbol, or several joined by ';'.
	 * Each symbol is resolved to the user holding that position, and one mail goes to that user's
	 * address. String.valueOf turns a missing variable into "null", which puIsNullOrEmpty counts
	 * as empty. Recipients are not de-duplicated: a user named in both variables gets two mails.
	 */
	private static void sendEmailNotification(Map<String, Object> processContextMap)
	{
		log.debug("Rozpoczynam dzialanie funkcji wysylajacej powiadomienia e-mail o zblizajacych sie terminach umow");
		String sSubstancePersonPositionSymbol = String.valueOf(processContextMap.get("symbol_stanowiska_osoby_merytorycznej"));
		String sAgreementOwnerPositionSymbol = String.valueOf(processContextMap.get("symbol_stanowiska_wp"));
		User sCurrentUser;

		if (!PUTools.puIsNullOrEmpty(sSubstancePersonPositionSymbol))
		{

			log.debug("Rozpoczynam rozsyłanie do osób posiadających symbol stanowiska osoby merytorycznej");

			// For example, "A;B" is split into A and B, and two separate mails are sent, one per
			// resolved user.
			if (sSubstancePersonPositionSymbol.contains(";"))
			{

				log.debug("W zmiennej przechowujaccej symbole stanowisk osoby merytorycznej wykryto wiecej niz jedno stanowisko, rozpoczynam dzielenie na poszczegolne stanowisko : " + sSubstancePersonPositionSymbol);

				List<String> userPositions = PUTools.returnListOfValuesFromStringWhichContainsSemicolon(sSubstancePersonPositionSymbol);

				for (String sCurrentPosition : userPositions)

				{
					// The user found for each symbol is used directly; its e-mail address is
					// passed on without any check.
					sCurrentUser = PUTools.getUsersByPosition(sCurrentPosition, processContextMap);
					PUTools.sendEmail(sCurrentUser.getEmail(), sHTMLTemplate, sEmailSubject);
				}
			}

			else
			{
				sCurrentUser = PUTools.getUsersByPosition(sSubstancePersonPositionSymbol, processContextMap);
				PUTools.sendEmail(sCurrentUser.getEmail(), sHTMLTemplate, sEmailSubject);
			}

			log.debug("Zakonczylem rozsylanie powiadomien do osob posiadajacych symbol stanowiska osoby merytorycznej");
		}

		if (!PUTools.puIsNullOrEmpty(sAgreementOwnerPositionSymbol))
		{

			log.debug("Rozpoczynam rozsyłanie do osób posiadających symbol stanowiska wlasciciela projektu");

			if (sAgreementOwnerPositionSymbol.contains(";"))
			{

				log.debug("W zmiennej przechowujaccej symbole stanowisk wlascicieli projektu wykryto wiecej niz jedno stanowisko, rozpoczynam dzielenie na poszczegolne stanowisko : " + sAgreementOwnerPositionSymbol);

				List<String> userPositions = PUTools.returnListOfValuesFromStringWhichContainsSemicolon(sAgreementOwnerPositionSymbol);

				for (String sCurrentPosition : userPositions)

				{
					sCurrentUser = PUTools.getUsersByPosition(sCurrentPosition, processContextMap);
					PUTools.sendEmail(sCurrentUser.getEmail(), sHTMLTemplate, sEmailSubject);
				}
			}

			else
			{
				sCurrentUser = PUTools.getUsersByPosition(sAgreementOwnerPositionSymbol, processContextMap);
				PUTools.sendEmail(sCurrentUser.getEmail(), sHTMLTemplate, sEmailSubject);
			}

			log.debug("Zakonczylem rozsylanie powiadomien do osob posiadajacych symbol stanowiska wlasciciela projektu");
		}

		//Jezeli nie odnaleziono stanowisk wysylamy powiadomienie na stala lokalizacje
		if (PUTools.puIsNullOrEmpty(sSubstancePersonPositionSymbol) && PUTools.puIsNullOrEmpty(sAgreementOwnerPositionSymbol))

		{

			log.debug("Nie znaleziono symboli stanowisk osoby merytorycznej i właściciela projektu. Powiadomienie zostanie wysłane na : kontakt@firma.example");
			// Reached only when both symbol variables are empty. Then a single mail goes to this
			// fixed address instead of to any position holder.
			PUTools.sendEmail("powiadomienia@dostawca.example", sHTMLTemplate, sEmailSubject);

		}

		log.debug("Zakonczylem dzialanie funkcji wysylajacej powiadomienia e-mail o zblizajacych sie terminach umow");
	}

}
