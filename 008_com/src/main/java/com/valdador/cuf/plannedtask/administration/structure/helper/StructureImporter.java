/*
 * Imports an organizational structure, held as lists of row maps from column key to cell, by
 * passing every row to an ImportStructureMode that does the actual work. importStructure stores
 * the mode and gives it the normalized user names first. It then feeds it groups, org units,
 * positions, position links, org-unit links and users, and calls clean last. The private import
 * methods share only the mode field, and each reads fixed column keys from every row.
 */
package com.valdador.cuf.plannedtask.administration.structure.helper;

import com.valdador.cuf.io.office.model.CellValue;
import com.valdador.cuf.util.ContextLogger;
import com.valdador.pwfl.license.LicenseVerificator;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class StructureImporter {

	/**
	 * importStructure overwrites whatever setMode stored before any private import method reads
	 * it.
	 */
	private ImportStructureMode mode;

	private static final Logger log = ContextLogger.getLogger(StructureImporter.class);

	public void setMode(ImportStructureMode mode) {
		this.mode = mode;
	}

	/**
	 * Every row must hold "name" and "description" cells; a missing key throws
	 * NullPointerException. The logged count is the number of rows passed in, not what the mode
	 * created.
	 */
	private void importGroups(List<Map<String, CellValue<String>>> list) {
		for (Map<String, CellValue<String>> map : list) {
			String name = map.get("name").getValue();
			String desc = map.get("description").getValue();
			mode.importGroup(name, desc);
		}
		log.info("Zaimportowano grupy: " + list.size());
	}

	/**
	 * Links are sent only after every org unit and position has been passed to the mode, so each
	 * referenced higher or director symbol has been seen already. Users follow, after their groups
	 * and positions. The two strings reach clean unchanged.
	 */
	public void importStructure(StructureData data, ImportStructureMode mode, String unusedUsersHandleType, String assignmentUsers) {
		this.mode = mode;
		// Built from the same normalized names importUsers sends later, so the mode knows the full
		// user set before the first user row; duplicate names collapse in the HashSet.
		mode.cacheUnusedUsers(new HashSet<>(getStructureUsers(data.getUsers())));
		importGroups(data.getGroups());
		importOrgUnits(data.getOrgUnits());
		importPositons(data.getPositions());
		importPositionsAssotiations(data.getPositions());
		importOrgUnitsAssotiations(data.getOrgUnits());
		importUsers(data.getUsers());
		mode.clean(unusedUsersHandleType, assignmentUsers);
		log.info("Zakończono importowanie struktury.");
	}

	/**
	 * Every user row needs a non-null "userName" cell, or this throws before anything is imported.
	 */
	private List<String> getStructureUsers(List<Map<String, CellValue<String>>> structure) {
		return structure.stream().map(item -> prepareUserName(item.get("userName").getValue())).collect(Collectors.toList());
	}

	private void importPositionsAssotiations(List<Map<String, CellValue<String>>> list) {
		for (Map<String, CellValue<String>> map : list) {
			String symbol = map.get("symbol").getValue();
			String higherPosition = map.get("higherPosition").getValue();
			mode.importPositionsAssotiations(symbol, higherPosition);
		}
		log.info("Zaimportowano powiązania stanowisk: " + list.size());
	}

	private void importOrgUnitsAssotiations(List<Map<String, CellValue<String>>> list) {
		for (Map<String, CellValue<String>> map : list) {
			String symbol = map.get("symbol").getValue();
			String higherOrgUnit = map.get("higherOrgUnit").getValue();
			String directorPosition = map.get("directorPosition").getValue();
			mode.importOrgUnitAssotiations(symbol, higherOrgUnit, directorPosition);
		}
		log.info("Zaimportowano powiązania jednostek organizacyjnych: " + list.size());
	}

	/**
	 * The user limit is lifted for the whole loop and restored in finally, so it is back on even
	 * when a mode call throws partway through.
	 */
	private void importUsers(List<Map<String, CellValue<String>>> list) {
		try {
			LicenseVerificator.disableUserLimit();

			for (Map<String, CellValue<String>> map : list) {
				String userName = prepareUserName(map.get("userName").getValue());
				String firstName = map.get("firstName").getValue();
				String lastName = map.get("lastName").getValue();
				String password = map.get("password").getValue();
				String email = map.get("email").getValue();
				String number = map.get("number").getValue();
				String groups = map.get("groups").getValue();
				String positions = map.get("positions").getValue();
				// The only column read with a null check; a sheet without it still imports.
				CellValue<String> withoutActivation = map.get("withoutActivation");
				Boolean activate = shouldUserBeActivated(withoutActivation);

				mode.importUser(userName, firstName, lastName, password, email, number, groups, positions, activate);
			}
			log.info("Zaimportowano użytkowników: " + list.size());
		} finally {
			LicenseVerificator.enableUserLimit();
		}
	}

	/**
	 * Activation stays on unless the cell holds exactly "1": a missing column or null value gives
	 * true, "1" gives false, and "0", " 1" or "yes" all give true.
	 */
	private Boolean shouldUserBeActivated(CellValue<String> withoutActivation) {
		if (withoutActivation == null || withoutActivation.getValue() == null) {
			return true;
		}

		return !withoutActivation.getValue().equals("1");
	}

	/**
	 * With exactly one slash only the part after it is lower-cased: "HQ/JKowal" gives "HQ/jkowal".
	 * Otherwise the whole name is lower-cased: "JKowal" gives "jkowal" and "a/B/c" gives "a/b/c".
	 * split drops trailing empties, so "HQ/" becomes "hq/". A null name throws.
	 */
	private String prepareUserName(String userName) {
		String[] splitted = userName.split("/");
		if (splitted.length == 2) {
			return splitted[0] + "/" + splitted[1].toLowerCase();
		} else {
			return userName.toLowerCase();
		}
	}

	/**
	 * The higher position is sent here as well; the separate link pass sends it again once every
	 * position has been imported.
	 */
	private void importPositons(List<Map<String, CellValue<String>>> list) {
		for (Map<String, CellValue<String>> map : list) {
			String name = map.get("name").getValue();
			String symbol = map.get("symbol").getValue();
			String higherPosition = map.get("higherPosition").getValue();
			String orgUnit = map.get("orgUnit").getValue();
			String roles = map.get("roles").getValue();
			mode.importPosition(name, symbol, higherPosition, orgUnit, roles);
		}
		log.info("Zaimportowano stanowiska: " + list.size());
	}

	/**
	 * As with positions, higher unit and director are repeated by the link pass that runs after
	 * all units and positions.
	 */
	private void importOrgUnits(List<Map<String, CellValue<String>>> list) {
		for (Map<String, CellValue<String>> map : list) {
			String name = map.get("name").getValue();
			String symbol = map.get("symbol").getValue();
			String higherOrgUnit = map.get("higherOrgUnit").getValue();
			String directorPosition = map.get("directorPosition").getValue();
			mode.importOrgUnit(name, symbol, higherOrgUnit, directorPosition);
		}
		log.info("Zaimportowano jednostki organizacyjne: " + list.size());
	}

}
