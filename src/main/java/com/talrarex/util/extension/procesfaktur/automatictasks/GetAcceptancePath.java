/*
 * Workflow tool-agent step that reads the activity and process context maps of one process, fills
 * in acceptance-path and booking variables, and saves both maps back. When Action equals
 * "przekaz_do_akceptacji_wlascicieli_mpk" (any case), level 1 becomes the MPK owner, level 2
 * becomes the first superior of the substantive person if one exists, and level 3 is blanked. For
 * every Action, the step stores a semicolon-joined list of booking logins and sets the status. The
 * finally block always attempts to save both maps, and it adds a process comment only when the try
 * block threw.
 */
package com.talrarex.util.extension.procesfaktur.automatictasks;

import com.talrarex.CUF.util.extension.SharkClientFunctions;
import com.talrarex.util.extension.ClientUtils;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class GetAcceptancePath {
	public static Logger log = Logger.getLogger(GetAcceptancePath.class);
	/**
	 * Holds, for each company, the people who book investment invoices: rows are filtered on the
	 * first VCOLUMNS entry and logins are read from the second.
	 */
	public static final String PERSONS_BOOKING_INVESTMENTS_TABLE = "pf_osoby_ksiegujace_inwestycje";
	public static final String[] VCOLUMNS = { "symbol_spolki", "login" };
	
	/**
	 * The the_value fields are cast before the try, so a value of the wrong type throws
	 * ClassCastException out of execute without saving any map or adding a comment.
	 */
	public static void execute(AppParameter s_processid, AppParameter s_activityid, AppParameter transaction)
			throws ClassNotFoundException {
		String processId = (String)s_processid.the_value;
		String activityId = (String)s_activityid.the_value;
		
		SharkTransaction st = (SharkTransaction)transaction.the_value;

		log.info("GetAcceptancePath - processid: " + processId + ", activityid: " + activityId);
		
		Map<String, Object> activityContextMap = null;
		Map<String, Object> processContextMap = null;
		// This is set only by the catch block. The finally block checks that it is not blank
		// before adding a comment.
		String commentText = "";
		
		try {
			log.debug("Pobieranie map kontekstowych zadania i procesu.");
			activityContextMap = SharkClientFunctions.getActivityContextMap(st, processId, activityId);
			processContextMap = SharkClientFunctions.getProcessContextMap(st, processId);
			
			// If either map is null or empty, nothing is set, but the finally block still passes
			// both maps to the save calls.
			if (activityContextMap != null && activityContextMap.size() > 0
					&& processContextMap != null && processContextMap.size() > 0) {
				log.debug("Pobranie zmiennych: Action");
				String action = (String)processContextMap.get("Action");
				// This is read once because both the superiors lookup and getBookingPersons need
				// it.
				String companySymbol = (String)processContextMap.get("symbol_spolki");
				
				// A blank Action only logs an error. The booking persons and status below are
				// still set.
				if (!StringUtils.isBlank(action)) {
					log.debug("Pobranie powiodło się: Action=" + action);
					if (action.equalsIgnoreCase("przekaz_do_akceptacji_wlascicieli_mpk")) {
						log.debug("Akceptacja przez właścicieli MPK.");
						
						String mpkOwner = (String)processContextMap.get("wlasciciel_mpk");
						log.debug("Ustawienie akceptujacy_1_stopnia na: " + mpkOwner);
						
						// Each value goes into both maps, so the activity and the process agree
						// once the finally block saves them.
						activityContextMap.put("akceptujacy_1_stopnia", mpkOwner);
						processContextMap.put("akceptujacy_1_stopnia", mpkOwner);
						
						String substantivePersonLogin = (String)processContextMap.get("osoba_merytoryczna_login");
						
						// Only the first superior is used, and only if it is not blank. Otherwise
						// akceptujacy_2_stopnia keeps whatever value the maps already held.
						List<String> superiors = ClientUtils.getSuperiors(substantivePersonLogin, companySymbol);
						if (superiors != null && superiors.size() > 0 && !StringUtils.isBlank(superiors.get(0))) {
							
							String acceptingPersonLevel2 = superiors.get(0);
							log.debug("Ustawienie zmiennej akceptujacy_2_stopnia na:" + acceptingPersonLevel2);
							
							activityContextMap.put("akceptujacy_2_stopnia", acceptingPersonLevel2);
							processContextMap.put("akceptujacy_2_stopnia", acceptingPersonLevel2);
						}
						
						log.debug("Ustawienie akceptujący_3_stopnia na wartość pustą - pominięcie 3 poziomu akceptacji.");
						// An empty string is stored rather than removing the key, so the third
						// level is skipped while the variable still exists.
						activityContextMap.put("akceptujacy_3_stopnia", "");
						processContextMap.put("akceptujacy_3_stopnia", "");
					}
				}
				else {
					log.error("Problem z pobraniem zmiennej action null/empty.");
				}
				
				log.debug("Ustawienie zmiennych osoby_ksiegujace, osoby_ksiegujace_zm_buf.");
				String invoiceKind = (String)processContextMap.get("rodzaj_faktury");
				// A null rodzaj_faktury makes getBookingPersons throw NullPointerException. The
				// catch then records the comment, status is never set, and the maps are saved with
				// the values written so far.
				String bookingPersons = getBookingPersons(companySymbol, invoiceKind);
				
				activityContextMap.put("osoby_ksiegujace_zm_buf", bookingPersons);
				processContextMap.put("osoby_ksiegujace_zm_buf", bookingPersons);
				
				activityContextMap.put("osoby_ksiegujace", bookingPersons);
				processContextMap.put("osoby_ksiegujace", bookingPersons);
				
				
				log.debug("Ustawianie powiodło się.");
				
				// This is the last step of the try, so the status changes only when every earlier
				// step succeeded.
				activityContextMap.put("status", "Zatwierdzona merytorycznie");
				processContextMap.put("status", "Zatwierdzona merytorycznie");
				
			}
			else {
				log.error("Problem w pobraniem mapy kontekstowej zadania lub procesu (null lub size == 0).");
			}
		}
		catch (Exception e) {
			commentText = "Wystąpił błąd podczas weryfikacji danych z faktury. Komunikat błędu: "
					+ e.getMessage() + ".";
			
			log.error(e.getMessage(), e);
		}
		finally {
			if (!StringUtils.isBlank(commentText)) {
				try {
					// A failure here is logged and swallowed so the maps are still saved
					// afterwards.
					ClientUtils.addComment(processId, activityId, commentText);
				}
				catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
			
			log.debug("Zapis mapy kontekstowej zadania i procesu.");
			try {
				// Both saves share one try, so if the activity save throws, the process map is not
				// saved.
				SharkClientFunctions.setActivityContextMap(st, processId, activityId, activityContextMap);
				SharkClientFunctions.setProcessContextMap(st, processId, processContextMap);
			}
			catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			log.debug("Zapis mapy kontenkstowej powiódł się.");
		}
	}
	
	/**
	 * Returns the logins joined with ";", for example "jan" and "ewa" give "jan;ewa". When no
	 * logins are found, it returns an empty string. The caller must pass a non-null invoiceKind.
	 */
	private static String getBookingPersons(String companySymbol, String invoiceKind) {
		
		List<String> logins = new ArrayList<>();
		String bookingPersons = "";
		
		// A case-insensitive match on "Inwestycyjna" reads the per-company table. Every other kind
		// lists all users holding the accountant role.
		if (invoiceKind.equalsIgnoreCase("Inwestycyjna")) {
			log.debug("Faktura inwestycyjna - pobieramy osoby księgujące z tabeli: "
					+ PERSONS_BOOKING_INVESTMENTS_TABLE + ", dla spółki o symbolu: " + companySymbol);
			
			// If the table or either column is missing, the list stays empty and the result is "".
			if (ClientUtils.checkIfVTableAndVColumnsExists(PERSONS_BOOKING_INVESTMENTS_TABLE, VCOLUMNS)) {
				Map<String, String> conditions = new HashMap<String, String>();
				conditions.put(VCOLUMNS[0], companySymbol);
				
				List<Record> records = VRecord.getRecordsWhere(PERSONS_BOOKING_INVESTMENTS_TABLE, conditions);
				
				for (Record record : records) {
					String login = (String)record.getValue(VCOLUMNS[1]);
					
					// Blank logins from the table are skipped. The role branch below adds user
					// names without this check.
					if (!StringUtils.isBlank(login)) {
						logins.add(login);
					}
				}
			}
			else {
				log.debug("Brak tabeli: " + PERSONS_BOOKING_INVESTMENTS_TABLE + " lub jednej z kolumn " + Arrays.asList(VCOLUMNS).toString() + ".");
			}
		}
		else {
			log.debug("Faktura RÓŻNA OD Inwestycyjną - pobieramy wszystkich użytkowników o roli: pf__ksiegowy.");
			
			UserFinder uf = FinderFactory.getUserFinder();
			RoleService rs = ServiceFactory.getRoleService();
		
			List<User> users = uf.findByRoleId(rs.getRole("kopex", "proces_faktur", "pf__ksiegowy").getId());
			
			for (User user : users) {
				logins.add(user.getUserName());
			}
		}
		
		bookingPersons = StringUtils.join(logins, ";");
		log.debug("Osoby księgujące: " + bookingPersons);
		
		return bookingPersons;
	}
}
