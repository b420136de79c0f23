/*
 * Task that exports every row of the database table named by a stored list configuration into an
 * Excel file at the given path. The configuration supplies the table name, the column names and
 * the column type names. The types are mapped to Java classes, the rows are fetched through
 * DBService, and ExcelWriter receives the extension, headers and types before generateExcel writes
 * to the stream. Unlike the other tasks, it does not extend AbstractAdvancedTask and lets its
 * exceptions propagate to the caller.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.database.dataFileSync.ListConf;
import com.talrarex.CUF.database.dataFileSync.ListConfManager;
import com.talrarex.CUF.util.extension.DBService;
import com.talrarex.CUF.util.extension.ExcelWriter;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;

public class ExportDBTableToXls {

    private Logger log = Logger.getLogger(ExportDBTableToXls.class);

    @AdvancedTask(name = "exportDBTableToXls", description = "exportDBTableToXls_desc", cancelable = false, translator = AdvancedTask.Translator.I18N)
    public void exportToXls(@TaskParam(name = "advancedTask.paramName.configurationName", description = "advancedTask.paramDesc.configurationName") String configName, @TaskParam(name = "path_to_excel_file", description = "path_to_excel_file") String filePath) throws HibernateException, Exception {

        ListConf lc = ListConfManager.getListConfByName(configName);
        String tableName = lc.getTableName();
        // Types and columns are parallel arrays, and convertTypes reads types by the index of
        // cols.
        String[] types = lc.getColumnsTypesTab();
        String[] cols = lc.getColumnsTab();

        Map<String, Class<?>> excelTypes = convertTypes(types, cols);

        DBService dbs = new DBService();
        List<Map<String, Object>> data = dbs.getDataFromTable(tableName);

        ExcelWriter ew = new ExcelWriter();
        File file = new File(filePath);
        // The file is opened, and created or truncated, only after the table data has been read.
        FileOutputStream fos = new FileOutputStream(file);
        ew.setExtension("xls");
        ew.setHeaders(cols);

        ew.setExcelTypes(excelTypes);

        ew.generateExcel(data, fos);

    }

    /**
     * Maps each column name to a class by position: "integer" to Integer, "float" to Double,
     * "timestamp" to Date, and anything else to String. For example, cols {id, name} with types
     * {integer, varchar} gives id to Integer and name to String. The comparison is case-sensitive,
     * so "INTEGER" maps to String, and for a repeated column name the later entry wins.
     */
    private Map<String, Class<?>> convertTypes(String[] types, String[] cols) {
        Map<String, Class<?>> exTypes = new HashMap<String, Class<?>>();
        for (int i = 0; i < cols.length; i++) {
            if (types[i].equals("integer")) {
                exTypes.put(cols[i], Integer.class);
            } else if (types[i].equals("float")) {
                exTypes.put(cols[i], Double.class);
            } else if (types[i].equals("timestamp")) {
                exTypes.put(cols[i], Date.class);
            } else {
                exTypes.put(cols[i], String.class);
            }

        }
        return exTypes;
    }
}
