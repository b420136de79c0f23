/*
 * Imports the organizational structure either from an Excel workbook or from a table in an
 * external database, and hands the resulting StructureData to
 * ImportStructureUtils.exportDataToDatabase together with the read mode. The Excel path reads only
 * the first sheet's name to build a sheet definition from ExcelMappings, imports the file and
 * validates the data before writing it. The database path reuses ExportStructure.buildDBConfig,
 * selects the mapped columns as strings through a temporary SessionFactory and wraps the rows as a
 * single sheet; it reports progress 0.5 after reading and 1 when done.
 */
package com.valdador.cuf.plannedtask.administration;

import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.cuf.database.config.DatabaseConfig;
import com.valdador.cuf.hibernate.HibernateQueryExecutor;
import com.valdador.cuf.hibernate.SessionFactoryBuilder;
import com.valdador.cuf.io.office.model.ImportSheetDefinition;
import com.valdador.cuf.io.office.model.SheetDefinition;
import com.valdador.cuf.plannedtask.administration.helper.StructureValidator;
import com.valdador.cuf.plannedtask.administration.helper.internal.DBMappings;
import com.valdador.cuf.plannedtask.administration.helper.internal.ExcelMappings;
import com.valdador.cuf.plannedtask.administration.structure.ImportStructureUtils;
import com.valdador.cuf.plannedtask.administration.structure.helper.StructureData;
import com.valdador.cuf.plannedtask.administration.structure.helper.StructureMappings;
import com.valdador.cuf.sql.query.SelectQuery;
import com.valdador.cuf.sql.query.type.SqlTypes;
import com.valdador.pwfl.util.SpringContext;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportStructure extends AbstractAdvancedTask {

    private static final Logger taskLog = LoggerFactory.getLogger("ScheduledTask");
    private volatile double progress = 0.0;

    /**
     * Read-mode names; this class does not compare mode against them but passes mode on to the
     * validator and to ImportStructureUtils.
     */
    public static final String APPEND = "APPEND";
    public static final String STANDARD = "STANDARD";
    public static final String OVERRIDE = "OVERRIDE";

    public Double getProgress() {
        return progress;
    }

    /**
     * Convenience overload that passes empty strings for the unused-users handling and the user
     * task assignment options.
     */
    public void importStructure(String path, String mode) throws Exception {
        importStructure(path, mode, "", "");
    }

    /**
     * Deprecated, to be removed.
     * See ImportOrgStructureTask
     */
    @Deprecated(since = "4.2", forRemoval = true)
    @AdvancedTask(name = "importStructure", description = "importStructure", cancelable = false, translator = AdvancedTask.Translator.I18N)
    public void importStructure(
            @TaskParam(name = "path_to_excel_file", description = "path_to_excel_file") String path,
            @TaskParam(name = "read_mode", description = "read_mode_desc") String mode,
            @TaskParam(name = "Unused_users", description = "Unused_users_desc") String unusedUsersHandleType,
            @TaskParam(name = "Assign_users_tasks", description = "Assign_users_tasks_desc") String assignmentUsers)
            throws Exception {
        // Fails early when the file is missing, before the workbook is opened.
        ImportStructureUtils.checkFileExist(path);
        // getWorkBook throws when reading fails, carrying the original cause.
        Workbook wb = getWorkBook(path);
        // The workbook is opened only to read the first sheet's name, and it is closed in finally
        // even when building the definition fails; importDataFromXls then reads the file again by
        // path.
        ImportSheetDefinition sheetDef;
        try {
            // Whatever the first sheet is called, its name is paired with ExcelMappings, so the
            // sheet name itself is not checked here.
            sheetDef = ImportStructureUtils.getSheetDefinitionForStructure(wb.getSheetAt(0)
                    .getSheetName(), ExcelMappings.getInstance());
        } finally {
            wb.close();
        }

        List<ImportSheetDefinition> importSheetDefinitions = new ArrayList<>();
        importSheetDefinitions.add(sheetDef);
        StructureData data = ImportStructureUtils.importDataFromXls(importSheetDefinitions, path);
        StructureValidator validator = SpringContext.getBean(StructureValidator.class);
        // Validation runs before exportDataToDatabase, so the data is checked against the mode
        // before anything is written.
        validator.validateStructure(data, mode);
        ImportStructureUtils.exportDataToDatabase(data, mode, unusedUsersHandleType, assignmentUsers);
    }

    @AdvancedTask(name = "importStructureFromDb", description = "importStructureFromDb", cancelable = false, translator = AdvancedTask.Translator.I18N)
    public void importStructureFromDb(
            @TaskParam(name = "dbtype", description = "dbtype_desc") String dbType,
            @TaskParam(name = "dburl", description = "dburl") String url,
            @TaskParam(name = "dbport", description = "dbport") String port,
            @TaskParam(name = "dbname", description = "dbname") String dbName,
            @TaskParam(name = "tablename", description = "tablename") String tableName,
            @TaskParam(name = "dbusername", description = "dbusername") String userName,
            @TaskParam(name = "dbpass", description = "dbpass") String password,
            @TaskParam(name = "read_mode", description = "read_mode_desc") String mode,
            @TaskParam(name = "columns", description = "columns") String columns)
            throws Exception {
        // Mappings are resolved before the database config, so the column list is parsed before an
        // unsupported dbType is reported and before any connection is made.
        StructureMappings mappings = getDBMappings(columns);
        DatabaseConfig dbcfg = ExportStructure.buildDBConfig(dbType, url, port, dbName, userName, password);

        StructureData data = readData(dbcfg, tableName, mappings);
        progress = 0.5;
        ImportStructureUtils.exportDataToDatabase(data, mode, "", "");
        progress = 1;
    }

    /**
     * Each read builds its own SessionFactory from dbcfg and closes it in finally; exceptions pass
     * through unwrapped.
     */
    private StructureData readData(DatabaseConfig dbcfg, String tableName, StructureMappings mappings) {
        SessionFactory sf = null;
        try {
            sf = SessionFactoryBuilder.buildSessionFactory(dbcfg);
            HibernateQueryExecutor executor = new HibernateQueryExecutor();
            executor.setSessionFactory(sf);
            SelectQuery select = new SelectQuery();
            select.setQuery(buildQuery(mappings, tableName));
            // Every selected column is registered as a STRING scalar, and the same names are then
            // given to the SheetDefinition.
            buildScalars(select, mappings);
            List<Map<String, Object>> data = executor.list(select);
            // All rows go into one sheet named sheet0, with the mapping's column names.
            SheetDefinition sheetDef = new SheetDefinition("sheet0", data, mappings.getColumnNames());
            List<SheetDefinition> sheets = new ArrayList<>();
            sheets.add(sheetDef);
            return new StructureData(sheets);
        } finally {
            if (sf != null) {
                sf.close();
            }
        }
    }

    private void buildScalars(SelectQuery select, StructureMappings mappings) {
        for (String col : mappings.getColumnNames()) {
            select.addScalar(col, SqlTypes.STRING);
        }

    }

    /**
     * With columns A and B and table T this gives "select A,B from T"; the names are used
     * unquoted.
     */
    private String buildQuery(StructureMappings mappings, String tableName) {
        String[] cols = mappings.getColumnNames();
        StringBuilder sb = new StringBuilder();
        sb.append("select ").append(StringUtils.join(cols, ",")).append(" from ")
                .append(tableName);

        return sb.toString();
    }

    /**
     * A non-blank columns value replaces the default DBMappings column names, split on semicolons,
     * so "ID;NAME" gives ID and NAME; a blank or null value keeps the defaults.
     */
    StructureMappings getDBMappings(String columns) {
        DBMappings mappings = new DBMappings();
        if (StringUtils.isNotBlank(columns)) {
            mappings.setColumnNames(columns.split(";"));
        }

        return mappings;

    }

    /**
     * Try-with-resources closes the input stream once WorkbookFactory has read it; any failure is
     * logged and rethrown as IllegalStateException, which names the path and keeps the cause.
     */
    private Workbook getWorkBook(String path) {
        try (FileInputStream is = new FileInputStream(path)) {
            return WorkbookFactory.create(is);
        } catch (Exception e) {
            taskLog.error("Błąd odczytu pliku: " + e);
            throw new IllegalStateException("Cannot read workbook: " + path, e);
        }
    }

}
