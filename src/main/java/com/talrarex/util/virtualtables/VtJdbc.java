package com.talrarex.util.virtualtables;

import com.valdador.pwfl.database.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** The plain JDBC that the virtual-table helpers share (tables vt_tables, vt_columns, vt_values). */
final class VtJdbc {

	private VtJdbc() {
	}

	static Connection connect() {
		Connection con = DBUtils.connectToDB();
		if (con == null) {
			throw new IllegalStateException("No database connection for the virtual tables");
		}
		return con;
	}

	/** Whether the query with its parameters returns a row. */
	static boolean exists(String sql, Object... params) {
		Connection con = connect();
		try (PreparedStatement ps = prepare(con, sql, params); ResultSet rs = ps.executeQuery()) {
			return rs.next();
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			DBUtils.closeConnection(con);
		}
	}

	/** Runs the update with its parameters; the count of rows it changed. */
	static int update(String sql, Object... params) {
		Connection con = connect();
		try (PreparedStatement ps = prepare(con, sql, params)) {
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			DBUtils.closeConnection(con);
		}
	}

	static PreparedStatement prepare(Connection con, String sql, Object... params) throws SQLException {
		PreparedStatement ps = con.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}
}
