/*
 * Offers every user in the system as a reviewer choice, filtered by the typed query.
 * getDataChooserResult loads all users through getUsers. It keeps each user whose full name or
 * login contains the query text and emits "osoba_opiniujaca" and "osoba_opiniujaca_login" for each
 * match. Matching is case-sensitive.
 */
package com.talrarex.util.extension.procesUmow.datachoosers;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DC_OsobaOpiniujaca {
	static int size = 0;
	public static Logger log = LoggerFactory.getLogger(DC_OsobaOpiniujaca.class);
	
	public ArrayList<HashMap<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty,
			String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {

log.trace("************************* DC Osoba Opiniujaca ********************");

		String queryKey = mCriteria.get("GetDataChooserContentServlet_parameter_query");

		ArrayList<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();

		// The users are loaded before the try block, so a failure in the user finder goes to the
		// caller instead of being logged.
		List<User> allUsers = getUsers("");

		try {
			for (User user : allUsers) {
				HashMap<String, String> hmCurrentRecord = new HashMap<String, String>();
				String osobaOpiniujaca = user.getFullName();
				String osobaOpiniujacaLogin = user.getUserName();

				// This is a plain substring test that respects case: query "Ann" matches the full
				// name "Anna Nowak" but not the login "anowak". An empty query keeps everyone. A
				// null query makes contains throw NullPointerException on the first user; the
				// catch logs it and an empty result is returned.
				if (osobaOpiniujaca.contains(queryKey) || osobaOpiniujacaLogin.contains(queryKey)) {
					hmCurrentRecord.put("osoba_opiniujaca", osobaOpiniujaca);
					hmCurrentRecord.put("osoba_opiniujaca_login", osobaOpiniujacaLogin);
					results.add(hmCurrentRecord);
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return results;
	}

	/**
	 * Returns the list from UserFinder.getAll as is and logs how many users it fetched.
	 */
	public static List<User> getUsers(String roleId){
		UserFinder uf = FinderFactory.getUserFinder();
		List<User> allUsers = uf.getAll();
		
		log.debug("W DC 'Osoba opiniujaca pobrano : " + allUsers.size() + " uzytkownikow ");
		return allUsers;
	}
	
	
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {

		return size;
	}

}
