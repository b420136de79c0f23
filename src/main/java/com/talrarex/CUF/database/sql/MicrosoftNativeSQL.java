/*
 * Builds SQL Server statements for a table with an IDENTITY id, a caller-given set of typed
 * columns and three fixed trailing columns. Type names are matched case-insensitively, and any
 * unmatched name becomes nvarchar(1024). setStatementParameter uses the same type names to pick
 * the JDBC setter, so a value can be bound to the column that getColumnTypeAsString created for
 * it.
 */
package com.talrarex.CUF.database.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MicrosoftNativeSQL implements CufNativeSql {

	public List<String> getCreateSynchronizedTableQuery(String sTableName, 
			String[] columnNameArr, String[] columnTypeArr) {
		
		// A single statement suffices here because the IDENTITY column needs no separate sequence;
		// Arrays.asList gives a fixed-size list, so callers cannot add to it.
		return Arrays.asList((new String[]{	createQuery(sTableName, columnNameArr, columnTypeArr)}));
	}

	private String createQuery(String sTableName, 
			String[] columnNameArr, String[] columnTypeArr) {
		
		StringBuilder tableCreateQuery = new StringBuilder();
		tableCreateQuery.append("CREATE TABLE [");
		tableCreateQuery.append(sTableName);
		tableCreateQuery.append("] ([id] [bigint] IDENTITY(1,1)");
		
		// columnTypeArr must be at least as long as columnNameArr, or indexing throws
		// ArrayIndexOutOfBoundsException; extra types are ignored. Example: table "t", names
		// {"a","b"}, types {"integer","text"} gives "CREATE TABLE [t] ([id] [bigint]
		// IDENTITY(1,1), a [int], b [nvarchar](1024), [criteria] ...)".
		int iColumnNumber = columnNameArr.length;
		for(int i = 0; i < iColumnNumber; i++)
		{
			tableCreateQuery.append(", ");
			tableCreateQuery.append(columnNameArr[i]);
			tableCreateQuery.append(" ");
			tableCreateQuery.append(getColumnTypeAsString(columnTypeArr[i]));
		}
		
		// These three columns come after every caller column in each created table.
		tableCreateQuery.append(", [criteria] [nvarchar](1024), [dateofrecordcheck] [datetime2](3), [connectionname] [nvarchar](1024))");
		
		return tableCreateQuery.toString();
	}

	
	/**
	 * A null type throws NullPointerException. Example: "INTEGER" gives "[int]", "double8" gives
	 * "[float]", and "varchar" matches nothing and gives "[nvarchar](1024)".
	 */
	public String getColumnTypeAsString(String sColumnType) {
		if ( (sColumnType.compareToIgnoreCase("integer")==0) ||  (sColumnType.compareToIgnoreCase("int8")==0))
			return "[int]";
		else if ( (sColumnType.compareToIgnoreCase("float")==0)||  (sColumnType.compareToIgnoreCase("float8")==0))
			return "[float]";
		else if ( (sColumnType.compareToIgnoreCase("double")==0)||  (sColumnType.compareToIgnoreCase("double8")==0))
			return "[float]";
		else if ( (sColumnType.compareToIgnoreCase("datetime")==0) 	||  (sColumnType.compareToIgnoreCase("datetime2")==0) 	||  (sColumnType.compareToIgnoreCase("timestamp")==0))
			return "[datetime2](3)";
		else
			return "[nvarchar](1024)";
	}
	

	
	public List<String> getCreateColumnQuery(String sTableName,
											 String sColumnName,
											 String sColumnType) {
		
		List<String> queries = new ArrayList<String>();
		
		String createColumnQuery = "ALTER TABLE "+	
										sTableName+							
										" ADD "+
										sColumnName+		
										" "+
										getColumnTypeAsString(sColumnType);
		queries.add(createColumnQuery);
		
		// The default constraint is added only for the literal type "nvarchar", and only after the
		// column exists, because it names that column. Example: ("t","c","NVARCHAR") gives "ALTER
		// TABLE t ADD c [nvarchar](1024)", then "ALTER TABLE t ADD CONSTRAINT DF_c DEFAULT N'' FOR
		// c".
		if ( (sColumnType.compareToIgnoreCase("nvarchar")==0))
		{
			String setDefaultColumnQuery = "ALTER TABLE "+	
											sTableName+							
											" ADD CONSTRAINT DF_"+
											sColumnName+		
											" DEFAULT N'' FOR "+
											sColumnName;
			queries.add(setDefaultColumnQuery);
		}
		
		return queries;
	}


	public void setStatementParameter(PreparedStatement stat, String columnType, String columnValue, int iParameterIndex) throws NumberFormatException, SQLException
	{
		// "bigint" is bound with setLong too, so values outside the int range can be stored.
		if(		(columnType.compareToIgnoreCase("integer")==0) ||  
				(columnType.compareToIgnoreCase("int8")==0) ||
				(columnType.compareToIgnoreCase("bigint")==0)	)
		{
			// A value that is not a whole number, such as "1.5" or "", throws
			// NumberFormatException.
			stat.setLong(iParameterIndex, Long.valueOf(columnValue).longValue() );
		}
		else if ( 	(columnType.compareToIgnoreCase("float")==0) ||
					(columnType.compareToIgnoreCase("float8")==0)	)
		{
			// The float and double branches bind the same way, since both types map to [float].
			stat.setDouble(iParameterIndex, Double.valueOf(columnValue).doubleValue() );
		}
		else if ( 	(columnType.compareToIgnoreCase("double")==0) ||
				(columnType.compareToIgnoreCase("double8")==0) )
		{
			stat.setDouble(iParameterIndex, Double.valueOf(columnValue).doubleValue() );
		}
		else if ( 	(columnType.compareToIgnoreCase("datetime")==0) ||
				(columnType.compareToIgnoreCase("datetime2")==0) ||
				(columnType.compareToIgnoreCase("timestamp")==0) )
				
		{
			// Timestamp.valueOf needs "yyyy-[m]m-[d]d hh:mm:ss[.f...]", such as "2000-01-02
			// 03:04:05.123", and throws IllegalArgumentException otherwise.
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
		// Only rows are removed; SQL Server keeps the IDENTITY counter after DELETE, so new ids
		// continue from the last one.
		clearTableQuery.append("DELETE FROM ");
		clearTableQuery.append(sTableName);
		
		queries.add(clearTableQuery.toString());
		
		return queries;
	}

	public List<String> getDropTableQueries(String sTableName) {
		List<String> queries = new ArrayList<String>();
		
		StringBuilder deleteTableQuery = new StringBuilder();
		// The IDENTITY column goes with the table, so no second statement is needed.
		deleteTableQuery.append("DROP TABLE ");
		deleteTableQuery.append(sTableName);
		
		queries.add(deleteTableQuery.toString());
		
		return queries;
	}
	
	
	
}
