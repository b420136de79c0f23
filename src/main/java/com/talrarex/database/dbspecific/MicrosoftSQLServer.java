/*
 * Builds SQL Server statement text for the same operations, but emulates sequences with a
 * pm_sequences table and a pm_nextval procedure. A static initializer creates the table if it is
 * missing and recreates the procedure each time the class is initialized, all in one transaction
 * on a connection from DBUtils. Every sequence method then reads or writes pm_sequences rows by
 * name, and next values come from a JDBC callable escape that callers must execute as a procedure
 * call. Catalog lookups use information_schema without a schema filter, except the username-change
 * query, which is limited to dbo.
 */
package com.talrarex.database.dbspecific;

import com.valdador.pwfl.database.DBUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.Shark;
import org.enhydra.shark.xpdl.elements.BasicType;
import org.hibernate.dialect.SQLServerDialect;

public class MicrosoftSQLServer extends AbstractNativeSql implements NativeSql {
	
	// Sets up the pm_sequences table and pm_nextval procedure that emulate sequences
	static {
		Connection connection = null;
		Statement statement = null;
		try {
			connection = DBUtils.connectToDB();
			// Auto-commit is turned off so the table and procedure changes commit together below
			// or roll back together on failure.
			connection.setAutoCommit(false);
			statement = connection.createStatement();
			statement.executeUpdate("IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE type='U' AND name='pm_sequences') CREATE TABLE pm_sequences (id BIGINT PRIMARY KEY IDENTITY(1, 1), name VARCHAR(128) UNIQUE NOT NULL, increment TINYINT DEFAULT 1 NOT NULL, current_value BIGINT DEFAULT 1 NOT NULL)");
			// The procedure is dropped and recreated on every class initialization so its body
			// always matches the text below. The table, by contrast, keeps its rows.
			statement.executeUpdate("IF EXISTS (SELECT 1 FROM sysobjects WHERE type='P' AND name='pm_nextval') DROP PROCEDURE pm_nextval");
			// The UPDATE assigns the incremented value to both the column and the output variable
			// in one statement, so each call advances and reads the sequence together. With
			// current_value 5 and increment 2, the call stores and returns 7.
			statement.executeUpdate("CREATE PROCEDURE pm_nextval @pm_sequence_name VARCHAR(128), @pm_sequence_value BIGINT OUTPUT AS UPDATE pm_sequences SET @pm_sequence_value = current_value = current_value + increment WHERE name = @pm_sequence_name RETURN @pm_sequence_value");
			connection.commit();
		} catch(Throwable t) {
			LOG.fatal(t.getMessage(), t);
			try {
				if (connection != null)
					connection.rollback();
			} catch (SQLException sqle) {
				LOG.error(sqle.getMessage(), sqle);
			}
			
			// Throwing an Error aborts class initialization, so this class and its subclasses
			// cannot be used in this JVM afterwards. Later attempts to use them fail with
			// NoClassDefFoundError.
			throw new Error("Nie uda\u0142o si\u0119 zainicjowa\u0107 mechanizmu sekwencji.", t);
		} finally {
			try {
				if (connection != null)
					connection.setAutoCommit(true);
				if (statement != null)
					statement.close();
			} catch(SQLException sqle) {
				LOG.error(sqle.getMessage(), sqle);
			}
			DBUtils.closeConnection(connection);
		}
	}
		
	/**
	 * Returns the expression untouched, so case sensitivity follows the column or database
	 * collation.
	 */
	@Override
	public String getCaseInsensitiveComparisonQueryPart(String sqlCode) {
		return sqlCode;
	}
	

	/**
	 * Matches table and column names case-insensitively in any schema the connection can see.
	 */
	@Override
	public String getColumnExistsQuery(String tableName, String columnName) {
		StringBuilder query = new StringBuilder(108 + tableName.length() + columnName.length());
		query.append("SELECT 1 FROM information_schema.columns WHERE upper(table_name)=upper('");
		query.append(tableName);
		query.append("') AND upper(column_name)=upper('");
		query.append(columnName);
		query.append("')");
		return query.toString();
	}
	
	/**
	 * Returns two statements that must run in order: the pm_idx000<id> table, then the fileid
	 * index. Unlike the DB2 version, no sequence is created, because id is an IDENTITY column.
	 */
	@Override
	public String[] getCreateDocumentsClassTableQueries(String documentsClassId) {
        StringBuilder tableCreateQuery = new StringBuilder("CREATE TABLE pm_idx000");
        tableCreateQuery.append(documentsClassId);
        tableCreateQuery.append(" (id int IDENTITY(1,1) PRIMARY KEY, fileid int UNIQUE, expiretion_date datetime, expired int DEFAULT 0)");
		
		List<String> results = new ArrayList<String>();

		results.add(tableCreateQuery.toString());
		
		String []indexes = createIndexes("pm_idx000"+documentsClassId, new String[]{"fileid"} );
		for( String queryToCreateIndex: indexes )
			results.add( queryToCreateIndex );
		
		return results.toArray(new String[0]);
	}
	
