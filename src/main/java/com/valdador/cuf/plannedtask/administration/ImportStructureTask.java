/*
 * Runs as a scheduled task that imports an organizational structure from an Excel file. execute
 * checks that the file exists, then opens the workbook only to read the first sheet's name, which
 * selects the sheet definition, and closes it again. The rows are then read a second time by path
 * through ImportStructureUtils. The resulting data is validated before it is exported to the
 * database, so a validation exception stops the task before any export.
 */
package com.valdador.cuf.plannedtask.administration;

import com.valdador.cuf.io.office.model.ImportSheetDefinition;
import com.valdador.cuf.plannedtask.administration.structure.helper.StructureValidator;
import com.valdador.cuf.plannedtask.administration.helper.internal.ExcelMappings;
import com.valdador.cuf.plannedtask.administration.structure.ImportStructureUtils;
import com.valdador.cuf.plannedtask.administration.structure.helper.StructureData;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTaskScript;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.util.SpringContext;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

@ScheduledTaskScript("scripts/import-structure-form.js")
@ScheduledTask()
public class ImportStructureTask {

	/**
	 * Set from the task logger at the start of execute; getWorkBook logs through it, so it must be
	 * assigned first.
	 */
	private Logger log;

	@Define
	public void definition(ScheduledTaskDefinitionBuilder builder) {

		// @formatter:off
		builder
		.id("import-structure-task")
		.name("importStructure")
		.description("importStructure")
		.parameter()
			.id("path_to_excel_file")
			.name("path_to_excel_file")
			.description("path_to_excel_file")
			.type(Types.STRING)
			.create()
		.parameter()
			.id("read_mode")
			.name("read_mode")
			.description("read_mode_desc")
			.type(Types.STRING)
			.create()
		.parameter()
			.id("unused_users")
			.name("unused_users")
			.description("unused_users_desc")
			.type(Types.STRING)
			.create()
		.parameter()
			.id("assign_users_tasks")
			.name("assign_users_tasks")
			.description("assign_users_tasks_desc")
			.type(Types.STRING)
			.create()			
		;
		// @formatter:on
	}

	public void execute(@Param("path_to_excel_file") String path, @Param("read_mode") String mode,
			@Param("unused_users") String unusedUsersHandleType, @Param("assign_users_tasks") String assignmentUsers,
			Logger taskLog) throws Exception {
		this.log = taskLog;
		ImportStructureUtils.checkFileExist(path);
		Workbook workBook = getWorkBook(path);
		ImportSheetDefinition sheetDefinition;
		try {
			sheetDefinition = ImportStructureUtils
					.getSheetDefinitionForStructure(workBook.getSheetAt(0).getSheetName(), ExcelMappings.getInstance());
		} finally {
			// Closing in finally releases the workbook even when the sheet definition lookup
			// throws; the import below reopens the file by its path.
			workBook.close();
		}
		List<ImportSheetDefinition> importSheetDefinitions = new ArrayList<>();
		importSheetDefinitions.add(sheetDefinition);
		StructureData data = ImportStructureUtils.importDataFromXls(importSheetDefinitions, path);

		// The validator is taken from the Spring context on every run rather than kept in a field.
		StructureValidator validator = SpringContext.getBean(StructureValidator.class);
		validator.validateStructure(data, mode);
		ImportStructureUtils.exportDataToDatabase(data, mode, unusedUsersHandleType,assignmentUsers);
	}

	/**
	 * Throws an IllegalStateException carrying the original cause when the file cannot be
	 * opened or parsed.
	 */
	private Workbook getWorkBook(String path) {
		try (FileInputStream inputStream = new FileInputStream(path)) {
			return WorkbookFactory.create(inputStream);
		} catch (Exception e) {
			// String concatenation logs only the exception's text, not its stack trace; the full
			// cause travels in the thrown exception.
			log.error("Błąd odczytu pliku: " + e);
			throw new IllegalStateException("Cannot read workbook: " + path, e);
		}
	}

}
