/*
 * Scheduled task that imports the organizational structure from one Excel workbook with four named
 * sheets, one each for users, groups, positions and organizational units. definition registers the
 * task id and four string parameters whose ids are the same strings as the @Param names of
 * execute. execute checks that the file exists, reads all four sheets into StructureData,
 * validates it against the read mode and then writes it through
 * ImportStructureUtils.exportDataToDatabase.
 */
package com.valdador.cuf.plannedtask.administration;

import com.valdador.cuf.io.office.model.ImportSheetDefinition;
import com.valdador.cuf.plannedtask.administration.structure.ImportStructureUtils;
import com.valdador.cuf.plannedtask.administration.structure.helper.StructureData;
import com.valdador.cuf.plannedtask.administration.structure.helper.StructureValidator;
import com.valdador.cuf.plannedtask.administration.structure.helper.internal.GroupMappings;
import com.valdador.cuf.plannedtask.administration.structure.helper.internal.OrgUnitMappings;
import com.valdador.cuf.plannedtask.administration.structure.helper.internal.PositionMappings;
import com.valdador.cuf.plannedtask.administration.structure.helper.internal.UserMappings;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTaskScript;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.List;

@ScheduledTask
@ScheduledTaskScript("scripts/import-organizational-structure-form.js")
public class ImportOrgStructureTask {

    @Define
    public void definition(ScheduledTaskDefinitionBuilder builder) {
        // The parameter ids set here are the same strings as the @Param values in execute, and all
        // four parameters are typed as strings.
        builder
                .id("import-organizational-structure-task").name("importOrganizationalStructure")
                .description("importOrganizationalStructure")
                .parameter().id("path_to_excel_file").name("path_to_excel_file").description("path_to_excel_file").type(Types.STRING).create()
                .parameter().id("read_mode").name("read_mode").description("read_mode_desc").type(Types.STRING).create()
                .parameter().id("unused_users").name("unused_users").description("unused_users_desc").type(Types.STRING).create()
                .parameter().id("assign_users_tasks").name("assign_users_tasks").description("assign_users_tasks_desc").type(Types.STRING).create();
    }

    public void execute(
            @Param("path_to_excel_file") String path,
            @Param("read_mode") String mode,
            @Param("unused_users") String unusedUsersHandleType,
            @Param("assign_users_tasks") String assignmentUsers) throws Exception {
        // Checked before any sheet definition is built, so a missing file fails first.
        ImportStructureUtils.checkFileExist(path);

        List<ImportSheetDefinition> importSheetDefinitions = buildDefinitions();
        StructureData data = ImportStructureUtils.importDataFromXls(importSheetDefinitions, path);
        StructureValidator validator = SpringContext.getBean(StructureValidator.class);
        // Validation runs before exportDataToDatabase, so the data is checked against the mode
        // before any write.
        validator.validateStructure(data, mode);

        ImportStructureUtils.exportDataToDatabase(data, mode, unusedUsersHandleType, assignmentUsers);
    }

    /**
     * Builds one definition per sheet from a fixed sheet name and the mapping singleton for that
     * kind of record, in the order users, groups, positions, organizational units, and hands that
     * list to importDataFromXls in the same order.
     */
    private List<ImportSheetDefinition> buildDefinitions() {
        List<ImportSheetDefinition> definitions = new ArrayList<>();
        definitions.add(ImportStructureUtils.getSheetDefinitionForStructure("Użytkownicy", UserMappings.getInstance()));
        definitions.add(ImportStructureUtils.getSheetDefinitionForStructure("Grupy", GroupMappings.getInstance()));
        definitions.add(ImportStructureUtils.getSheetDefinitionForStructure("Stanowiska", PositionMappings.getInstance()));
        definitions.add(ImportStructureUtils.getSheetDefinitionForStructure("Jednostki organizacyjne", OrgUnitMappings.getInstance()));
        return definitions;
    }

}