	/**
	 * Has the same shape as the DB2 version but uses fixed SQL Server types: INTEGER becomes int,
	 * FLOAT becomes float, and anything else becomes varchar(4000). The length check throws before
	 * any text is built.
	 */
	@Override
	public String[] getCreateIndicesTableQueries(String tableName, String[] columnNames, BasicType[] columnTypes) throws IllegalArgumentException {
		if (columnNames.length != columnTypes.length)
		{
			throw new IllegalArgumentException("Rozmiar tablicy z nazwami kolumn jest inny ni\u017c rozmiar tablicy z typami.");
		}
        StringBuilder tableCreateQuery = new StringBuilder("CREATE TABLE ");
        tableCreateQuery.append(tableName);
        tableCreateQuery.append(" ( id int IDENTITY(1,1) PRIMARY KEY, processId varchar(1024)");
        for (int i = 0; i < columnNames.length; i++)
        {
            tableCreateQuery.append(", ");
            tableCreateQuery.append(columnNames[i]);
            if (columnTypes[i].getType().equals("INTEGER"))
            	tableCreateQuery.append(" int");
            else if (columnTypes[i].getType().equals("FLOAT"))
                tableCreateQuery.append(" float");
            else 
            	tableCreateQuery.append(" varchar(4000)");
        }
        tableCreateQuery.append(")");
		return new String[] {tableCreateQuery.toString()};
	}
	
	/**
	 * Registers a sequence as a pm_sequences row. Because pm_nextval adds the increment before
	 * returning, the first next value is initialValue + incrementValue, so 1 and 1 give 2. The
	 * increment column is TINYINT, so incrementValue must lie in 0 to 255, and a duplicate name
	 * violates the UNIQUE constraint.
	 */
	@Override
	public String getCreateSequenceQuery(String sequenceName, int initialValue, int incrementValue) {
		StringBuilder query = new StringBuilder(63 + sequenceName.length());
		query.append("INSERT INTO pm_sequences (name, increment, current_value) VALUES ('");
		query.append(sequenceName);
		query.append("', ");
		query.append(incrementValue);
		query.append(", ");
		query.append(initialValue);
		query.append(')');
		return query.toString();
	}
	
	/**
	 * Reads the stored value without advancing it.
	 */
	@Override
	public String getCurrentSequenceValueQuery(String sequenceName) {
		StringBuilder query = new StringBuilder(51 + sequenceName.length());
		query.append("SELECT current_value AS currval FROM pm_sequences WHERE name='");
		query.append(sequenceName);
		query.append('\'');
		return query.toString();
	}
	
	/**
	 * DATEDIFF gives whole seconds since the Unix epoch in UTC. Casting to bigint before
	 * multiplying by 1000 keeps the product out of int range, and the last three digits are always
	 * 000.
	 */
	private static final String CURRENT_TIMESTAMP_IN_MILLISECONDS_QUERY_PART = "cast(DATEDIFF(second, '1970-01-01 00:00:00', getutcdate()) as bigint)*1000";
	
	@Override
	public String getCurrentTimestampInMillisecondsQueryPart() {
		return CURRENT_TIMESTAMP_IN_MILLISECONDS_QUERY_PART;
	}
	
	/**
	 * Deletes the row; a name that does not exist deletes nothing and raises no error.
	 */
	@Override
	public String getDropSequenceQuery(String sequenceName) {
		StringBuilder query = new StringBuilder(36 + sequenceName.length());
		query.append("DELETE FROM pm_sequences WHERE name='");
		query.append(sequenceName);
		query.append('\'');
		return query.toString();
	}
	
	/**
	 * Uses the JDBC call escape: the leading ? receives the procedure's return value, and the
	 * literal 0 fills the OUTPUT parameter slot. Callers must therefore register parameter 1 as an
	 * output.
	 */
	@Override
	public String getNextSequenceValueQuery(String sequenceName) {
		StringBuilder query = new StringBuilder(29 + sequenceName.length());
		query.append("{? = CALL pm_nextval('");
		query.append(sequenceName);
		query.append("', 0)}");
		return query.toString();
	}
	
	/**
	 * Sets current_value back to 1, so the next call returns 1 plus the increment, not the
	 * original initialValue.
	 */
	@Override
	public String getResetSequenceValueQuery(String sequenceName) {
		StringBuilder query = new StringBuilder(41 + sequenceName.length());
		query.append("UPDATE pm_sequences SET current_value=1 WHERE name='");
		query.append(sequenceName);
		query.append('\'');
		return query.toString();
	}
	
	@Override
	public String getSequenceExistsQuery(String sequenceName) {
		StringBuilder query = new StringBuilder(38 + sequenceName.length());
		query.append("SELECT 1 FROM pm_sequences WHERE name='");
		query.append(sequenceName);
		query.append('\'');
		return query.toString();
	}
		
