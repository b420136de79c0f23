package com.talrarex.util.virtualtables;

import com.talrarex.database.virtualtables.Table;
import com.valdador.pwfl.database.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** The virtual tables for the admin screens: whether a table exists, and a table with its columns. */
public final class VTManager {

	private VTManager() {
	}

	public static boolean exists(String tableId) {
		return VTable.exists(tableId);
	}

	/** The table with its columns in order, or null when there is none with the id. */
	public static Table getTable(String tableId) {
		Table table = null;
		Connection con = VtJdbc.connect();
		try (PreparedStatement ps = VtJdbc.prepare(con, "select id, name, row_count from vt_tables where id = ?", tableId);
				ResultSet rs = ps.executeQuery()) {
			if (rs.next()) {
				table = new Table(rs.getString(1), rs.getString(2), rs.getInt(3));
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			DBUtils.closeConnection(con);
		}
		if (table != null) {
			table.getColumns().addAll(VColumn.getColumns(tableId));
		}
		return table;
	}
}
