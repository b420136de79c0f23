/*
 * Builds DB2 for IBM i SQL as plain strings for schema checks, sequences, per-document-class and
 * per-index tables, dates and row limits. No method here runs anything; callers execute the
 * returned text. Catalog lookups go through the QSYS2 views and filter on the schema name from
 * NativeDatabase.getDatabaseName(), upper-casing both sides of the comparison. Column types for
 * created tables come from the Hibernate dialect held by HibernateUtil, except VARCHAR lengths,
 * which are fixed here. Arguments are inserted into the SQL verbatim, with no quoting.
 */
package com.talrarex.database.dbspecific;

import com.talrarex.database.hibernate.HibernateUtil;

import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.BasicType;
import org.hibernate.dialect.DB2400Dialect;

public class DB2AS400 extends AbstractNativeSql implements NativeSql {


	/**
	 * Wraps the expression in upper() so both sides of a comparison can be folded to upper case,
	 * e.g. name becomes upper(name). The capacity of 7 covers the six characters of "upper(" plus
	 * the closing ")".
	 */
	@Override
	public String getCaseInsensitiveComparisonQueryPart(String sqlCode) {
		StringBuilder queryPart = new StringBuilder(7 + sqlCode.length());
		queryPart.append("upper(");
		queryPart.append(sqlCode);
		queryPart.append(')');
		
		return queryPart.toString();
	}
	
	
	/**
	 * Returns a SELECT 1 row only when the column exists on that table in the current schema,
	 * matching table, column and schema names without regard to case. An empty result means the
	 * column is absent.
	 */
	@Override
	public String getColumnExistsQuery(String tableName, String columnName) {
		StringBuilder query = new StringBuilder(98 + tableName.length() + columnName.length());
		query.append("SELECT 1 FROM QSYS2.COLUMNS WHERE upper(table_name)=upper('");
		query.append(tableName);
		query.append("') AND upper(column_name)=upper('");
		query.append(columnName);
		query.append("') AND upper(table_schema)=upper('");
		query.append(NativeDatabase.getDatabaseName());
		query.append("')");
		return query.toString();
	}
	
