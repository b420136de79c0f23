/*
 * A scheduled task that reads a structure workbook, checks it and imports it. It builds four sheet
 * definitions, each bound to one mappings singleton, reads the file into sheet data and wraps that
 * in StructureData. It then validates the data with the StructureValidator bean and passes it to a
 * new StructureImporter together with a mode bean chosen from the read_mode text. The task log is
 * installed as the context logger for the whole run, so the logging in the helpers goes to it.
 */
package com.valdador.cuf.plannedtask.administration.structure;

import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.cuf.io.office.ExcelReader;
import com.valdador.cuf.io.office.model.ImportSheetDefinition;
import com.valdador.cuf.io.office.model.SheetDefinition;
import com.valdador.cuf.io.office.model.reader.StringValueReader;
import com.valdador.cuf.io.office.model.reader.ValueReader;
import com.valdador.cuf.plannedtask.administration.structure.helper.ImportStructureMode;
import com.valdador.cuf.plannedtask.administration.structure.helper.StructureData;
import com.valdador.cuf.plannedtask.administration.structure.helper.StructureImporter;
import com.valdador.cuf.plannedtask.administration.structure.helper.StructureMappings;
import com.valdador.cuf.plannedtask.administration.structure.helper.StructureValidator;
import com.valdador.cuf.plannedtask.administration.structure.helper.internal.GroupMappings;
import com.valdador.cuf.plannedtask.administration.structure.helper.internal.OrgUnitMappings;
import com.valdador.cuf.plannedtask.administration.structure.helper.internal.PositionMappings;
import com.valdador.cuf.plannedtask.administration.structure.helper.internal.UserMappings;
import com.valdador.cuf.util.ContextLogger;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.logging.LoggerLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportOrgStructure {
    /**
     * Named logger shared by the scheduled tasks; importStructure installs it as the context
     * logger.
     */
    private static final Logger taskLog = LoggerFactory.getLogger("ScheduledTask");
    /**
     * Accepted read_mode values, matched ignoring case in resolveMode.
     */
    public static final String APPEND = "APPEND";
    public static final String STANDARD = "STANDARD";
    public static final String OVERRIDE = "OVERRIDE";

    /**
     * Passes empty strings for the unused-users handling and user-assignment parameters; the
     * mode's clean step decides what they mean.
     */
    public void importStructure(String path, String mode) throws Exception {
        importStructure(path, mode, "", "");
    }

    @AdvancedTask(name = "importStructure", description = "importStructure", cancelable = false, translator = AdvancedTask.Translator.I18N)
    public void importStructure(@TaskParam(name = "path_to_excel_file", description = "path_to_excel_file") String path,
                                @TaskParam(name = "read_mode", description = "read_mode_desc") String mode,
                                @TaskParam(name = "Unused_users", description = "Unused_users_desc") String unusedUsersHandleType,
                                @TaskParam(name = "Assign_users_tasks", description = "Assign_users_tasks_desc") String assignmentUsers) throws Exception {
        // Set before the try block and cleared in finally, so the logger is reset even when
        // reading, validation or import throws.
        ContextLogger.set(taskLog, LoggerLevel.INFO);
        try {
            List<SheetDefinition> sheetDefinitions = readSheetDefinitions(path);
            StructureData data = new StructureData(sheetDefinitions);
            StructureValidator validator = SpringContext.getBean(StructureValidator.class);
            // Validation gets the raw mode text and runs before any mode bean is resolved. An
            // unsupported mode is rejected by resolveMode only after validation has passed.
            validator.validateStructure(data, mode);
            StructureImporter importer = new StructureImporter();
            importer.importStructure(data, resolveMode(mode), unusedUsersHandleType, assignmentUsers);
        } finally {
            ContextLogger.clear();
        }
    }

    private List<SheetDefinition> readSheetDefinitions(String path) throws FileNotFoundException {
        ExcelReader reader = new ExcelReader();
        List<ImportSheetDefinition> sheetDefinitions = buildDefinitions();
        File file = new File(path);
        // The check only logs an error and does not stop. A missing file then fails on the
        // FileInputStream below with FileNotFoundException.
        if (!file.exists() || !file.canRead()) {
            taskLog.error("Brak pliku lub praw do odczytu. Proszę sprawdzić czy podany plik istnieje na serwerze, gdzie zainstalowany jest system lub prawa dostępu do pliku: " + path);
        }
        return reader.read(sheetDefinitions, new FileInputStream(path));
    }

    /**
     * Every column key in the reverse column mappings gets a StringValueReader, so each mapped
     * cell reaches the importer as a CellValue of String.
     */
    private ImportSheetDefinition getSheetDefinitionForStructure(String name, StructureMappings structureMappings) {
        ImportSheetDefinition sheet = new ImportSheetDefinition(name, structureMappings);
        Map<String, ValueReader> valueReaders = new HashMap<String, ValueReader>();
        for (String key : structureMappings.getReverseColumnMappings().keySet()) {
            valueReaders.put(key, new StringValueReader());
        }
        sheet.setValueReaders(valueReaders);
        return sheet;
    }

    /**
     * Each sheet name is paired with the singleton mappings that define its columns. The same four
     * mappings supply the keys the importer later looks up in each row.
     */
    private List<ImportSheetDefinition> buildDefinitions() {
        List<ImportSheetDefinition> definitions = new ArrayList<>();
        definitions.add(getSheetDefinitionForStructure("Użytkownicy", UserMappings.getInstance()));
        definitions.add(getSheetDefinitionForStructure("Grupy", GroupMappings.getInstance()));
        definitions.add(getSheetDefinitionForStructure("Stanowiska", PositionMappings.getInstance()));
        definitions.add(getSheetDefinitionForStructure("Jednostki organizacyjne", OrgUnitMappings.getInstance()));
        return definitions;
    }

    /**
     * Matching ignores case, so "append" and "Append" both resolve the
     * importOrgStructureAppendMode bean. Any other text throws IllegalArgumentException. A null
     * mode throws NullPointerException at the first equalsIgnoreCase call.
     */
    private ImportStructureMode resolveMode(String mode) {
        if (mode.equalsIgnoreCase(APPEND)) {
            return (ImportStructureMode) SpringContext.getBean("importOrgStructureAppendMode");
        } else if (mode.equalsIgnoreCase(STANDARD)) {
            return (ImportStructureMode) SpringContext.getBean("importOrgStructureStandardMode");
        } else if (mode.equalsIgnoreCase(OVERRIDE)) {
            return (ImportStructureMode) SpringContext.getBean("importOrgStructureOverrideMode");
        } else {
            throw new IllegalArgumentException("Nie obsługiwany tryb importu: " + mode);
        }
    }
}
