/*
 * Runs an import of raw rows in three stages. StructureAdapter renames the rows to internal keys,
 * StructureValidator checks them, and then they are sorted by userName and passed row by row to an
 * ImportStructureMode, which does the actual creation and cleanup. Validation finishes before any
 * row reaches the mode, so a bad row stops the import before the mode is called at all. Sorting
 * puts all rows of one user next to each other, which lets the loop skip a user's extra rows once
 * buildUser has handled them.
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
	private StructureValidator structureValidator;
	private StructureAdapter structureAdapter;
	
	@Autowired
	public StructureImporter(StructureAdapter structureAdapter,
			StructureValidator structureValidator) {
		this.structureValidator = structureValidator;
		this.structureAdapter = structureAdapter;
	}

	public void importStructure(
			List<Map<String, Object>> rawData, StructureMappings mappings,
			ImportStructureMode mode) throws UserNotFoundException {
		// Passes empty strings both for how unused users are handled and for who receives their
		// assignments.
		importStructure(rawData,mappings,mode,"","");
	}
	public void importStructure(
			List<Map<String, Object>> rawData, StructureMappings mappings,
			ImportStructureMode mode,
			String unusedUsersHandleType,
			String assignmentUsers) throws UserNotFoundException {
		List<Map<String, String>> converted = convertData(rawData, mappings);
		structureValidator.validateStructure(converted);
		readStructure(converted, mode, unusedUsersHandleType, assignmentUsers);
	}

	private List<Map<String, String>> convertData(
			List<Map<String, Object>> rawData, StructureMappings mappings) {
		List<Map<String, String>> converted = structureAdapter.convertImportingStructure(rawData, mappings);
		// Each input row must yield exactly one converted row, otherwise Assert throws
		// IllegalArgumentException.
		Assert.isTrue(rawData.size() == converted.size(),
				"Przekonwertowane dane mają inny rozmiar");
		log.debug("Konwersja struktury zakończona powodzeniem");
		return converted;
	}

	@SneakyThrows
	private void readStructure(List<Map<String, String>> structure,
			ImportStructureMode mode,
			String unusedUsersHandleType,
			String assignmentUsers) {
		// Sorts the caller's list in place. The comparator would fail on a null userName, but
		// validation has already rejected empty user names by this point.
		Collections.sort(structure, getUsernameComparator());
		mode.cacheUnusedUsers(new HashSet<>(getStructureUsers(structure)));
		for (int i = 0; i < structure.size(); i++) {	
			Map<String, String> row = structure.get(i);
			User user = mode.buildUser(row, i, structure);
			log.trace("Read row: {}", row);
			// With sorted rows anna, anna, bob, buildUser at i=0 returns anna and one duplicate is
			// counted. i becomes 1, and the loop's increment then moves on to bob at index 2.
			if(user != null){
				// skip the following rows of the same user, already handled by buildUser
				i += countUserDuplicatesInStructure(structure, user.getUserName(), i);
			}
		}
		mode.removeUnusedElements(unusedUsersHandleType, assignmentUsers);
	}

	/**
	 * Counts the consecutive rows after currentIndex whose userName equals username, stopping at
	 * the first different row or at the end of the list.
	 */
	private int countUserDuplicatesInStructure(
			List<Map<String, String>> structure, String username, int currentIndex) {
		int userDuplicates = 0;
		while(true){
			currentIndex++;
			if(isStillSameUser(structure, username, currentIndex)){
				userDuplicates++;
			} else {
				break;
			}
		}
		return userDuplicates;
	}

	private boolean isStillSameUser(List<Map<String, String>> structure,
			String username, int currentIndex) {
		if(structure.size() > currentIndex && structure.get(currentIndex).get("userName").equals(username)){
			return true;
		}
		return false;
	}
	
	private List<String> getStructureUsers(List<Map<String, String>> structure) {
		return structure.stream()
				.map(item -> item.get("userName"))
				.collect(Collectors.toList());
	}
	
	public static Comparator<Map<String, String>> getUsernameComparator(){
		return Comparator.comparing(item -> item.get("userName"));
	}
}
