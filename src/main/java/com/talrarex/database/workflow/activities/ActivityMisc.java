package com.talrarex.database.workflow.activities;

import com.talrarex.database.DBManagement;
import com.talrarex.database.dbspecific.NativeDatabase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Counts over the workflow engine's activity tables.
 */
public final class ActivityMisc {

	private ActivityMisc() {
	}

	/**
	 * The number of open activities (state open.*) that the user holds a valid assignment for; a
	 * database error is thrown as IllegalStateException.
	 */
	public static int countActivitiesAssignedToUser(String userName) {
		String oid = NativeDatabase.getSharkObjectIdColumnName();
		String sql = "select count(distinct a.id) from assignmentstable asg"
				+ " join activities a on asg.activityid = a.id"
				+ " join activitystates s on a.state = s." + oid
				+ " where asg.resourceid = ? and asg.isvalid = 1 and s.keyvalue like 'open.%'";
		Connection connection = null;
		try {
			connection = DBManagement.ConnectToDB();
			return count(connection, sql, userName);
		} catch (SQLException e) {
			throw new IllegalStateException("Counting the activities of " + userName + " failed", e);
		} finally {
			DBManagement.CloseConnection(connection);
		}
	}

	private static int count(Connection connection, String sql, String userName) throws SQLException {
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setString(1, userName);
			try (ResultSet rs = statement.executeQuery()) {
				return rs.next() ? rs.getInt(1) : 0;
			}
		}
	}
}
