package com.talrarex.database.hibernate;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.hibernate.jdbc.Work;

/**
 * A simple Work implementation that uses table name
 * to check for its existence.
 */
public class JdbcTableManager implements Work {

	/**
	 * Flag field telling us if table exists or not. 
	 */
	private boolean exists = false;
	
	/**
	 * Table name.
	 */
	private final String tableName;
	
	/**
	 * Constructor that takes table name, used in queries to check for table existence.
	 * @param tableName
	 */
	public JdbcTableManager(String tableName) {
		this.tableName = tableName;
	}
	
	/**
	 * Perform the work with the provided JDBC connection.
	 * @param connection
	 */
  @Override
	public void execute(Connection connection) throws SQLException {
		// getTables treats the name as a pattern where _ and % match other names, so each returned
		// row is compared exactly.
		ResultSet resultSet = connection.getMetaData().getTables(null, null, this.tableName, null);
		try {
		while(resultSet.next()) {
			final String tName = resultSet.getString("TABLE_NAME");
			// The comparison is case-sensitive, so a database that stores names in another case
			// reports false.
			if(tName != null && tName.compareTo(this.tableName) == 0) {
				this.exists = true;
				break;
			}
		}
		} finally {
			resultSet.close();
		}
	}
	
	public boolean isExists() {
		return this.exists;
	}
}
