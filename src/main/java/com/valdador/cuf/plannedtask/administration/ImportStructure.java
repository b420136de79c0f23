/*
 * Reads organisational structure rows, each a map from column name to string value, from either an
 * Excel file or a table in an external database. It passes them, together with their column
 * mappings and a mode bean chosen by name, to the StructureImporter bean. The Excel path rejects
 * an empty file, passes through two user-handling options, and installs a ContextLogger on the
 * ScheduledTask logger for the length of the import; the database path does none of these. Both
 * paths set progress to 0.5 after reading and to 1.0 once the import returns.
 */
package com.valdador.cuf.plannedtask.administration;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.ExcelReader;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.cuf.database.config.DatabaseConfig;
import com.valdador.cuf.hibernate.HibernateQueryExecutor;
import com.valdador.cuf.hibernate.SessionFactoryBuilder;
import com.valdador.cuf.plannedtask.administration.helper.ImportStructureMode;
import com.valdador.cuf.plannedtask.administration.helper.StructureImporter;
import com.valdador.cuf.plannedtask.administration.helper.StructureMappings;
import com.valdador.cuf.plannedtask.administration.helper.internal.DBMappings;
import com.valdador.cuf.plannedtask.administration.helper.internal.ExcelMappings;
import com.valdador.cuf.sql.query.SelectQuery;
import com.valdador.cuf.sql.query.type.SqlTypes;
import com.valdador.cuf.util.ContextLogger;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.logging.LoggerLevel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportStructure extends AbstractAdvancedTask {

    private static final Logger taskLog = LoggerFactory.getLogger("ScheduledTask");
    private volatile double progress = 0.0d;

    /**
     * These are the accepted values of the read_mode parameter; getMode compares against them
     * case-sensitively.
     */
    public static final String APPEND = "APPEND";
    public static final String STANDARD = "STANDARD";
    public static final String OVERRIDE = "OVERRIDE";

    public Double getProgress() {
        return this.progress;
    }

    /**
     * Passes empty strings for both user-handling options.
     */
    public void importStructure(String path, String mode) throws Exception {
        importStructure(path, mode, "", "");
    }

    @AdvancedTask(name = "importStructure",
            description = "importStructure",
            cancelable = false,
            translator = AdvancedTask.Translator.I18N)
    public void importStructure(
            @TaskParam(name = "path_to_excel_file", description = "path_to_excel_file") final String path,
            @TaskParam(name = "read_mode", description = "read_mode_desc") final String mode,
            @TaskParam(name = "Unused_users", description = "Unused_users_desc") final String unusedUsersHandleType,
            @TaskParam(name = "Assign_users_tasks", description = "Assign_users_tasks_desc") final String assignmentUsers
    ) throws Exception {

        StructureMappings mappings = getExcelMappings();
        List<Map<String, Object>> struct = readExcel(path, mappings);

        // Checked before the logger context is set or progress moves, so an empty sheet fails with
        // progress still at 0.
        if (struct.size() == 0) {
            throw new CUFException("W pliku nie ma struktury organizacyjnej do zaimportowania");
        }
        // Storage for log output
        ContextLogger.set(taskLog, LoggerLevel.INFO);
        // The clear in finally removes the context set above even when the import throws.
        try {
            this.progress = 0.5;
            StructureImporter importer = SpringContext.getBean(StructureImporter.class);
            importer.importStructure(struct, mappings, getMode(mode), unusedUsersHandleType, assignmentUsers);
            this.progress = 1.0;
        } finally {
            // Storage clearance
            ContextLogger.clear();
        }
    }

    @AdvancedTask(name = "importStructureFromDb",
            description = "importStructureFromDb",
            cancelable = false,
            translator = AdvancedTask.Translator.I18N)
    public void importStructureFromDb(
            @TaskParam(name = "dbtype", description = "dbtype_desc") String dbType,
            @TaskParam(name = "dburl", description = "dburl") String url,
            @TaskParam(name = "dbport", description = "dbport") String port,
            @TaskParam(name = "dbname", description = "dbname") String dbName,
            @TaskParam(name = "tablename", description = "tablename") String tableName,
            @TaskParam(name = "dbusername", description = "dbusername") String userName,
            @TaskParam(name = "dbpass", description = "dbpass") String password,
            @TaskParam(name = "read_mode", description = "read_mode_desc") final String mode,
            @TaskParam(name = "columns", description = "columns") final String columns
    ) throws Exception {
        // A semicolon-separated columns value replaces the default DB column names, e.g. a;b;c
        // becomes a, b and c; a blank value keeps the defaults. The same mappings drive the
        // SELECT, its scalars and the import.
        StructureMappings mappings = getDBMappings(columns);
        DatabaseConfig dbcfg = ExportStructure.buildDBConfig(dbType, url, port, dbName, userName, password);
        List<Map<String, Object>> struct = readData(dbcfg, tableName, mappings);
        this.progress = 0.5;

        StructureImporter importer = SpringContext.getBean(StructureImporter.class);
        // Uses the three-argument importStructure, without the user-handling options of the Excel
        // path; an empty result is passed on unchecked.
        importer.importStructure(struct, mappings, getMode(mode));
        this.progress = 1.0;
    }

    /**
     * The session factory lives only for this one query and is closed in finally, whether list
     * returns or throws.
     */
    private List<Map<String, Object>> readData(DatabaseConfig dbcfg, String tableName, StructureMappings mappings) {
        SessionFactory sf = null;
        try {
            sf = SessionFactoryBuilder.buildSessionFactory(dbcfg);
            HibernateQueryExecutor executor = new HibernateQueryExecutor();
            executor.setSessionFactory(sf);

            SelectQuery select = new SelectQuery();
            select.setQuery(buildQuery(mappings, tableName));
            buildScalars(select, mappings);

            return executor.list(select);
        } finally {
            if (sf != null) {
                sf.close();
            }
        }
    }

    /**
     * Registers each mapped column as a STRING scalar under its own name.
     */
    private void buildScalars(SelectQuery select, StructureMappings mappings) {
        for (String col : mappings.getColumnNames()) {
            select.addScalar(col, SqlTypes.STRING);
        }
    }

    /**
     * Example: columns a and b with table T give select a,b from T; the table name goes into the
     * SQL text as given.
     */
    private String buildQuery(StructureMappings mappings, String tableName) {
        String[] cols = mappings.getColumnNames();
        StringBuilder sb = new StringBuilder();
        sb.append("select ");
        sb.append(StringUtils.join(cols, ","));
        sb.append(" from ");
        sb.append(tableName);
        return sb.toString();
    }

    /**
     * Mode beans are looked up by name and cast. Matching is exact and case-sensitive, unlike
     * dbType: a null mode throws NullPointerException and any other unmatched string throws
     * IllegalArgumentException.
     */
    ImportStructureMode getMode(String mode) {
        if (mode.equals(ImportStructure.APPEND)) {
            return (ImportStructureMode) SpringContext.getBean("importStructureAppendMode");
        } else if (mode.equals(ImportStructure.STANDARD)) {
            return (ImportStructureMode) SpringContext.getBean("importStructureStandardMode");
        } else if (mode.equals(ImportStructure.OVERRIDE)) {
            return (ImportStructureMode) SpringContext.getBean("importStructureOverrideMode");
        }
        throw new IllegalArgumentException("Nie obsługiwany tryb importu: " + mode);
    }

    StructureMappings getExcelMappings() {
        return SpringContext.getBean(ExcelMappings.class);
    }

    StructureMappings getDBMappings(String columns) {
        DBMappings mappings = new DBMappings();
        if (StringUtils.isNotBlank(columns)) {
            mappings.setColumnNames(columns.split(";"));
        }
        return mappings;
    }

    /**
     * Reads the mapped columns from the file at path. buildTypes forces every column to String, so
     * row values reach the importer as text.
     */
    List<Map<String, Object>> readExcel(String path, StructureMappings mappings) throws Exception {
        String[] columnNames = mappings.getColumnNames();
        ExcelReader er = new ExcelReader();
        er.setExcelTypes(buildTypes(mappings.getColumnNames()));
        List<Map<String, Object>> data = er.readExcel(path, Arrays.asList(columnNames));
        taskLog.debug("Wczytano plik excel. Ilosć rekordów: " + data.size());
        return data;
    }

    private Map<String, Class> buildTypes(String[] columnNames) {
        Map<String, Class> types = new HashMap<String, Class>();
        for (String col : columnNames) {
            types.put(col, String.class);
        }
        return types;
    }
}
