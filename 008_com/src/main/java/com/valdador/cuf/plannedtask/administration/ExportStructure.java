/*
 * Reads the organizational structure as a list of row maps from the ExportStructureHelper bean and
 * writes it either to an xlsx file or into a table of an external PostgreSQL, SQL Server or Oracle
 * database. Both task entry points gather the structure first, set progress to 0.5, write the
 * output and then set progress to 1.0, which getProgress reports; an exception leaves progress at
 * 0.5. The database path turns every value into a string with StructureAdapter and DBMappings,
 * builds a short-lived Hibernate SessionFactory, creates the target table when it is missing and
 * then replaces all its rows inside one transaction.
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
import com.valdador.cuf.plannedtask.administration.helper.internal.DBMappings;
import com.valdador.cuf.plannedtask.administration.helper.internal.ExcelMappings;
import com.valdador.cuf.plannedtask.administration.structure.helper.StructureMappings;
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

/**
 * Planned task exporting the organizational structure to an Excel file or to a
 * database table.
 */
@SuppressWarnings("unused")
public class ExportStructure extends AbstractAdvancedTask {

	private static Logger log = Logger.getLogger(ExportStructure.class);

	/**
	 * Task entry point for the Excel export; path names the output file, which FileOutputStream
	 * creates or truncates.
	 */
	@AdvancedTask(name = "exportStructure", description = "exportStructure_desc", cancelable = false, translator = AdvancedTask.Translator.I18N)
	public void exportStructure(
			@TaskParam(name = "path_to_excel_file", description = "path_to_excel_file") String path)
			throws Exception {
		List<Map<String, Object>> structure = getStructure();
		progress = 0.5;
		generateExcel(structure, path);
		progress = 1.0;
	}

	/**
	 * Task entry point for the database export; dbType selects the JDBC URL form in buildDBConfig,
	 * and tableName is used in the create, delete and insert statements alike.
	 */
	@AdvancedTask(name = "exportStructureToDb", description = "exportStructureToDb", cancelable = false, translator = AdvancedTask.Translator.I18N)
	public void exportStructureToDb(
			@TaskParam(name = "dbtype", description = "dbtype_desc") String dbType,
			@TaskParam(name = "dburl", description = "dburl") String url,
			@TaskParam(name = "dbport", description = "dbport") String port,
			@TaskParam(name = "dbname", description = "dbname") String dbName,
			@TaskParam(name = "tablename", description = "tablename") String tableName,
			@TaskParam(name = "dbusername", description = "dbusername") String userName,
			@TaskParam(name = "dbpass", description = "dbpass") String password)
					throws Exception {
		List<Map<String, Object>> data = getStructure();
		progress = 0.5;
		// The config is built only after the structure has been read, so an unsupported dbType
		// fails after that read.
		DatabaseConfig dbcfg = buildDBConfig(dbType, url, port, dbName, userName, password);
		List<Map<String, String>> converted = convertData(data);
		exportToDB(converted, dbcfg, tableName);
		progress = 1.0;

	}

	/**
	 * Values become strings using the DB mappings, which matches the STRING type bound for every
	 * insert parameter.
	 */
	private List<Map<String, String>> convertData(List<Map<String, Object>> data) {
		StructureAdapter sa = SpringContext.getBean(StructureAdapter.class);
		List<Map<String, String>> converted = sa.convertExportingStructure(data, getDBMappings());
		return converted;
	}

	private void exportToDB(List<Map<String, String>> data, DatabaseConfig dbcfg, String tableName) {

		// DBMappings supplies the column names for both the create table statement and every
		// insert, so both use the same columns in the same order.
		StructureMappings mappings = getDBMappings();
		String[] columnNames = mappings.getColumnNames();

		SessionFactory sf = null;
		try {

			// Each export builds its own SessionFactory from dbcfg and closes it in finally; any
			// failure, including one from the insert transaction, is rethrown as ServiceException.
			sf = SessionFactoryBuilder.buildSessionFactory(dbcfg);
			// An existing table is reused as it is; its columns are not compared with the mapping.
			if (!tableExists(tableName, sf)) {
				createExportTable(tableName, columnNames, sf);
			}

			setDataInTable(sf, data, tableName, columnNames);

		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			if (sf != null) {
				sf.close();
			}
		}

	}

	/**
	 * Runs the DDL through a HibernateQueryExecutor bound to the given factory, separately from
	 * the transaction used later for the rows.
	 */
	private void createExportTable(String tableName, String[] columns, SessionFactory sf) {

		HibernateQueryExecutor executor = new HibernateQueryExecutor();
		executor.setSessionFactory(sf);

		String query = createExportTableQuery(tableName, columns);
		DMLQuery q = new DMLQuery();
		q.setQuery(query);
		executor.executeUpdate(q);
		log.info("Tabela: " + tableName + " została utworzona pomyślnie");

	}

	private boolean tableExists(String tableName, SessionFactory sf) {
		DBService dbs = new DBService();
		dbs.setSessionFactory(sf);
		return dbs.tableExists(tableName);

	}

