package com.valdador.cuf.plannedtask.administration.structure;

import com.valdador.cuf.exception.CUFServiceException;
import com.valdador.cuf.io.office.ExcelReader;
import com.valdador.cuf.io.office.model.ImportSheetDefinition;
import com.valdador.cuf.io.office.model.SheetDefinition;
import com.valdador.cuf.plannedtask.administration.structure.helper.ImportStructureMode;
import com.valdador.cuf.plannedtask.administration.structure.helper.StructureData;
import com.valdador.cuf.plannedtask.administration.structure.helper.StructureImporter;
import com.valdador.cuf.plannedtask.administration.structure.helper.StructureMappings;
import com.valdador.cuf.util.ContextLogger;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.slf4j.Logger;

/**
 * The steps the structure import tasks share: check the file, read its sheets into
 * {@link StructureData}, and write that data through the import mode the task names
 * (APPEND, STANDARD or OVERRIDE).
 */
public final class ImportStructureUtils {

	private static final Logger log = ContextLogger.getLogger(ImportStructureUtils.class);

	private ImportStructureUtils() {
	}

	/** Fails when the path names no readable file. */
	public static void checkFileExist(String path) {
		File file = path == null ? null : new File(path);
		if (file == null || !file.isFile() || !file.canRead()) {
			throw new CUFServiceException("File not found: " + path);
		}
	}

	/** The sheet of this name, read with the column headers of the mappings. */
	public static ImportSheetDefinition getSheetDefinitionForStructure(String sheetName, StructureMappings mappings) {
		return new ImportSheetDefinition(sheetName, mappings);
	}

	/** Reads the given sheets of the workbook at path. */
	public static StructureData importDataFromXls(List<ImportSheetDefinition> sheetDefinitions, String path) throws IOException {
		try (InputStream is = new FileInputStream(path)) {
			List<SheetDefinition> sheets = new ExcelReader().read(sheetDefinitions, is);
			log.info("Wczytano arkusze: " + sheets.size());
			return new StructureData(sheets);
		}
	}

	/** Imports the data through the mode's bean, then handles the users the file no longer names. */
	public static void exportDataToDatabase(StructureData data, String mode, String unusedUsersHandleType, String assignmentUsers) {
		new StructureImporter().importStructure(data, getMode(mode), unusedUsersHandleType, assignmentUsers);
	}

	static ImportStructureMode getMode(String mode) {
		if ("APPEND".equals(mode)) {
			return (ImportStructureMode) SpringContext.getBean("importOrgStructureAppendMode");
		} else if ("STANDARD".equals(mode)) {
			return (ImportStructureMode) SpringContext.getBean("importOrgStructureStandardMode");
		} else if ("OVERRIDE".equals(mode)) {
			return (ImportStructureMode) SpringContext.getBean("importOrgStructureOverrideMode");
		}
		throw new IllegalArgumentException("Nie obsługiwany tryb importu: " + mode);
	}
}