	@Override
	public String getTableExistsQuery(String tableName) {
		StringBuilder query = new StringBuilder(74 + tableName.length());
		query.append("SELECT 1 FROM information_schema.tables WHERE upper(table_name)=upper('");
		query.append(tableName);
		query.append("')");
		return query.toString();
	}
	
	/**
	 * Selects character columns at least 100 long in dbo base tables where the table name contains
	 * pm_idx or the column name contains one of the listed words. Names are lower-cased first so
	 * the match ignores case. The join is on table name only.
	 */
	private static final String TABLE_AND_COLUMN_NAMES_FOR_USERNAME_CHANGE_QUERY = "SELECT c.table_name AS table_name, c.column_name AS column_name FROM information_schema.columns c JOIN information_schema.tables t ON (c.table_name = t.table_name) WHERE ((lower(c.table_name) LIKE '%pm_idx%') OR (lower(c.column_name) LIKE '%user%') OR (lower(c.column_name) LIKE '%requester%') OR (lower(c.column_name) LIKE '%resource%') OR (lower(c.column_name) LIKE '%char%') OR (lower(c.column_name) LIKE '%recipient%') OR (lower(c.column_name) LIKE '%object%') OR (lower(c.column_name) LIKE '%author%') OR (lower(c.column_name) LIKE '%uploader%') OR (lower(c.column_name) LIKE '%receiver%') OR (lower(c.column_name) LIKE '%owner%')) AND c.data_type IN ('char', 'varchar', 'nchar', 'nvarchar') AND c.character_maximum_length >= 100 AND t.table_type = 'BASE TABLE' AND t.table_schema = 'dbo'";
	
	@Override
	public String getTablesAndColumnsForUsernameChangeQuery() {
		return TABLE_AND_COLUMN_NAMES_FOR_USERNAME_CHANGE_QUERY;
	}
	
	/**
	 * Produces a quoted literal to minute precision, with slashes, for SQL Server to convert
	 * implicitly; seconds are dropped.
	 */
	@Override
	public String getTimestampQueryPart(Date date) {
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd' 'HH:mm");
		return '\''+dateFormat.format(date)+'\'';
	}
	
	/**
	 * true tells callers to run getNextSequenceValueQuery as a callable statement.
	 */
	@Override
	public boolean isNextSequenceValueQueryAProcedureCall() {
		return true;
	}
	
	@Override
	public boolean isResetSequenceValueQueryAnUpdate() {
		return true;
	}

	@Override
	public String convertedToCharStatement(String zmienna) {
		return "cast("+zmienna+" as varchar(255))";
	}

	/**
	 * Builds one CREATE INDEX per column, named i_<table>_<column>. An empty column list yields an
	 * empty array.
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

	@Override
	public String[] getColumnsToIndexForCreateIdxTable() {
		return new String[]{"id", "processid"};
	}

	/**
	 * Delegates to Hibernate's SQLServerDialect with offset 0 and top as the limit. A new dialect
	 * object is created on each call.
	 */
	@Override
	public String getLimitQuery(String query, int top){
		SQLServerDialect sql = new SQLServerDialect();
		return sql.getLimitString(query, 0, top);
	}
	
	/**
	 * Adds the NOLOCK table hint only when the Shark property NOLOCK equals true, ignoring case. A
	 * missing or different value yields an empty string, so callers can append the result either
	 * way.
	 */
	@Override
	public String getNolock(){
		
		String nolock = Shark.getInstance().getProperties().getProperty("NOLOCK");
		
		if(nolock != null  && nolock.equalsIgnoreCase("true")){
			return " WITH (NOLOCK) ";
		}
		return "";
		
	}
	
	/**
	 * SQL Server concatenates strings with +, placing a single space between the names.
	 */
	@Override
	public String getUserFullName(){
		return " firstname + ' ' + lastname ";
	}

	/**
	 * This length for generic text columns matches the varchar(4000) used in
	 * getCreateIndicesTableQueries.
	 */
	@Override
	public long getVarcharLength() {
		return 4000;
	}

	@Override
	public String getDatabaseName(String connectionUrl) {
		Pattern p = Pattern.compile("jdbc:sqlserver://((\\d|\\.|\\w|-|_)+)(:[0-9]+)?(;(\\w)+=(\\w|\\d|-| )+)*;databaseName=((\\w|\\d)+)+");
		Matcher m = p.matcher(connectionUrl);
		if (m.find()) {
			return m.group(7);
		}
		return null;
	}

	/**
	 * Builds EXEC sp_rename old , new, with both names left unquoted.
	 */
	@Override
	public String getRenameTableQuery(String currentName, String newName) {
		return StringUtils.join(new String[]{"EXEC sp_rename ",currentName, " , ",newName});
	}
	
}
