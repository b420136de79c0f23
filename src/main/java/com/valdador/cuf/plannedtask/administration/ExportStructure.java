/*
 * Reads the organisational structure as a list of row maps from the ExportStructureHelper bean and
 * writes it either to an xlsx file or to a table in an external PostgreSQL, SQL Server or Oracle
 * database. The file target uses the Spring-provided Excel mappings for its headers. The database
 * target uses DBMappings both to convert values to strings and to name the table's columns; the
 * table is created if absent, then emptied and refilled in one transaction. The volatile progress
 * field moves from 0 to 0.5 after the structure is read and to 1.0 once writing ends.
 */
package com.valdador.cuf.plannedtask.administration;

import com.talrarex.CUF.util.extension.DBService;
import com.talrarex.CUF.util.extension.ExcelWriter;
import com.talrarex.CUF.util.extension.QueryUtils;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.cuf.database.config.DatabaseConfig;
import com.valdador.cuf.database.config.MSSqlConfig;
import com.valdador.cuf.database.config.OracleConfig;
import com.valdador.cuf.database.config.PostgresConfig;
import com.valdador.cuf.hibernate.HibernateQueryExecutor;
import com.valdador.cuf.hibernate.SessionFactoryBuilder;
import com.valdador.cuf.plannedtask.administration.helper.ExportStructureHelper;
import com.valdador.cuf.plannedtask.administration.helper.StructureAdapter;
import com.valdador.cuf.plannedtask.administration.helper.StructureMappings;
import com.valdador.cuf.plannedtask.administration.helper.internal.DBMappings;
import com.valdador.cuf.plannedtask.administration.helper.internal.ExcelMappings;
import com.valdador.cuf.sql.query.DMLQuery;
import com.valdador.cuf.sql.query.ParamValue;
import com.valdador.cuf.sql.query.type.SqlTypes;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.exception.ServiceException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class ExportStructure extends AbstractAdvancedTask {

    private static Logger log = Logger.getLogger(ExportStructure.class);

    /**
     * The structure is fetched before the file is opened, so a failure in the helper leaves any
     * existing file at the path untouched; progress stays at 0.5 if writing fails.
     */
    @AdvancedTask(name = "exportStructure", 
            description = "exportStructure_desc", 
            cancelable = false,
            translator = AdvancedTask.Translator.I18N)
    public void exportStructure(@TaskParam(name = "path_to_excel_file", description = "path_to_excel_file") String path)
            throws Exception {
        List<Map<String, Object>> structure = getStructure();
        this.progress = 0.5;
        generateExcel(structure, path);
        this.progress = 1.0;
    }
    
    /**
     * buildDBConfig runs only after the structure has been read, so an unsupported dbType is
     * rejected at that point, and any database error surfaces as a ServiceException from
     * exportToDB.
     */
    @AdvancedTask(name = "exportStructureToDb", 
            description = "exportStructureToDb", 
            cancelable = false,
            translator = AdvancedTask.Translator.I18N)
    public void exportStructureToDb(@TaskParam(name = "dbtype", description = "dbtype_desc") String dbType,
            @TaskParam(name = "dburl", description = "dburl") String url,
            @TaskParam(name = "dbport", description = "dbport") String port,
            @TaskParam(name = "dbname", description = "dbname") String dbName,
            @TaskParam(name = "tablename", description = "tablename") String tableName,
            @TaskParam(name = "dbusername", description = "dbusername") String userName,
            @TaskParam(name = "dbpass", description = "dbpass") String password
            ) throws Exception {
        List<Map<String, Object>> data = getStructure();
        this.progress = 0.5;
        DatabaseConfig dbcfg = buildDBConfig(dbType, url, port, dbName, userName, password);
        List<Map<String, String>> converted = convertData(data);
        exportToDB(converted, dbcfg, tableName);
        this.progress = 1.0;
    }

    private List<Map<String, String>> convertData(List<Map<String, Object>> data) {
        StructureAdapter adapter = SpringContext.getBean(StructureAdapter.class);
        return adapter.convertExportingStructure(data, getDBMappings());
    }

    /**
     * Owns the session factory for the whole export and closes it in finally, even when table
     * creation or the insert transaction fails. An existing table is reused as it is, without
     * checking its columns against the mappings.
     */
    private void exportToDB(List<Map<String, String>> data, DatabaseConfig dbcfg, String tableName) {
        StructureMappings mappings = getDBMappings();
        String[] columnNames = mappings.getColumnNames();
        SessionFactory sf = null;
        try {
            sf = SessionFactoryBuilder.buildSessionFactory(dbcfg);            
            if (!tableExists(tableName, sf)) {
                createExportTable(tableName, columnNames, sf);
            }        
            setDataInTable(sf, data, tableName, columnNames);
        } catch (Exception e) {
            throw new ServiceException(e);
        } finally {
            if (sf != null){
                sf.close();
            }
        }
    }
    
    private void createExportTable(String tableName, String[] columns, SessionFactory sf) {
        HibernateQueryExecutor executor = new HibernateQueryExecutor();
        executor.setSessionFactory(sf);
        String query = createExportTableQuery(tableName, columns);
        DMLQuery q = new DMLQuery();
        q.setQuery(query);
        executor.executeUpdate(q);
        log.debug("Tabela: " + tableName + " została utworzona pomyślnie");
    }
    
    private boolean tableExists(String tableName, SessionFactory sf){
        DBService dbs = new DBService();
        dbs.setSessionFactory(sf);
        return dbs.tableExists(tableName);
    }

    /**
     * FileOutputStream truncates any file already at path. Header order follows the mapping's
     * column names, and the column mapping is passed to the writer alongside them.
     */
    private void generateExcel(List<Map<String, Object>> structure, String path) throws IOException, ParseException {
        ExcelWriter ew = new ExcelWriter();
        // The stream is closed here on every path.
        OutputStream os = new FileOutputStream(new File(path));
        try {
            StructureMappings mappings = getExcelMappings();
            Map<String, String> columnMappings = mappings.getColumnMappings();
            String[] columnNames = mappings.getColumnNames();
            ew.setExtension("xlsx");        
            ew.setHeaders(columnNames);
            ew.setHeadersMapping(columnMappings);
            ew.generateExcel(structure, os);
        } finally {
            os.close();
        }
    }
    
    /**
     * Excel mappings come from the Spring context, whereas getDBMappings returns a new DBMappings
     * on every call, so convertData and exportToDB each work with their own instance.
     */
    StructureMappings getExcelMappings(){
        return SpringContext.getBean(ExcelMappings.class);
    }
    
    StructureMappings getDBMappings(){
        return new DBMappings();
    }

    private List<Map<String, Object>> getStructure() {
        ExportStructureHelper sh = SpringContext.getBean(ExportStructureHelper.class);
        return sh.buildStructureMap();
    }

    /**
     * Deletes all existing rows and inserts the new ones in a single transaction on the factory's
     * current session, so a failed insert rolls back the delete and keeps the old contents. Errors
     * are logged and rethrown as RuntimeException, which exportToDB then wraps in
     * ServiceException.
     */
    private void setDataInTable(SessionFactory sf, List<Map<String, String>> data, String tableName, String[] columns) {
        HibernateQueryExecutor executor = new HibernateQueryExecutor();
        List<DMLQuery> inserts = buildInserts(tableName, data, columns);

        Session hs = null;
        Transaction tx = null;
        try {
            hs = sf.getCurrentSession();
            tx = hs.beginTransaction();
            deleteAllRows(executor, tableName, hs);
            insertRows(executor, hs, inserts);
            tx.commit();
        } catch (Exception e) {
            if (tx != null && tx.isActive()) {
                tx.rollback();
            }
            log.error(e, e);
            throw new RuntimeException(e);
        } finally {
            if (hs != null && hs.isOpen()) {
                hs.close();
            }
        }
    }

    private void insertRows(HibernateQueryExecutor executor, Session hs, List<DMLQuery> inserts) {
        for (DMLQuery dmlQuery : inserts) {
            executor.executeUpdate(dmlQuery, hs);
        }
    }

    /**
     * The table name is concatenated into the unfiltered DELETE text rather than bound as a
     * parameter.
     */
    private void deleteAllRows(HibernateQueryExecutor executor, String tableName, Session hs) {
        //deleteAll
        DMLQuery deleteQuery = new DMLQuery();
        deleteQuery.setQuery("delete from " + tableName);
        executor.executeUpdate(deleteQuery, hs);
    }

    /**
     * One SQL string is shared by every row and only the bound parameters differ. Example: table T
     * with columns a and b gives insert into T (a,b) values ( :a,:b ) . An empty data list yields
     * no inserts, so the table is left empty after the delete.
     */
    private List<DMLQuery> buildInserts(String tableName, List<Map<String, String>> data, String[] columns) {
        //buildBasicInsertQuery
        StringBuilder query = new StringBuilder("insert into ");
        query.append(tableName);
        query.append(" (");
        query.append(StringUtils.join(columns, ","));
        query.append(") values ( :");
        query.append(StringUtils.join(columns, ",:"));
        query.append(" ) ");
        String sQuery = query.toString();

        List<DMLQuery> inserts = new ArrayList<DMLQuery>();
        for (Map<String, String> row : data) {
            DMLQuery q = new DMLQuery();
            q.setQuery(sQuery);

            q.setParameters(buildParameters(row, columns));
            inserts.add(q);
        }
        return inserts;
    }

    /**
     * Binds one STRING parameter per column, named after that column, in column order. A column
     * missing from the row map binds null, because Map.get returns null for an absent key.
     */
    private List<ParamValue> buildParameters(Map<String, String> row, String[] columns) {
        List<ParamValue> params = new ArrayList<ParamValue>();
        for (String col : columns) {
            Object value = row.get(col);
            params.add(new ParamValue(col, value, SqlTypes.STRING));
        }

        return params;
    }

    static DatabaseConfig buildDBConfig(String dbType, String url, String port, String dbName, String userName, String password) {
        if (dbType.equalsIgnoreCase("PostgreSQL")) {
            String jdbcUrl = "jdbc:postgresql://" + url + ":" + port + "/" + dbName;
            return new PostgresConfig(jdbcUrl, userName, password);
        } else if (dbType.equalsIgnoreCase("MSSQL")) {
            // dbName is not part of the SQL Server URL.
            String jdbcUrl = "jdbc:sqlserver://" + url + ":" + port + ";useUnicode=true;characterEncoding=UTF-8";
            return new MSSqlConfig(jdbcUrl, userName, password);
        } else if (dbType.equalsIgnoreCase("OracleDB")) {
            // The thin URL takes dbName as the SID after host and port, e.g.
            // jdbc:oracle:thin:@h:1521:d.
            String jdbcUrl = "jdbc:oracle:thin:@" + url + ":" + port + ":" + dbName;
            return new OracleConfig(jdbcUrl, userName, password);
        }
        throw new IllegalArgumentException("Typ bazy danych nie jest wspierwany: " + dbType);
    }

    
    
    /**
     * Every column is declared varchar(255). The separator given to listToString types each name
     * that has another after it, and the appended suffix types the last one; its trailing comma
     * leads into the primary key clause.
     */
    private String createExportTableQuery(String tableName, String[] cols){
        StringBuilder query = new StringBuilder();
        query.append("create table ");
        query.append(tableName);
        query.append("( ");
        String columnList = QueryUtils.listToString(Arrays.asList(cols), " varchar(255),");
        query.append(columnList);
        query.append(" varchar(255),");
        // The key uses the first and ninth column names, so the mappings must supply at least nine
        // columns; with fewer, this line throws ArrayIndexOutOfBoundsException.
        query.append("primary key (" + cols[0] + "," + cols[8] + ") ");
        query.append(" ) ");
        
        return query.toString();
    }
    
    /**
     * Written by the task thread and read through getProgress, possibly from another thread, hence
     * volatile; it only takes the values 0, 0.5 and 1.0.
     */
    private volatile double progress = 0.0;
    
    public Double getProgress() {
        return this.progress;
    }
}
