/*
 * Walks the parsed sheet rows, each a map from column key to string cell, and forwards each row's
 * fields to an ImportStructureMode, which performs the actual changes. importStructure stores the
 * mode and caches the normalised user names from the users sheet. It then imports groups, org
 * units, positions, position links, org-unit links and users, in that order, and finally calls
 * mode.clean. The link passes run after all positions and units have been passed to the mode, so
 * links do not depend on row order.
 */
package com.valdador.cuf.plannedtask.administration.structure.helper;

import com.valdador.cuf.io.office.model.CellValue;
import com.valdador.cuf.util.ContextLogger;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class StructureImporter {

	/**
	 * Read by every private import pass; importStructure assigns it before any of them runs.
	 */
	private ImportStructureMode mode;
	private static final Logger log = ContextLogger.getLogger(StructureImporter.class);

	public void setMode(ImportStructureMode mode) {
		this.mode = mode;
	}

	private void importGroups(List<Map<String, CellValue<String>>> list) {
		for (Map<String, CellValue<String>> map : list) {
			// Each key is fetched and dereferenced directly, so a row map missing it throws
			// NullPointerException. Only withoutActivation in importUsers is null-checked.
			String name = map.get("name").getValue();
			String desc = map.get("description").getValue();
			mode.importGroup(name, desc);
		}
		log.info("Zaimportowano grupy: " + list.size());
	}

	public void importStructure(StructureData data, ImportStructureMode mode, String unusedUsersHandleType,
			String assignmentUsers) {
		this.mode = mode;

		// Cached before any user is imported, using the same prepareUserName as importUsers, so
		// the set matches the names later passed to importUser. Duplicate names collapse into one
		// entry.
		mode.cacheUnusedUsers(new HashSet<>(getStructureUsers(data.getUsers())));

		importGroups(data.getGroups());
		importOrgUnits(data.getOrgUnits());
		importPositons(data.getPositions());
		// A second pass over the positions sheet sets each position's superior after every
		// position has been passed to the mode.
		importPositionsAssotiations(data.getPositions());
		// Org units are linked to their higher unit and director position only after all positions
		// exist.
		importOrgUnitsAssotiations(data.getOrgUnits());
		// Users come last, after the groups and positions they reference.
		importUsers(data.getUsers());

		// Runs after every pass and receives the two task parameters unchanged.
		mode.clean(unusedUsersHandleType, assignmentUsers);

		log.info("Zakończono importowanie struktury.");
	}

	private List<String> getStructureUsers(List<Map<String, CellValue<String>>> structure) {
		return structure.stream().map(item -> prepareUserName(item.get("userName").getValue()))
				.collect(Collectors.toList());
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

	private void importUsers(List<Map<String, CellValue<String>>> list) {
		for (Map<String, CellValue<String>> map : list) {
			String userName = prepareUserName(map.get("userName").getValue());
			String firstName = map.get("firstName").getValue();
			String lastName = map.get("lastName").getValue();
			String password = map.get("password").getValue();
			String email = map.get("email").getValue();
			String number = map.get("number").getValue();
			String groups = map.get("groups").getValue();
			String positions = map.get("positions").getValue();
			CellValue<String> withoutActivation = map.get("withoutActivation");
			Boolean activate = shouldUserBeActivated(withoutActivation);
			mode.importUser(userName, firstName, lastName, password, email, number, groups, positions, activate);
		}
		log.info("Zaimportowano użytkowników: " + list.size());
	}

	/**
	 * A null cell or null value gives true. Only the exact text "1" gives false, so "0", "" and
	 * "1.0" all give true.
	 */
	private Boolean shouldUserBeActivated(CellValue<String> withoutActivation) {
		if(withoutActivation != null && withoutActivation.getValue() != null){
			return !withoutActivation.getValue().equals("1"); // if value of "withoutActivation" not 1 user should be active
		}
		
		return true;
	}
	
	/**
	 * With exactly one slash only the part after it is lowercased: "CORP/AbC" gives "CORP/abc".
	 * Otherwise the whole name is lowercased: "a/B/C" gives "a/b/c". split drops trailing empty
	 * strings, so "X/" yields one part and becomes "x/". A null name throws NullPointerException.
	 */
	private String prepareUserName(String userName) {
		String[] splitted = userName.split("/");
		if (splitted.length == 2) {
			return splitted[0] + "/" + splitted[1].toLowerCase();
		}
		return userName.toLowerCase();
	}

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
