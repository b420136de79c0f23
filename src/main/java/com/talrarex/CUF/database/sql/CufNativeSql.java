/*
 * Contract for building database-specific SQL text for tables with a generated id column, and for
 * binding string values to prepared statements by column type name; each list-returning method
 * yields statements meant to run in list order.
 */
package com.talrarex.CUF.database.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

public interface CufNativeSql {

	public List<String> getCreateSynchronizedTableQuery(String sTableName, 
			String[] columnNameArr, String[] columnTypeArr);
		
	public List<String> getCreateColumnQuery(String sTableName, 
			String sColumnName, String sColumnType);

	public String getColumnTypeAsString(String sColumnType);

	public void setStatementParameter(PreparedStatement stat, String columnType, String columnValue, int iParameterIndex) throws NumberFormatException, SQLException;

	public List<String> getClearTableQueries(String sTableName);
	
	public List<String> getDropTableQueries(String sTableName);
}
