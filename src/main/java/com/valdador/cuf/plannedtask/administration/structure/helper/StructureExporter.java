/*
 * Writes the current structure into a spreadsheet file with four sheets: users, positions, org
 * units and groups. The injected ExportStructureBuilder supplies each sheet's rows. Each sheet
 * takes the column mappings and column order of its StructureMappings instance, minus optional
 * columns. ExcelWriter then writes all four sheets to a FileOutputStream at the given path, and
 * any failure surfaces as CUFServiceException.
 */
package com.valdador.cuf.plannedtask.administration.structure.helper;

import static com.valdador.cuf.plannedtask.administration.structure.helper.StructureConstants.GROUPS_SHEET;
import static com.valdador.cuf.plannedtask.administration.structure.helper.StructureConstants.ORGUNITS_SHEET;
import static com.valdador.cuf.plannedtask.administration.structure.helper.StructureConstants.POSITIONS_SHEET;
import static com.valdador.cuf.plannedtask.administration.structure.helper.StructureConstants.USERS_SHEET;

import com.valdador.cuf.exception.CUFServiceException;
import com.valdador.cuf.io.office.ExcelWriter;
import com.valdador.cuf.io.office.model.ExportSheetDefinition;
import com.valdador.cuf.plannedtask.administration.structure.helper.internal.GroupMappings;
import com.valdador.cuf.plannedtask.administration.structure.helper.internal.OrgUnitMappings;
import com.valdador.cuf.plannedtask.administration.structure.helper.internal.PositionMappings;
import com.valdador.cuf.plannedtask.administration.structure.helper.internal.UserMappings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StructureExporter {

	private static final Logger log = LoggerFactory.getLogger(StructureExporter.class);

	/**
	 * Must be injected by Spring before exportStructure runs; each export calls all four builder
	 * methods once.
	 */
	@Autowired
	ExportStructureBuilder structureBuilder;

	public void exportStructure(String path) {
		log.info("Export strucutre to Excel File: {}", path);
		List<ExportSheetDefinition> sheets = readStructure();
		write(sheets, path);
	}

	/**
	 * Rows are built and sheets added in the fixed order users, positions, org units, groups,
	 * which is the order passed to ExcelWriter.
	 */
	private List<ExportSheetDefinition> readStructure() {
		List<Map<String, Object>> users = structureBuilder.buildUsersMap();
		log.info("Builded usersData. Size: {}", users.size());
		List<Map<String, Object>> positions = structureBuilder.buildPositionsMap();
		log.info("Builded positionsData. Size: {}", positions.size());
		List<Map<String, Object>> orgUnits = structureBuilder.buildOrgUnitsMap();
		log.info("Builded orgUnitsData. Size: {}", orgUnits.size());
		List<Map<String, Object>> groups = structureBuilder.buildGroupsMap();
		log.info("Builded groupsData. Size: {}", groups.size());

		List<ExportSheetDefinition> sheets = new ArrayList<>();

		ExportSheetDefinition usersSheet = new ExportSheetDefinition(USERS_SHEET, users);
		StructureMappings um = UserMappings.getInstance();
		usersSheet.setMappings(prepareMandatoryColumnsMappings(um));
		usersSheet.setKeysOrder(prepareMandatoryColumnsNames(um));

		ExportSheetDefinition positionsSheet = new ExportSheetDefinition(POSITIONS_SHEET, positions);
		StructureMappings pm = PositionMappings.getInstance();
		positionsSheet.setMappings(prepareMandatoryColumnsMappings(pm));
		positionsSheet.setKeysOrder(prepareMandatoryColumnsNames(pm));

		ExportSheetDefinition orgUnitsSheet = new ExportSheetDefinition(ORGUNITS_SHEET, orgUnits);
		StructureMappings om = OrgUnitMappings.getInstance();
		orgUnitsSheet.setMappings(prepareMandatoryColumnsMappings(om));
		orgUnitsSheet.setKeysOrder(prepareMandatoryColumnsNames(om));

		ExportSheetDefinition groupsSheet = new ExportSheetDefinition(GROUPS_SHEET, groups);
		StructureMappings gm = GroupMappings.getInstance();
		groupsSheet.setMappings(prepareMandatoryColumnsMappings(gm));
		groupsSheet.setKeysOrder(prepareMandatoryColumnsNames(gm));

		sheets.addAll(Arrays.asList(usersSheet, positionsSheet, orgUnitsSheet, groupsSheet));

		return sheets;
	}

	/**
	 * Without optional columns the mappings come back as given; otherwise a new map keeps only
	 * keys not listed as optional. Mappings for a, b and c with b optional give a map holding a
	 * and c.
	 */
	private Map<String, String> prepareMandatoryColumnsMappings(StructureMappings sm) {
		if (sm.getOptionalColumns() == null) {
			return sm.getColumnMappings();
		}
		List<String> optionalColumns = Arrays.asList(sm.getOptionalColumns());
		Map<String, String> result = new HashMap<>();
		for (Map.Entry<String, String> mapping : sm.getColumnMappings().entrySet()) {
			if (!optionalColumns.contains(mapping.getKey())) {
				result.put(mapping.getKey(), mapping.getValue());
			}
		}
		return result;
	}

	/**
	 * Remaining names keep their original order, so the export column order follows
	 * getColumnNames.
	 */
	private String[] prepareMandatoryColumnsNames(StructureMappings sm) {
		if (sm.getOptionalColumns() == null) {
			return sm.getColumnNames();
		}
		List<String> optionalColumns = Arrays.asList(sm.getOptionalColumns());
		String[] result = new String[sm.getColumnNames().length];
		int i = 0;
		for (String name : sm.getColumnNames()) {
			if (!optionalColumns.contains(name)) {
				result[i++] = name;
			}
		}
		return result;
	}

	/**
	 * Any exception from opening or writing is wrapped in CUFServiceException, and the stream is
	 * closed in finally either way. FileOutputStream replaces an existing file at the path.
	 */
	private void write(List<ExportSheetDefinition> sheets, String path) {
		OutputStream os = null;
		try {
			log.info("Writing...");
			os = new FileOutputStream(new File(path));
			ExcelWriter ew = new ExcelWriter();
			ew.write(sheets, os);
		} catch (Exception e) {
			throw new CUFServiceException(e);
		} finally {
			IOUtils.closeQuietly(os);
		}
	}

}
