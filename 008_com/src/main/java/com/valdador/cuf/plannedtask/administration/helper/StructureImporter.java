/*
 * Imports a user and organisational structure from raw rows: the rows are converted by the
 * adapter, checked by the validator, sorted by userName and then fed to an ImportStructureMode one
 * user at a time. Sorting keeps all rows of a user adjacent, which both the mode and the row
 * skipping below depend on. The mode first receives the set of imported usernames and, after all
 * rows are read, is asked to remove whatever the import did not use.
 */
package com.valdador.cuf.plannedtask.administration.helper;

import com.valdador.cuf.util.ContextLogger;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class StructureImporter {

	private static final Logger log = ContextLogger.getLogger(StructureImporter.class);

	@Autowired
	private StructureValidator structureValidator;
	@Autowired
	private StructureAdapter structureAdapter;

    /**
     * Passes empty strings for the unused-user handling type and assignment users; the mode
     * decides what they mean.
     */
    public void importStructure(List<Map<String, Object>> rawData, StructureMappings mappings,
            ImportStructureMode mode) throws UserNotFoundException {
        importStructure(rawData, mappings, mode, "", "");
    }

    public void importStructure(List<Map<String, Object>> rawData, StructureMappings mappings,
                                ImportStructureMode mode, String unusedUsersHandleType, String assignmentUsers) throws UserNotFoundException {
        List<Map<String, String>> converted = convertData(rawData, mappings);
        structureValidator.validateStructure(converted);
        readStructure(converted, mode, unusedUsersHandleType, assignmentUsers);
    }

	private List<Map<String, String>> convertData(List<Map<String, Object>> rawData, StructureMappings mappings) {
		List<Map<String, String>> converted = structureAdapter.convertImportingStructure(rawData,
				mappings);
		// Spring's Assert.isTrue throws IllegalArgumentException when the adapter returns a
		// different number of rows, so each raw row must map to exactly one converted row.
		Assert.isTrue(rawData.size() == converted.size(), "Przekonwertowane dane maj\u0105 inny rozmiar");
		log.debug("Konwersja struktury zako\u0144czona powodzeniem");
		return converted;
	}

    /**
     * SneakyThrows lets the checked exceptions thrown by the mode propagate without being declared
     * here.
     */
    @SneakyThrows
    private void readStructure(List<Map<String, String>> structure, ImportStructureMode mode,
                               String unusedUsersHandleType, String assignmentUsers) {
		// Sorts the caller's list in place. Collections.sort is stable, so a user's rows keep
		// their original relative order.
		Collections.sort(structure, getUsernameComparator());
        // A HashSet drops duplicate usernames before the mode caches the users missing from the
        // import.
        mode.cacheUnusedUsers(new HashSet<>(getStructureUsers(structure)));
		for (int i = 0; i < structure.size(); i++) {
			Map<String, String> row = structure.get(i);
            // The index and whole list are passed so the mode can read every consecutive row of
            // this user.
            User user = mode.buildUser(row, i, structure);
			log.trace("Read row: {}", row);

			if (user != null) {
				// Skips the user's extra rows. Example: rows anna, anna, anna, bob; at i=0 the
				// count is 2, i becomes 2, the loop increment makes it 3, and bob is read next.
				// When buildUser returns null, no row is skipped.
				i += countUserDuplicatesInStructure(structure, user.getUserName(), i);
			}
		}
        mode.removeUnusedElements(unusedUsersHandleType, assignmentUsers);
	}

	/**
	 * Counts the rows after currentIndex that share the username. The ++userDuplicates >= 0 term
	 * only increments the counter while the condition holds. Example: anna at 0, 1 and 2 and bob
	 * at 3 gives 2.
	 */
	private int countUserDuplicatesInStructure(List<Map<String, String>> structure, String username,
			int currentIndex) {
		int userDuplicates = 0;
		do {
			currentIndex++;
		} while (isStillSameUser(structure, username, currentIndex) && ++userDuplicates >= 0);
		return userDuplicates;
	}

	/**
	 * The size check comes first so the row lookup never goes past the end of the list.
	 */
	private boolean isStillSameUser(List<Map<String, String>> structure, String username, int currentIndex) {
		if (structure.size() > currentIndex && structure.get(currentIndex).get("userName").equals(username)) {
			return true;
		}
		return false;
	}

	private List<String> getStructureUsers(List<Map<String, String>> structure) {
        return structure.stream()
                .map(item -> item.get("userName"))
                .collect(Collectors.toList());
	}

	/**
	 * Orders rows by userName in natural String order; Comparator.comparing throws
	 * NullPointerException for a row without userName.
	 */
	public static Comparator<Map<String, String>> getUsernameComparator() {
		return Comparator.comparing((Map<String, String> item) -> item.get("userName"));
	}

}
