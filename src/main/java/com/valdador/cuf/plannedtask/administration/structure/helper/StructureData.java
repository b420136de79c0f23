/*
 * Turns parsed spreadsheet sheets into four lists of row maps, keyed by column name, for users,
 * positions, org units and groups, which StructureImporter reads. The constructor picks the
 * layout. With several sheets, each list is copied from the sheet of the matching name. With
 * exactly one sheet, every row is split into user, position and org-unit entries, and groups,
 * higher positions and higher org units are derived from its cells. The getters return the
 * internal lists themselves.
 */
package com.valdador.cuf.plannedtask.administration.structure.helper;

import com.google.common.collect.Lists;
import com.valdador.cuf.exception.CUFServiceException;
import com.valdador.cuf.io.office.model.CellValue;
import com.valdador.cuf.io.office.model.SheetDefinition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class StructureData {

	private List<Map<String, CellValue<String>>> users;
	private List<Map<String, CellValue<String>>> positions;
	private List<Map<String, CellValue<String>>> orgUnits;
	private List<Map<String, CellValue<String>>> groups;

	/**
	 * An empty list takes the multi-sheet path and fails on its first lookup, "Grupy".
	 */
	public StructureData(List<SheetDefinition> sheets) {
		// a single sheet means the old flat layout with all data in one table
		if (sheets.size() == 1) {
			getSheetsOldXls(sheets);
		} else {
			getSheets(sheets);
		}
	}

	/**
	 * Names must match exactly, including case and Polish letters; the first missing sheet stops
	 * the constructor with CUFServiceException.
	 */
	private void getSheets(List<SheetDefinition> sheets) {
		groups = getSheet(sheets, "Grupy");
		orgUnits = getSheet(sheets, "Jednostki organizacyjne");
		positions = getSheet(sheets, "Stanowiska");
		users = getSheet(sheets, "Użytkownicy");
	}

	/**
	 * Takes the first sheet whose name matches and copies each row into a new map. The cast is
	 * unchecked, so a non-String cell only fails where its value is later used as a String.
	 */
	private List<Map<String, CellValue<String>>> getSheet(List<SheetDefinition> struct, String name) {
		for (SheetDefinition excelSheet : struct) {
			if (excelSheet.getName().equals(name)) {
				List<Map<String, CellValue<String>>> result = Lists.newArrayList();
				for (Map<String, CellValue<?>> source : excelSheet.getImportCellData()) {
					Map<String, CellValue<String>> map = new HashMap<>();
					for (Map.Entry<String, CellValue<?>> entry : source.entrySet()) {
						map.put(entry.getKey(), (CellValue<String>) entry.getValue());
					}
					result.add(map);
				}
				return result;
			}
		}
		throw new CUFServiceException("Sheet with name " + name + " not found");
	}

	/**
	 * Each row carries one user with one position and one org unit. A user name seen before is
	 * merged: its groups and positions are appended with ";" instead of adding a new user.
	 * Positions and org units are kept once per symbol, and groups once per name with empty
	 * descriptions.
	 */
	private void getSheetsOldXls(List<SheetDefinition> struct) {
		users = Lists.newArrayList();
		groups = Lists.newArrayList();
		positions = Lists.newArrayList();
		orgUnits = Lists.newArrayList();
		// Symbols named only as higher positions, director positions or higher units become stub
		// rows with empty fields. They are added after the row loop and only when no full row has
		// that symbol, so a stub never hides a full row that comes later.
		List<Map<String, CellValue<String>>> higherPositions = Lists.newArrayList();
		List<Map<String, CellValue<String>>> higherOrgUnits = Lists.newArrayList();
		for (Map<String, CellValue<?>> source : struct.get(0).getImportCellData()) {
			Map<String, CellValue<String>> mapUsers = new HashMap<>();
			Map<String, CellValue<String>> mapPositions = new HashMap<>();
			Map<String, CellValue<String>> mapOrgUnits = new HashMap<>();
			// Matching uses the name as typed, before StructureImporter lower-cases it, so
			// "JKowal" and "jkowal" stay two user rows here.
			String userName = (String) source.get("userName").getValue();
			Optional<Map<String, CellValue<String>>> userExist = users.stream().filter(u -> u.get("userName").getValue().equals(userName))
					.findFirst();
			for (Map.Entry<String, CellValue<?>> entry : source.entrySet()) {
				@SuppressWarnings("unchecked")
				CellValue<String> value = (CellValue<String>) entry.getValue();
				if (value != null) {
					if (entry.getKey().equals("groups")) {
						// A repeated user gets these groups appended, as with positions.
						if (!userExist.isPresent()) {
							mapUsers.put(entry.getKey(), value);
						} else {
							CellValue<String> userGroupsCell = userExist.get().get("groups");
							if (userGroupsCell == null || StringUtils.isBlank(userGroupsCell.getValue())) {
								userExist.get().put("groups", value);
							} else if (StringUtils.isNotBlank(value.getValue())) {
								userExist.get().put("groups",
										new CellValue<String>(userGroupsCell.getCell(), userGroupsCell.getValue() + ";" + value.getValue()));
							}
						}
						// Each non-blank name split on ";" becomes a group once: "Admins;;Sales"
						// with Sales already listed adds only Admins.
						if (value.getValue() != null) {
							String[] splitedGr = value.getValue().split(";");
							for (String gr : splitedGr) {
								if (StringUtils.isNotBlank(gr) && groups.stream().noneMatch(g -> g.get("name").getValue().equals(gr))) {
									Map<String, CellValue<String>> mapGroups = new HashMap<>();
									mapGroups.put("name", new CellValue<String>(value.getCell(), gr));
									mapGroups.put("description", new CellValue<String>(value.getCell(), ""));
									groups.add(mapGroups);
								}
							}
						}
					} else if (entry.getKey().equals("positionSymbol")) {
						// The symbol fills both the user's positions and the position's own
						// symbol; a repeated user with "P1" and then "P2" ends with "P1;P2".
						if (!userExist.isPresent()) {
							mapUsers.put("positions", value);
						} else {
							CellValue<String> userPositionsCell = userExist.get().get("positions");
							String positionsValue = userPositionsCell.getValue();
							if (StringUtils.isNotBlank(positionsValue)) {
								positionsValue = positionsValue + ";" + value.getValue();
							} else {
								positionsValue = value.getValue();
							}
							userExist.get().put("positions", new CellValue<String>(userPositionsCell.getCell(), positionsValue));
						}
						mapPositions.put("symbol", value);
					} else if (entry.getKey().equals("positionName")) {
						mapPositions.put("name", value);
					} else if (entry.getKey().equals("higherPositionSymbol")) {
						mapPositions.put("higherPosition", value);
						// A non-blank higher symbol also yields a stub position, so the referenced
						// position exists even when no row defines it.
						if (StringUtils.isNotBlank(value.getValue())) {
							Map<String, CellValue<String>> mapHiPos = new HashMap<>();
							mapHiPos.put("symbol", value);
							mapHiPos.put("name", new CellValue<String>(value.getCell(), ""));
							mapHiPos.put("higherPosition", new CellValue<String>(value.getCell(), ""));
							mapHiPos.put("orgUnit", new CellValue<String>(value.getCell(), ""));
							mapHiPos.put("roles", new CellValue<String>(value.getCell(), ""));
							higherPositions.add(mapHiPos);
						}
					} else if (entry.getKey().equals("roles")) {
						mapPositions.put("roles", value);
					} else if (entry.getKey().equals("organizationalUnitSymbol")) {
						mapPositions.put("orgUnit", value);
						mapOrgUnits.put("symbol", value);
					} else if (entry.getKey().equals("organizationalUnitName")) {
						mapOrgUnits.put("name", value);
					} else if (entry.getKey().equals("higherOrganizationalUnitSymbol")) {
						mapOrgUnits.put("higherOrgUnit", value);
						if (StringUtils.isNotBlank(value.getValue())) {
							Map<String, CellValue<String>> mapHiOrgUn = new HashMap<>();
							mapHiOrgUn.put("symbol", value);
							mapHiOrgUn.put("name", new CellValue<String>(value.getCell(), ""));
							mapHiOrgUn.put("higherOrgUnit", new CellValue<String>(value.getCell(), ""));
							mapHiOrgUn.put("directorPosition", new CellValue<String>(value.getCell(), ""));
							higherOrgUnits.add(mapHiOrgUn);
						}
					} else if (entry.getKey().equals("directorPositionSymbol")) {
						// The director is stubbed as a position, not as an org unit.
						mapOrgUnits.put("directorPosition", value);
						if (StringUtils.isNotBlank(value.getValue())) {
							Map<String, CellValue<String>> mapHiPos = new HashMap<>();
							mapHiPos.put("symbol", value);
							mapHiPos.put("name", new CellValue<String>(value.getCell(), ""));
							mapHiPos.put("higherPosition", new CellValue<String>(value.getCell(), ""));
							mapHiPos.put("orgUnit", new CellValue<String>(value.getCell(), ""));
							mapHiPos.put("roles", new CellValue<String>(value.getCell(), ""));
							higherPositions.add(mapHiPos);
						}
					} else {
						// Other columns, such as names and email, go to the user row unchanged;
						// for a repeated user they are dropped, since mapUsers is only added for a
						// new user.
						mapUsers.put(entry.getKey(), (CellValue<String>) entry.getValue());
					}
				}
			}
			if (!userExist.isPresent()) {
				users.add(mapUsers);
			}
			// The first row with a non-blank, unlisted symbol supplies that position's name, roles
			// and links; later rows with the same symbol are ignored.
			if (StringUtils.isNotBlank(mapPositions.get("symbol").getValue())
					&& positions.stream().noneMatch(p -> p.get("symbol").getValue().equals(mapPositions.get("symbol").getValue()))) {
				positions.add(mapPositions);
			}
			if (StringUtils.isNotBlank(mapOrgUnits.get("symbol").getValue())
					&& orgUnits.stream().noneMatch(p -> p.get("symbol").getValue().equals(mapOrgUnits.get("symbol").getValue()))) {
				orgUnits.add(mapOrgUnits);
			}
		}
		// Runs after all rows, so stubs are checked against every full row, and the first stub
		// added also blocks later copies of the same symbol.
		for (Map<String, CellValue<String>> pos : higherPositions) {
			if (positions.stream().noneMatch(p -> p.get("symbol").getValue().equals(pos.get("symbol").getValue()))) {
				positions.add(pos);
			}
		}

		for (Map<String, CellValue<String>> ou : higherOrgUnits) {
			if (orgUnits.stream().noneMatch(p -> p.get("symbol").getValue().equals(ou.get("symbol").getValue()))) {
				orgUnits.add(ou);
			}
		}
	}

	public List<Map<String, CellValue<String>>> getUsers() {
		return users;
	}

	public List<Map<String, CellValue<String>>> getPositions() {
		return positions;
	}

	public List<Map<String, CellValue<String>>> getOrgUnits() {
		return orgUnits;
	}

	public List<Map<String, CellValue<String>>> getGroups() {
		return groups;
	}

}
