/*
 * Builds PostgreSQL statements for a table whose int8 id is fed by a sequence named after the
 * table plus "_id_seq", with caller-given typed columns and three fixed trailing columns. Create,
 * clear and drop each return statements whose order matters because of the sequence. Type names
 * are matched case-insensitively; unmatched names, including "datetime", become varchar(1024), and
 * setStatementParameter binds those as strings.
 */
package com.talrarex.CUF.database.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PostgresNativeSQL implements CufNativeSql {

	public List<String> getCreateSynchronizedTableQuery(String sTableName, 
			String[] columnNameArr, String[] columnTypeArr) {
		
		// The sequence comes first because the table's id default calls nextval on it. Example:
		// "t" gives "CREATE SEQUENCE t_id_seq", then "CREATE TABLE t (id int8 DEFAULT
		// nextval('t_id_seq') PRIMARY KEY, ...)".
		return Arrays.asList((new String[]{	sequenceQuery(sTableName),
				createQuery(sTableName, columnNameArr, columnTypeArr)})); 
	}

	private String sequenceQuery(String sTableName) {
		// The capacity is only a starting size; the builder grows for longer names.
		StringBuilder sequenceCreateQuery = new StringBuilder(64);
		sequenceCreateQuery.append("CREATE SEQUENCE ");
		sequenceCreateQuery.append(sTableName);
		sequenceCreateQuery.append("_id_seq");
		
		return sequenceCreateQuery.toString(); 
	}

	private String createQuery(String sTableName, 
				String[] columnNameArr, String[] columnTypeArr) {
		StringBuilder tableCreateQuery = new StringBuilder(256);
		tableCreateQuery.append("CREATE TABLE ");
		tableCreateQuery.append(sTableName);
		tableCreateQuery.append(" (id int8 DEFAULT nextval('");
		tableCreateQuery.append(sTableName);
		tableCreateQuery.append("_id_seq') PRIMARY KEY");
		
		// columnTypeArr must be at least as long as columnNameArr, or indexing throws
		// ArrayIndexOutOfBoundsException.
		int iColumnNumber = columnNameArr.length;
		for(int i = 0; i < iColumnNumber; i++)
		{
			tableCreateQuery.append(", ");
			tableCreateQuery.append(columnNameArr[i]);
			tableCreateQuery.append(" ");
			tableCreateQuery.append(getColumnTypeAsString(columnTypeArr[i]));
		}
		
		// These three columns come after every caller column in each created table.
		tableCreateQuery.append(", criteria varchar(1024), dateofrecordcheck timestamp, connectionname varchar(1024))");
		
		return tableCreateQuery.toString();
	}

	/**
	 * A null type throws NullPointerException. Example: "Integer" gives "int8", "double" gives
	 * "float8", "TIMESTAMP" gives "timestamp", and "datetime2" gives "varchar(1024)".
	 */
	public String getColumnTypeAsString(String sColumnType) {
		if ( (sColumnType.compareToIgnoreCase("integer")==0) 
				|| (sColumnType.compareToIgnoreCase("int8")==0) )
			return "int8";
		else if ( (sColumnType.compareToIgnoreCase("float")==0) 
				|| (sColumnType.compareToIgnoreCase("float8")==0) )
			return "float8";
		else if ( (sColumnType.compareToIgnoreCase("double")==0) 
				|| (sColumnType.compareToIgnoreCase("double8")==0) )
			return "float8";
		else if ( (sColumnType.compareToIgnoreCase("timestamp")==0) )
			return "timestamp";
		else
			return "varchar(1024)";
	}

	public List<String> getCreateColumnQuery(String sTableName,
											 String sColumnName,
											 String sColumnType) {
		List<String> queries = new ArrayList<String>();
		
		String createColumnQuery = "ALTER TABLE "+	
										sTableName+							
										" ADD COLUMN "+
										sColumnName+		
										" "+
										getColumnTypeAsString(sColumnType);
		queries.add(createColumnQuery);
		
		// For the literal type "varchar", the default is set after the column is added, so rows
		// that existed before hold NULL, and the UPDATE turns those into ''. Example:
		// ("t","c","varchar") gives ADD COLUMN, then "ALTER TABLE t ALTER COLUMN c SET DEFAULT
		// ''", then "UPDATE t SET c = '' WHERE c IS NULL".
		if ( (sColumnType.compareToIgnoreCase("varchar")==0) )
		{
			String setDefaultColumnQuery = "ALTER TABLE "+	
											sTableName+							
											" ALTER COLUMN "+
											sColumnName+		
											" SET DEFAULT ''";
			queries.add(setDefaultColumnQuery);
			
			String updateQuery = "UPDATE "+	
									sTableName+							
									" SET "+
									sColumnName+		
									" = '' WHERE "+
									sColumnName+		
									" IS NULL";
			queries.add(updateQuery);
		}
		
		return queries;
	}


	public void setStatementParameter(PreparedStatement stat, String columnType, String columnValue, int iParameterIndex) throws NumberFormatException, SQLException
	{
		if(		(columnType.compareToIgnoreCase("integer")==0) ||  
				(columnType.compareToIgnoreCase("int8")==0)	)
		{
			// int8 columns are bound with setLong, so the full int8 range can be stored.
			stat.setLong(iParameterIndex, Long.valueOf(columnValue).longValue() );
		}
		else if ( 	(columnType.compareToIgnoreCase("float")==0) ||
					(columnType.compareToIgnoreCase("float8")==0)	)
		{
			stat.setDouble(iParameterIndex, Double.valueOf(columnValue).doubleValue() );
		}
		else if ( 	(columnType.compareToIgnoreCase("double")==0) ||
				(columnType.compareToIgnoreCase("double8")==0) )
		{
			stat.setDouble(iParameterIndex, Double.valueOf(columnValue).doubleValue() );
		}
		else if ( 	(columnType.compareToIgnoreCase("timestamp")==0) )
				
		{
			// Only "timestamp" reaches here; "datetime" values fall to setString, matching the
			// varchar column they get. Timestamp.valueOf throws IllegalArgumentException unless
			// the text looks like "2000-01-02 03:04:05".
			stat.setTimestamp(iParameterIndex, Timestamp.valueOf(columnValue));
		}
		else
		{
			stat.setString(iParameterIndex, columnValue);
		}
	}

	public List<String> getClearTableQueries(String sTableName) {
		List<String> queries = new ArrayList<String>();
		
		StringBuilder clearTableQuery = new StringBuilder();
		clearTableQuery.append("DELETE FROM ");
		clearTableQuery.append(sTableName);
		
		queries.add(clearTableQuery.toString());
		
		// Restarting the sequence after the DELETE makes the next inserted id start over from the
		// sequence's start value.
		StringBuilder restartSequenceQuery = new StringBuilder();
		restartSequenceQuery.append("ALTER SEQUENCE ");
		restartSequenceQuery.append(sTableName);
		restartSequenceQuery.append("_id_seq");
		restartSequenceQuery.append(" RESTART");
		
		queries.add(restartSequenceQuery.toString());
		
		return queries;
	}

	public List<String> getDropTableQueries(String sTableName) {
		List<String> queries = new ArrayList<String>();
		
		StringBuilder deleteTableQuery = new StringBuilder();
		deleteTableQuery.append("DROP TABLE ");
		deleteTableQuery.append(sTableName);
		
		queries.add(deleteTableQuery.toString());
		
		// The table is dropped first, because its id default refers to the sequence and would
		// block dropping the sequence while the table exists.
		StringBuilder deleteSeqQuery = new StringBuilder();
		deleteSeqQuery.append("DROP SEQUENCE ");
		deleteSeqQuery.append(sTableName);
		deleteSeqQuery.append("_id_seq");
		
		queries.add(deleteSeqQuery.toString());
		
		return queries;
	}
	
}
