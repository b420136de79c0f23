/*
 * Receives StructureImporter's calls, one per row, with multi-valued fields such as groups and
 * positions passed as single strings.
 */
package com.valdador.cuf.plannedtask.administration.structure.helper;

import java.util.Set;

public interface ImportStructureMode {

	void importGroup(String name, String description);

	void importUser(String userName, String firstName, String lastName, String password, String email, String number, String groups, String positions, Boolean activate);

	void importOrgUnit(String name, String symbol, String higherOrgUnit, String directorPosition);

	void importPosition(String name, String symbol, String higherPosition, String orgUnit, String roles);

	void clean(String unusedUsersHandleType, String assignmentUsers);

	void importOrgUnitAssotiations(String symbol, String higherOrgUnit, String directorPosition);

	void importPositionsAssotiations(String symbol, String higherPosition);

	/**
	 * Called first with every normalized user name, before any other method; clean comes last.
	 */
	void cacheUnusedUsers(Set<String> structureUsers);
}