	/**
	 * Returns three statements that must run in order: the pm_idx000<id>_id_seq sequence, the
	 * pm_idx000<id> table, and then one index on fileid, which needs the table to exist. For id 12
	 * the table is pm_idx00012 and the index is i_pm_idx00012_fileid.
	 */
	@Override
	public String[] getCreateDocumentsClassTableQueries(String documentsClassId) {
		List<String> results = new ArrayList<String>();
		
		StringBuilder createSequenceQuery = new StringBuilder(32 + documentsClassId.length());
		createSequenceQuery.append("CREATE SEQUENCE pm_idx000");
		createSequenceQuery.append(documentsClassId);
		createSequenceQuery.append("_id_seq");
		
		results.add(createSequenceQuery.toString());
		
		StringBuilder createTableQuery = new StringBuilder(90 + documentsClassId.length());
		createTableQuery.append("CREATE TABLE pm_idx000");
		createTableQuery.append(documentsClassId);
		createTableQuery.append(" (id ");
		createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.BIGINT));
		// id is an identity column that the database always fills, so inserts must leave it out.
		// MAXVALUE is Long.MAX_VALUE, the BIGINT upper bound.
		createTableQuery.append(" PRIMARY KEY NOT NULL GENERATED ALWAYS AS IDENTITY ( START WITH 1 INCREMENT BY 1 MINVALUE 1 MAXVALUE 9223372036854775807 CACHE 20 ), fileid ");
		createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.BIGINT));
		createTableQuery.append(" UNIQUE NOT NULL, expiretion_date ");
		createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.TIMESTAMP));
		createTableQuery.append(" , expired ");
		createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.INTEGER));
		createTableQuery.append(" DEFAULT 0)");
		
		results.add(createTableQuery.toString());
		
		// Reuses createIndexes so the index name follows the shared i_<table>_<column> pattern.
		String []indexes = createIndexes("pm_idx000"+documentsClassId, new String[]{"fileid"} );
		for( String queryToCreateIndex: indexes )
			results.add( queryToCreateIndex );
		
		return results.toArray(new String[0]);
	}
	
	/**
	 * Checks that names and types pair up one to one before building anything. It then returns a
	 * single CREATE TABLE with the identity id, a 1024-character processId and one column per
	 * name. Type INTEGER maps to BIGINT, FLOAT to DOUBLE, and every other type to
	 * VARCHAR(getVarcharLength()), which is 256 here. For example, names {amount, label} with
	 * types {FLOAT, STRING} give amount DOUBLE and label VARCHAR(256), in the dialect's spelling.
	 */
	@Override
	public String[] getCreateIndicesTableQueries(String tableName, String[] columnNames, BasicType[] columnTypes) throws IllegalArgumentException {
		if (columnNames.length != columnTypes.length)
		{
			throw new IllegalArgumentException("Rozmiar tablicy z nazwami kolumn jest inny ni\u017c rozmiar tablicy z typami.");
		}
		String []result = new String[1];
        StringBuilder createTableQuery = new StringBuilder(60 + tableName.length());
        createTableQuery.append("CREATE TABLE ");
        createTableQuery.append(tableName);
        createTableQuery.append(" (id ");
        createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.BIGINT));
        createTableQuery.append(" PRIMARY KEY NOT NULL GENERATED ALWAYS AS IDENTITY ( START WITH 1 INCREMENT BY 1 MINVALUE 1 MAXVALUE 9223372036854775807 CACHE 20 ), processId ");
        // The dialect renders the 1024 length; precision and scale are passed as zero because they
        // do not apply to VARCHAR.
        createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.VARCHAR, 1024L, 0, 0));
        for (int i = 0; i < columnNames.length; i++)
        {
            createTableQuery.append(", ");
            createTableQuery.append(columnNames[i]);
            createTableQuery.append(' ');
            if (columnTypes[i].getType().equals("INTEGER"))
            	createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.BIGINT));
            else if (columnTypes[i].getType().equals("FLOAT"))
            	createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.DOUBLE));
            else 
            	createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.VARCHAR, getVarcharLength(), 0, 0));
        }
        createTableQuery.append(')');
        result[0] = createTableQuery.toString();
		return result;
	}
	
	
	/**
	 * Creates a sequence whose first NEXT VALUE is initialValue and which then steps by
	 * incrementValue. MINVALUE 0 means initialValue must not be negative. NOCACHE makes each value
	 * be assigned on request instead of in preallocated blocks.
	 */
	@Override
	public String getCreateSequenceQuery(String sequenceName, int initialValue, int incrementValue) {
		StringBuilder query = new StringBuilder(45 + sequenceName.length());
		query.append("CREATE SEQUENCE ");
		query.append(sequenceName);
		query.append(" INCREMENT BY ");
		query.append(incrementValue);
		query.append(" START WITH ");
		query.append(initialValue);
		query.append(" MINVALUE 0 NOCACHE ");
		return query.toString();
	}
	
	/**
	 * Reads maxassignedval from the catalog instead of calling the sequence, so asking for the
	 * current value does not advance it.
	 */
	@Override
	public String getCurrentSequenceValueQuery(String sequenceName) {
		StringBuilder query = new StringBuilder(37 + sequenceName.length());
		query.append("SELECT maxassignedval AS currval FROM QSYS2.SYSSEQUENCES WHERE Upper(sequence_name) = Upper('");
		query.append(sequenceName);
		query.append("') AND upper(sequence_schema)=upper('");
		query.append(NativeDatabase.getDatabaseName());
		query.append("')");
		return query.toString();
	}
	
	
	/**
	 * Returns the application host's clock as a numeric literal fixed at call time, not an
	 * expression the database evaluates. A query built now and run later carries this same value.
	 */
	@Override
	public String getCurrentTimestampInMillisecondsQueryPart() {
		Date currentDate = new Date();
		return Long.toString(currentDate.getTime());
	}
		
	@Override
	public String getDropSequenceQuery(String sequenceName) {
		StringBuilder query = new StringBuilder(15 + sequenceName.length());
		query.append("DROP SEQUENCE ");
		query.append(sequenceName);
		return query.toString();
	}
	
	/**
	 * The one-row SYSIBM.SYSDUMMY1 table makes the SELECT yield exactly one nextval row. This is
	 * an ordinary query, which matches isNextSequenceValueQueryAProcedureCall returning false.
	 */
	@Override
	public String getNextSequenceValueQuery(String sequenceName) {
		StringBuilder query = new StringBuilder(15 + sequenceName.length());
		query.append("SELECT NEXT VALUE FOR ");
		query.append(sequenceName);
		query.append(" AS nextval FROM SYSIBM.SYSDUMMY1");
		return query.toString();
	}
	
	/**
	 * RESTART without a value sends the sequence back to its START WITH value.
	 */
	@Override
	public String getResetSequenceValueQuery(String sequenceName) {
		StringBuilder query = new StringBuilder(23 + sequenceName.length());
		query.append("ALTER SEQUENCE ");
		query.append(sequenceName);
		query.append(" RESTART");
		return query.toString();
	}
	
	/**
	 * Only the argument is upper-cased here, so a match needs the catalog's sequence_name to be
	 * stored in upper case. The schema is compared case-insensitively, as in the other lookups.
	 */
	@Override
	public String getSequenceExistsQuery(String sequenceName) {
		StringBuilder query = new StringBuilder(59 + sequenceName.length());
		query.append("SELECT 1 FROM QSYS2.SYSSEQUENCES WHERE sequence_name=upper('");
		query.append(sequenceName);
		query.append("') AND upper(sequence_schema)=upper('");
		query.append(NativeDatabase.getDatabaseName());
		query.append("')");
		return query.toString();
	}
	
	@Override
	public String getTableExistsQuery(String tableName) {
		StringBuilder query = new StringBuilder(74 + tableName.length());
		query.append("SELECT 1 FROM QSYS2.TABLES WHERE upper(table_name)=upper('");
		query.append(tableName);
		query.append("') AND upper(table_schema)=upper('");
		query.append(NativeDatabase.getDatabaseName());
		query.append("')");
		return query.toString();
	}
	
	/**
	 * Lists table and column name pairs in the current schema that may hold user names. It keeps
	 * character columns at least 100 long in base tables, where either the table name contains
	 * PM_IDX or the column name contains one of the listed words. The LIKE patterns are upper case
	 * and are compared without case folding.
	 */
	@Override
	public String getTablesAndColumnsForUsernameChangeQuery() {
		StringBuilder query = new StringBuilder();
		query.append("SELECT c.table_name, c.column_name FROM QSYS2.COLUMNS c LEFT JOIN QSYS2.TABLES t on(c.table_name=t.table_name and c.table_schema=t.table_schema) WHERE upper(c.table_schema)=upper('");
		query.append(NativeDatabase.getDatabaseName());
		query.append("') AND ((c.table_name LIKE '%PM_IDX%') OR (c.column_name LIKE '%USER%') OR (c.column_name LIKE '%REQUESTER%') OR (c.column_name LIKE '%RESOURCE%') OR (c.column_name LIKE '%CHAR%') OR (c.column_name LIKE '%RECIPIENT%') OR (c.column_name LIKE '%OBJECT%') OR (c.column_name LIKE '%AUTHOR%') OR (c.column_name LIKE '%UPLOADER%') OR (c.column_name LIKE '%RECEIVER%') OR (c.column_name LIKE '%OWNER%')) AND c.data_type IN ('CHARACTER VARYING', 'VARCHAR', 'VARCHAR2', 'NVARCHAR2', 'CHAR', 'NCHAR') AND c.character_maximum_length >= 100 AND t.table_type='BASE TABLE'");
		return query.toString();
	}
	
	/**
	 * Renders the date to minute precision, dropping seconds and milliseconds, and has DB2 parse
	 * it back with the matching YYYY-MM-DD HH24:MI pattern. SimpleDateFormat uses the JVM default
	 * time zone.
	 */
	@Override
	public String getTimestampQueryPart(Date date) {
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm");
		return "TIMESTAMP_FORMAT('"+dateFormat.format(date)+"','YYYY-MM-DD HH24:MI')";
	}
	
	
	/**
	 * false tells callers that the next-value text is a plain SELECT, not a stored-procedure call.
	 */
	@Override
	public boolean isNextSequenceValueQueryAProcedureCall() {
		return false;
	}
	
	/**
	 * true marks the reset text as a statement without a result set.
	 */
	@Override
	public boolean isResetSequenceValueQueryAnUpdate() {
		return true;
	}

	@Override
	public String convertedToCharStatement(String zmienna) {
		return "cast("+zmienna+" as varchar(255))";
	}

	/**
	 * Builds one CREATE INDEX per column, named i_<table>_<column>. For example, table t with
	 * columns a and b yields i_t_a ON t(a) and i_t_b ON t(b). An empty column list yields an empty
	 * array.
	 */
	@Override
	public String[] createIndexes(String tabName, String... colName) {
		String SQLs[] = new String[colName.length];
		for( int i = 0 ; i< colName.length; i++){
			StringBuilder sb = new StringBuilder();
		
			sb.append("CREATE INDEX ")
			.append("i_")
			.append(tabName).append("_")
			.append(colName[i])
			.append(" ON ")
			.append(tabName)
			.append("(")
			.append(colName[i])
			.append(")");
			
			SQLs[i] = sb.toString();
		}
		return SQLs;
	}

	private static String getCreateTriggerForValueAutoGenerateQuery(String tableName, String columnName, String seqName) {
		StringBuilder createTriggerQuery = new StringBuilder(151 + (2 * tableName.length()) + (3 * columnName.length()) + seqName.length());
		createTriggerQuery.append("CREATE OR REPLACE TRIGGER trig_");
		createTriggerQuery.append(tableName);
		createTriggerQuery.append("_");
		createTriggerQuery.append(columnName);
		createTriggerQuery.append(" BEFORE INSERT ON ");
		createTriggerQuery.append(tableName);
		createTriggerQuery.append(" FOR EACH ROW BEGIN IF (:NEW.");
		createTriggerQuery.append(columnName);
		createTriggerQuery.append(" IS NULL) THEN SELECT ");
		createTriggerQuery.append(seqName);
		createTriggerQuery.append(".NEXTVAL INTO :NEW.");
		createTriggerQuery.append(columnName);
		createTriggerQuery.append(" FROM SYSIBM.SYSDUMMY1; END IF; END;");
		return createTriggerQuery.toString();
	}

	/**
	 * id and processid are the two fixed columns that getCreateIndicesTableQueries creates in
	 * every index table.
	 */
	@Override
	public String[] getColumnsToIndexForCreateIdxTable() {
		return new String[]{"id", "processid"};
	}

	/**
	 * Delegates row limiting to Hibernate's DB2400Dialect, always with offset 0. A new dialect
	 * object is created on each call.
	 */
	@Override
	public String getLimitQuery(String sql, int top) {
		DB2400Dialect dialect = new DB2400Dialect();
		return dialect.getLimitString(sql, 0, top+1);
	}


	/**
	 * Returns no table hint, so callers can append the result unconditionally.
	 */
	@Override
	public String getNolock() {
		return "";
	}
	/**
	 * DB2 joins strings with ||, placing a single space between first and last name.
	 */
	@Override
	public String getUserFullName(){
		return " firstname || \' \' || lastname ";
	}

	/**
	 * This is the length used for generic text columns in getCreateIndicesTableQueries.
	 */
	@Override
	public long getVarcharLength() {
		return 256;
	}

	@Override
	public String getDatabaseName(String connectionUrl) {
		Pattern p = Pattern.compile("jdbc:as400://((\\d|\\.|\\w|-|_)+)(:[0-9]+)?/((\\d|_|\\w)+)");
		Matcher m = p.matcher(connectionUrl);
		if (m.find()) {
			return m.group(4);
		}
		return null;
	}

	/**
	 * join with no separator simply concatenates the parts, e.g. RENAME TABLE old TO new.
	 */
	@Override
	public String getRenameTableQuery(String currentName, String newName) {
		return StringUtils.join(new String[]{"RENAME TABLE ", currentName, " TO ", newName});
	}
}
