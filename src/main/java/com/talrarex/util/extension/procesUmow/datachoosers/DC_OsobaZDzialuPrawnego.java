/*
 * Offers the users who hold a given process role as choices for a legal-department person,
 * filtered by the typed query. getUsers asks PUTools for the logins that hold the role under
 * "proces_umow" and "pu", then turns each login into a User. getDataChooserResult keeps the users
 * whose full name or login contains the query, case-sensitively. It emits
 * "osoba_z_dzialu_prawnego" and "osoba_z_dzialu_prawnego_login" for each match.
 */
package com.talrarex.util.extension.procesUmow.datachoosers;

import com.talrarex.util.extension.procesUmow.tools.PUTools;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DC_OsobaZDzialuPrawnego {
	static int size = 0;
	public static Logger log = LoggerFactory.getLogger(DC_OsobaZDzialuPrawnego.class);
	
	public ArrayList<HashMap<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty,
			String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {

		log.trace("************************* DC Osoba z dzialu prawnego ********************");

		String queryKey = mCriteria.get("GetDataChooserContentServlet_parameter_query");

		ArrayList<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();

		// The role argument passed here decides which users are offered. getUsers runs before the
		// try block, so its failures go to the caller.
		List<User> allUsers = getUsers("proces_umowpudzial_prawny");

		try {
			for (User user : allUsers) {
				HashMap<String, String> hmCurrentRecord = new HashMap<String, String>();
				String osobaZDzialuPrawnego = user.getFullName();
				String osobaZDzialuPrawnegoLogin = user.getUserName();

				// This is a substring match that respects case, and an empty query keeps every
				// user. A null query throws NullPointerException on the first user; the catch logs
				// it and an empty result is returned.
				if (osobaZDzialuPrawnego.contains(queryKey) || osobaZDzialuPrawnegoLogin.contains(queryKey)) {
					hmCurrentRecord.put("osoba_z_dzialu_prawnego", osobaZDzialuPrawnego);
					hmCurrentRecord.put("osoba_z_dzialu_prawnego_login", osobaZDzialuPrawnegoLogin);
					results.add(hmCurrentRecord);
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return results;
	}
	
	
	public static List<User> getUsers(String roleId){
		UserFinder userfinder = FinderFactory.getUserFinder();
		List<User> allUsers = new ArrayList<User>();
		List<String> allUsersLogins = PUTools.getPersonsWithRole("proces_umow", "pu", roleId);
		
		// Makes one User lookup per login, in the order PUTools returned the logins; a repeated
		// login gives a repeated entry.
		for (String sUserLogin : allUsersLogins) {
			User currentUser = userfinder.findByUserName(sUserLogin);
			allUsers.add(currentUser);
		}
		
		log.debug("W DC 'Osoba z dzialu prawnego pobrano : " + allUsers.size() + " uzytkownikow ");
		return allUsers;
	}
	

	/**
	 * Returns the static size field, which starts at 0.
	 */
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {

		return size;
	}

}
