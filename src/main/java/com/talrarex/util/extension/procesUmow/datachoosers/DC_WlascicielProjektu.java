/*
 * Offers the users who hold the project-owner role, filtered by the typed query, together with the
 * units each one belongs to. getUsersByRole finds the numeric id of role "proces_umowpuwlasciciel"
 * and loads the users who hold it. getDataChooserResult keeps those whose login or full name
 * contains the query, ignoring case. For each of them it calls getProperOUForAgreementOwner to
 * fill "dzial_wlasciciela_umowy" with a comma-joined list of units. A failure inside the loop is
 * logged and then rethrown as a RuntimeException.
 */
package com.talrarex.util.extension.procesUmow.datachoosers;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleFinder;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DC_WlascicielProjektu {
	static int size = 0;
	public static Logger log = LoggerFactory.getLogger(DC_WlascicielProjektu.class);

	public ArrayList<HashMap<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty,
			String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {

		log.trace(
				"************************* DC zwracający listę użytkowników o roli 'Wlasciciel Projektu' ********************");

		String queryKey = mCriteria.get("GetDataChooserContentServlet_parameter_query");

		ArrayList<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();

		// The users are loaded before the try block, so finder errors go to the caller unwrapped.
		List<User> lUsersWithRole = getUsersByRole();

		try {
			for (User user : lUsersWithRole) {
				// This is a case-insensitive substring test: query "KOW" matches the login
				// "jkowalski". A null query throws NullPointerException here, and the catch below
				// logs it and rethrows it wrapped.
				if (user.getUserName().toLowerCase().contains(queryKey.toLowerCase())
						|| user.getFullName().toLowerCase().contains(queryKey.toLowerCase())) {
					HashMap<String, String> hmCurrentRecord = new HashMap<String, String>();
					hmCurrentRecord.put("wlasciciel_projektu", user.getFullName());
					hmCurrentRecord.put("wlasciciel_projektu_login", user.getUserName());

					String agreementOwnerOu = getProperOUForAgreementOwner(user);

					hmCurrentRecord.put("dzial_wlasciciela_umowy", agreementOwnerOu);

					results.add(hmCurrentRecord);

				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Wrapping in RuntimeException, after logging, lets the checked UserNotFoundException
			// from getProperOUForAgreementOwner leave a method that declares no checked
			// exceptions.
			throw new RuntimeException(e);
		}
		return results;
	}

	public static List<User> getUsersByRole() {
		// Stays 0 when no role has the wanted roleId, and findByRoleId is then called with 0.
		Long lProperRoleId = new Long(0);
		RoleFinder rf = FinderFactory.getRoleFinder();
		UserFinder uf = FinderFactory.getUserFinder();

		List<Role> allRoles = rf.getAll();
		for (Role currentRole : allRoles) {
			// Every role is scanned; if several share this roleId, the last one in getAll order
			// wins.
			if (currentRole.getRoleId().equals("proces_umowpuwlasciciel")) {
				lProperRoleId = currentRole.getId();
			}
		}

		return uf.findByRoleId(lProperRoleId);
	}

	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {

		return size;
	}

	/**
	 * Joins, with commas, the names of all units the finder returns for the user's login. Trace:
	 * units "A" and "B" build ",A,B", and the leading comma is then stripped to give "A,B". A user
	 * with no units gets "".
	 */
	public String getProperOUForAgreementOwner(User user) throws UserNotFoundException {
		String sProperOU = "";

		OrganizationalUnitFinder ouFinder = FinderFactory.getOrganizationalUnitFinder();
		List<OrganizationalUnit> ouList = ouFinder.findByUserName(user.getUserName());

		for (Iterator<OrganizationalUnit> iterator = ouList.iterator(); iterator.hasNext();) {
			OrganizationalUnit currentOu = iterator.next();
			sProperOU = (sProperOU + "," + currentOu.getName());
		}
		// A trailing comma appears only when the last name appended is empty or ends in a comma;
		// one such comma is removed.
		if (sProperOU.endsWith(",")) {
			sProperOU = sProperOU.substring(0, sProperOU.length() - 1);
		}
		if (sProperOU.startsWith(",")) {
			sProperOU = sProperOU.substring(1, sProperOU.length());
		}

		return sProperOU;
	}

}
