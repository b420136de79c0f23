/*
 * Holds the four sheets of an imported structure workbook as lists of rows, each row mapping a
 * column key to its cell value. The sheets are picked out by name at construction and then exposed
 * through getters.
 */
package com.valdador.cuf.plannedtask.administration.structure.helper;

import com.google.common.collect.Lists;
import com.valdador.cuf.exception.CUFServiceException;
import com.valdador.cuf.io.office.model.CellValue;
import com.valdador.cuf.io.office.model.SheetDefinition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StructureData {

	private List<Map<String, CellValue<String>>> users;
	private List<Map<String, CellValue<String>>> positions;
	private List<Map<String, CellValue<String>>> orgUnits;
	private List<Map<String, CellValue<String>>> groups;

	public StructureData(List<SheetDefinition> sheets) {
		groups = getSheet(sheets, "Grupy");
		orgUnits = getSheet(sheets, "Jednostki organizacyjne");
		positions = getSheet(sheets, "Stanowiska");
		users = getSheet(sheets, "Użytkownicy");
	}

	/**
	 * Finds the first sheet whose name equals the given one exactly and copies each row into a new
	 * map, casting cells to CellValue<String>. The cast is unchecked, so it relies on the reader
	 * having produced string cells. Throws CUFServiceException when no sheet matches, so a
	 * workbook missing any of the four sheets fails construction.
	 */
	private List<Map<String, CellValue<String>>> getSheet(List<SheetDefinition> struct, String name) {
		for (SheetDefinition excelSheet : struct) {
			if (excelSheet.getName().equals(name)) {
				List<Map<String, CellValue<String>>> result = Lists.newArrayList();
				for (Map<String, CellValue<?>> source : excelSheet.getImportCellData()) {
					Map<String, CellValue<String>> map = new HashMap<String, CellValue<String>>();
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
