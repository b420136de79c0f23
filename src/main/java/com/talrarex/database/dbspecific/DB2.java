/*
 * Builds DB2 SQL text for the NativeSql operations: catalog existence checks, sequences, creation
 * of index tables and indexes, row limits, timestamps and renames. Nearly every method splices its
 * arguments straight into the statement text and returns it without running anything. Column type
 * names come from the current Hibernate dialect through HibernateUtil. Two boolean flags tell
 * callers how to run the sequence statements.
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

public class DB2 extends AbstractNativeSql implements NativeSql {

	/**
	 * Selects text columns at least 100 long whose table name contains PM_IDX or whose column name
	 * contains one of the listed fragments.
	 */
	private static final String TABLE_AND_COLUMN_NAMES_FOR_USERNAME_CHANGE_QUERY =
		"SELECT table_name, column_name FROM user_tab_columns WHERE ((table_name LIKE '%PM_IDX%') OR " +
		"(column_name LIKE '%USER%') OR (column_name LIKE '%REQUESTER%') OR (column_name LIKE '%RESOURCE%') " +
		"OR (column_name LIKE '%CHAR%') OR (column_name LIKE '%RECIPIENT%') OR (column_name LIKE '%OBJECT%') " +
		"OR (column_name LIKE '%AUTHOR%') OR (column_name LIKE '%UPLOADER%') OR (column_name LIKE '%RECEIVER%') " +
		"OR (column_name LIKE '%OWNER%')) AND data_type IN ('VARCHAR', 'VARCHAR2', 'NVARCHAR2', 'CHAR', 'NCHAR') AND data_length >= 100";

	/**
	 * Returns database trigger creation query, which will auto generate given column unique value.
	 * 
	 * @param tableName Name of table to which column belongs to.
	 * @param columnName Name of column for which unique value will be produced by trigger.
	 * @param sequenceName Name of sequence which will be used for getting unique values.
	 * @return Trigger creation query.
	 */
	private static String getCreateTriggerForValueAutoGenerateQuery(String tableName, String columnName, String sequenceName) {
		// The NULL check keeps values an insert supplies itself; the sequence fills the column
		// only when it is left null. Example: ("t", "id", "s") gives a trigger named trig_t_id
		// that selects s.NEXTVAL into :NEW.id.
		StringBuilder createTriggerQuery = new StringBuilder(151 +
				(2 * tableName.length()) + (3 * columnName.length()) + sequenceName.length());
		createTriggerQuery.append("CREATE OR REPLACE TRIGGER trig_");
		createTriggerQuery.append(tableName);
		createTriggerQuery.append("_");
		createTriggerQuery.append(columnName);
		createTriggerQuery.append(" BEFORE INSERT ON ");
		createTriggerQuery.append(tableName);
		createTriggerQuery.append(" FOR EACH ROW BEGIN IF (:NEW.");
		createTriggerQuery.append(columnName);
		createTriggerQuery.append(" IS NULL) THEN SELECT ");
		createTriggerQuery.append(sequenceName);
		createTriggerQuery.append(".NEXTVAL INTO :NEW.");
		createTriggerQuery.append(columnName);
		createTriggerQuery.append(" FROM SYSIBM.SYSDUMMY1; END IF; END;");
		return createTriggerQuery.toString();
	}

	/**
	 * The value goes in unquoted, so it may be a column or a quoted literal, and both sides of a
	 * comparison need wrapping. Example: "name" gives upper(name).
	 */
	public String getCaseInsensitiveComparisonQueryPart(String value) {
		StringBuilder queryPart = new StringBuilder(7 + value.length());
		queryPart.append("upper(");
		queryPart.append(value);
		queryPart.append(')');
		return queryPart.toString();
	}

	public String getColumnExistsQuery(String tableName, String columnName) {
		StringBuilder query = new StringBuilder(98 + tableName.length() + columnName.length());
		// Both sides are uppercased, so the argument's case does not matter. The query yields a
		// row only when the column exists.
		query.append("SELECT 1 FROM user_tab_columns WHERE upper(table_name)=upper('");
		query.append(tableName);
		query.append("') AND upper(column_name)=upper('");
		query.append(columnName);
		query.append("')");
		return query.toString();
	}

	/**
	 * Returns three statements in the order they must run: the sequence, the table with an
	 * identity id, then one index on fileid. Example: id "7" gives sequence pm_idx0007_id_seq,
	 * table pm_idx0007 and index i_pm_idx0007_fileid.
	 */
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
		createTableQuery.append(" PRIMARY KEY NOT NULL GENERATED ALWAYS AS IDENTITY ( START WITH 1 INCREMENT BY 1 MINVALUE 1 MAXVALUE 9223372036854775807 CACHE 20 ), fileid ");
		createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.BIGINT));
		createTableQuery.append(" UNIQUE NOT NULL, expiretion_date ");
		createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.TIMESTAMP));
		createTableQuery.append(" , expired ");
		createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.INTEGER));
		createTableQuery.append(" DEFAULT ");
		createTableQuery.append(0);
		createTableQuery.append(")");
		results.add(createTableQuery.toString());
	
		// Add create indexes for idx tabel crete query
		String[] indexes = createIndexes("pm_idx000"+documentsClassId, "fileid");
		for(String indexQuery : indexes){
			results.add(indexQuery);
		}

		return results.toArray(new String[0]);
	}


	@Override
	public String[] createIndexes(String tableName, String ... columnName) {
		String temp[] = new String[columnName.length];
		StringBuilder sb;
		for(int i = 0; i < columnName.length; i++){
			sb = new StringBuilder();
		sb.append("CREATE INDEX ")
			.append("i_")
			.append(tableName)
			.append("_")
			.append(columnName[i]).append(" ON ")
			.append(tableName)
			.append("(")
				.append(columnName[i]).append(")");
		temp[i] = sb.toString();
		}
		return temp;
	}


	@Override
	public String[] getCreateIndicesTableQueries(String tableName, String[] columnNames, BasicType[] columnTypes) throws IllegalArgumentException {
		// Names and types pair up by position, so mismatched lengths are rejected before any SQL
		// is built.
		if (columnNames.length != columnTypes.length) {
			throw new IllegalArgumentException("Rozmiar tablicy z nazwami kolumn jest inny niż rozmiar tablicy z typami.");
		}
		// Always exactly one statement; no sequence or index is added here.
		String[] result = new String[1];
		StringBuilder createTableQuery = new StringBuilder(60 + tableName.length());
		createTableQuery.append("CREATE TABLE ");
		createTableQuery.append(tableName);
		createTableQuery.append(" (id ");
		createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.BIGINT));
		createTableQuery.append(" PRIMARY KEY NOT NULL GENERATED ALWAYS AS IDENTITY ( START WITH 1 INCREMENT BY 1 MINVALUE 1 MAXVALUE 9223372036854775807 CACHE 20 ), processId ");
		createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.VARCHAR, 1024L, 0, 0));
		// Build fields.
		for (int i = 0; i < columnNames.length; i++) {
			createTableQuery.append(", ");
			createTableQuery.append(columnNames[i]);
			createTableQuery.append(' ');
			// XPDL INTEGER maps to BIGINT and FLOAT maps to DOUBLE. Any other type becomes a
			// VARCHAR of getVarcharLength() characters, which is 256 here.
			if (columnTypes[i].getType().equals("INTEGER")) {
				createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.BIGINT));
			} else if (columnTypes[i].getType().equals("FLOAT")) {
				createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.DOUBLE));
			} else {
				createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.VARCHAR, getVarcharLength(), 0, 0));
			}
		}
		createTableQuery.append(')');
		result[0] = createTableQuery.toString();
		return result;
	}

	/**
	 * Example: ("s", 1, 1) gives "CREATE SEQUENCE s INCREMENT BY 1 START WITH 1 MINVALUE 0 NOCACHE
	 * ", trailing space included.
	 */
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

	public String getCurrentSequenceValueQuery(String sequenceName) {
		StringBuilder query = new StringBuilder(37 + sequenceName.length());
		// Reads the last assigned value from the system catalog under the alias currval, matching
		// the name regardless of case.
		query.append("SELECT lastassignedval AS currval FROM SYSIBM.SYSSEQUENCES WHERE Upper(seqname) = Upper('");
		query.append(sequenceName);
		query.append("')");
		return query.toString();
	}

	public String getCurrentTimestampInMillisecondsQueryPart() {
		// The time comes from the JVM clock, not the database server, and is returned as a bare
		// number of milliseconds since the epoch.
		Date currentDate = new Date();
		return Long.toString(currentDate.getTime());
	}

	public String getDropSequenceQuery(String sequenceName) {
		StringBuilder query = new StringBuilder(15 + sequenceName.length());
		query.append("DROP SEQUENCE ");
		query.append(sequenceName);
		return query.toString();
	}

	public String getNextSequenceValueQuery(String sequenceName) {
		StringBuilder query = new StringBuilder(15 + sequenceName.length());
		// Selecting from SYSIBM.SYSDUMMY1 returns the value as an ordinary one-row result aliased
		// nextval, which is why isNextSequenceValueQueryAProcedureCall returns false.
		query.append("SELECT NEXT VALUE FOR ");
		query.append(sequenceName);
		query.append(" AS nextval FROM SYSIBM.SYSDUMMY1");
		return query.toString();
	}

	public String getResetSequenceValueQuery(String sequenceName) {
		StringBuilder query = new StringBuilder(23 + sequenceName.length());
		query.append("ALTER SEQUENCE ");
		query.append(sequenceName);
		// With no WITH value, DB2 restarts the sequence at its start value.
		query.append(" RESTART");
		return query.toString();
	}

	public String getSequenceExistsQuery(String sequenceName) {
		StringBuilder query = new StringBuilder(59 + sequenceName.length());
		// Only the argument is uppercased; the stored sequence_name is compared as it stands.
		query.append("SELECT 1 FROM user_sequences WHERE sequence_name=upper('");
		query.append(sequenceName);
		query.append("')");
		return query.toString();
	}

	public String getTableExistsQuery(String tableName) {
		StringBuilder query = new StringBuilder(74 + tableName.length());
		query.append("SELECT 1 FROM user_tables WHERE upper(table_name)=upper('");
		query.append(tableName);
		query.append("')");
		return query.toString();
	}

	public String getTablesAndColumnsForUsernameChangeQuery() {
		return TABLE_AND_COLUMN_NAMES_FOR_USERNAME_CHANGE_QUERY;
	}

	public String getTimestampQueryPart(Date date) {
		// Precision is to the minute, so seconds and milliseconds are dropped, and the date is
		// formatted in the JVM's default time zone. TIMESTAMP_FORMAT then parses it back with the
		// matching pattern.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm");
		return "TIMESTAMP_FORMAT('" + dateFormat.format(date) + "','YYYY-MM-DD HH24:MI')";
	}

	public boolean isNextSequenceValueQueryAProcedureCall() {
		return false;
	}

	public boolean isResetSequenceValueQueryAnUpdate() {
		// The reset is an ALTER statement and returns no result set, hence true.
		return true;
	}

	@Override
	public String convertedToCharStatement(String variable) {
		// Example: "id" gives cast(id as varchar(255)).
		return "cast("+variable+" as varchar(255))";
	}

	public String[] getColumnsToIndexForCreateIdxTable() {
		// Names the id and processId columns that getCreateIndicesTableQueries creates. DB2 folds
		// unquoted identifiers to upper case, so the case of the spelling does not matter.
		return new String[] { "id", "processid" };
	}
	
	@Override
	public String getLimitQuery(String sql, int limit) {
		
		org.hibernate.dialect.DB2Dialect dialect = new org.hibernate.dialect.DB2Dialect();
		String query = dialect.getLimitString(sql, 0, limit+1);
		
		// The replace swaps the exact text "as temp_ where rownumber_ <= ?" for the same text
		// ending in the literal limit, such as 10, so callers have no parameter to bind.
		return query.replace("as temp_ where rownumber_ <= ?", "as temp_ where rownumber_ <= "+limit);
	}


	@Override
	public String getNolock() {
		// Empty, so a caller that appends it adds nothing to the query.
		return "";
	}
	
	public String getUserFullName() {
		// In SQL, concatenation with || gives NULL when either name is NULL.
		return " firstname || ' ' || lastname ";
	}


	@Override
	public long getVarcharLength() {
		// Also the length of the VARCHAR columns that getCreateIndicesTableQueries makes for
		// non-numeric fields.
		return 256;
	}


	@Override
	public String getDatabaseName(String connectionUrl) {
		Matcher m = Pattern.compile("jdbc:db2://((\\d|\\.|\\w|-|_)+)(:[0-9]+)?/((\\d|_|\\w)+)").matcher(connectionUrl);
		if(m.find()){
			return m.group(4);
		} else {
			return null;	
		} 
	}

	public String getRenameTableQuery(String currentName, String newName) {
		// Replaces the ALTER TABLE form inherited from AbstractNativeSql with DB2's RENAME TABLE
		// syntax.
		return StringUtils.join(new String[] {"RENAME TABLE ", currentName, " TO ", newName});
	}


}