	private void generateExcel(List<Map<String, Object>> structure, String path) throws IOException, ParseException {
		ExcelWriter ew = new ExcelWriter();
		// The stream is opened here, so a bad path fails with an exception before any Excel work
		// is done; it is closed on every path.
		try (OutputStream os = new FileOutputStream(new File(path))) {
			StructureMappings mappings = getExcelMappings();
			Map<String, String> columnMappings = mappings.getColumnMappings();
			String[] columnNames = mappings.getColumnNames();

			// The file is written as xlsx whatever extension path carries.
			ew.setExtension("xlsx");
			ew.setHeaders(columnNames);

			ew.setHeadersMapping(columnMappings);
			ew.generateExcel(structure, os);
		}
	}

	/**
	 * Excel mappings come from the Spring context, while getDBMappings returns a new DBMappings on
	 * each call.
	 */
	StructureMappings getExcelMappings() {
		return SpringContext.getBean(ExcelMappings.class);
	}

	StructureMappings getDBMappings() {
		return new DBMappings();
	}

	private List<Map<String, Object>> getStructure() {
		ExportStructureHelper sh = SpringContext.getBean(ExportStructureHelper.class);
		return sh.buildStructureMap();

	}

	/**
	 * Deleting and inserting share one transaction: if any insert fails, the rollback keeps the
	 * table's previous rows instead of leaving it empty or half filled.
	 */
	private void setDataInTable(SessionFactory sf, List<Map<String, String>> data, String tableName,
			String[] columns) {

		HibernateQueryExecutor executor = new HibernateQueryExecutor();
		List<DMLQuery> inserts = buildInserts(tableName, data, columns);

		Session hs = null;
		Transaction tx = null;
		try {
			// Uses the factory's current session; the executor is given no factory here, so each
			// statement runs on this session, which is passed explicitly.
			hs = sf.getCurrentSession();
			tx = hs.beginTransaction();
			deleteAllRows(executor, tableName, hs);
			insertRows(executor, hs, inserts);
			tx.commit();
		} catch (Exception e) {

			// Rolls back only when a transaction was started and is still active, so a failure in
			// getCurrentSession or beginTransaction goes straight to the log and rethrow.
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

	private void deleteAllRows(HibernateQueryExecutor executor, String tableName, Session hs) {
		DMLQuery deleteQuery = new DMLQuery();
		deleteQuery.setQuery("delete from " + tableName);
		executor.executeUpdate(deleteQuery, hs);
	}

	/**
	 * Builds one SQL text shared by all rows, with one named parameter per column; for table T and
	 * columns A,B it is "insert into T (A,B) values ( :A,:B ) ". An empty data list gives no
	 * inserts, so the table is only emptied.
	 */
	private List<DMLQuery> buildInserts(String tableName, List<Map<String, String>> data, String[] columns) {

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
	 * Binds every column as a string parameter named after the column; a column absent from the
	 * row map is bound with a null value.
	 */
	private List<ParamValue> buildParameters(Map<String, String> row, String[] columns) {
		List<ParamValue> params = new ArrayList<ParamValue>();
		for (String col : columns) {
			Object value = row.get(col);
			params.add(new ParamValue(col, value, SqlTypes.STRING));
		}

		return params;
	}

	static DatabaseConfig buildDBConfig(String dbType, String url, String port, String dbName, String userName,
			String password) {
		if (dbType.equalsIgnoreCase("PostgreSQL")) {
			String jdbcUrl = "jdbc:postgresql://" + url + ":" + port + "/" + dbName;
			return new PostgresConfig(jdbcUrl, userName, password);
		} else if (dbType.equalsIgnoreCase("MSSQL")) {
			String jdbcUrl = "jdbc:sqlserver://" + url + ":" + port + ";useUnicode=true;characterEncoding=UTF-8";
			return new MSSqlConfig(jdbcUrl, userName, password);
		} else if (dbType.equalsIgnoreCase("OracleDB")) {
			String jdbcUrl = "jdbc:oracle:thin:@" + url + ":" + port + ":" + dbName;
			return new OracleConfig(jdbcUrl, userName, password);
		}
		throw new IllegalArgumentException("Typ bazy danych nie jest wspierwany: " + dbType);
	}

	/**
	 * Declares the columns as varchar(255) and a composite primary key on the first and ninth
	 * column names, so cols needs at least nine entries or cols[8] throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private String createExportTableQuery(String tableName, String[] cols) {
		StringBuilder query = new StringBuilder();
		query.append("create table ");
		query.append(tableName);
		query.append("( ");
		String columnList = QueryUtils.listToString(Arrays.asList(cols), " varchar(255),");
		query.append(columnList);
		query.append(" varchar(255),");
		query.append("primary key (" + cols[0] + "," + cols[8] + ") ");
		query.append(" ) ");

		return query.toString();
	}

	/**
	 * Written by the running task and read through getProgress; volatile makes each update visible
	 * to other threads.
	 */
	private volatile double progress = 0.0;

	public Double getProgress() {
		return progress;
	}
}
