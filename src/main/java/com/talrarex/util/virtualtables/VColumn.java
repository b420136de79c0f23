package com.talrarex.util.virtualtables;

import com.talrarex.database.virtualtables.Column;
import com.valdador.pwfl.database.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/** The columns of the virtual tables, by table id and column id. */
public final class VColumn {

	private VColumn() {
	}

	public static boolean exists(String tableId, String columnId) {
		return VtJdbc.exists("select 1 from vt_columns where table_id = ? and id = ?", tableId, columnId);
	}

	/** Deletes the column with its cells; whether it existed. */
	public static boolean delete(String tableId, String columnId) {
		VtJdbc.update("delete from vt_values where table_id = ? and column_id = ?", tableId, columnId);
		return VtJdbc.update("delete from vt_columns where table_id = ? and id = ?", tableId, columnId) > 0;
	}

	/** Deletes the columns with their cells; how many were deleted. */
	public static int delete(String tableId, String[] columnIds) {
		int deleted = 0;
		if (columnIds == null) {
			return 0;
		}
		for (String id : columnIds) {
			if (delete(tableId, id)) {
				deleted++;
			}
		}
		return deleted;
	}

	/** The column of the table, or null when the table has no such column. */
	public static Column getColumn(String tableId, String columnId) {
		ArrayList<Column> columns = read("select table_id, id, name, type, position from vt_columns where table_id = ? and id = ?", tableId, columnId);
		return columns.isEmpty() ? null : columns.get(0);
	}

	/** The columns of the table in their order (none when the table does not exist). */
	public static ArrayList<Column> getColumns(String tableId) {
		return read("select table_id, id, name, type, position from vt_columns where table_id = ? order by position, id", tableId);
	}

	private static ArrayList<Column> read(String sql, Object... params) {
		ArrayList<Column> columns = new ArrayList<Column>();
		Connection con = VtJdbc.connect();
		try (PreparedStatement ps = VtJdbc.prepare(con, sql, params); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				columns.add(new Column(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), (Integer) rs.getObject(5)));
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			DBUtils.closeConnection(con);
		}
		return columns;
	}
}
