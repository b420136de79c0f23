package com.talrarex.util.virtualtables;

import com.valdador.pwfl.database.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

/** The rows of the virtual tables, in row order, with the type of each cell's column. */
public final class VRecord {

	private VRecord() {
	}

	/** Every row of the table (none when it has no rows or does not exist). */
	public static ArrayList<Record> getRecords(String tableId) {
		ArrayList<Record> records = new ArrayList<Record>();
		Connection con = VtJdbc.connect();
		try (PreparedStatement ps = VtJdbc.prepare(con,
				"select v.row_no, v.column_id, v.value, c.type from vt_values v join vt_columns c on c.table_id = v.table_id and c.id = v.column_id "
						+ "where v.table_id = ? order by v.row_no, c.position, c.id", tableId);
				ResultSet rs = ps.executeQuery()) {
			Record current = null;
			while (rs.next()) {
				int row = rs.getInt(1);
				if (current == null || current.getRow() != row) {
					current = new Record(row);
					records.add(current);
				}
				current.setValue(rs.getString(2), rs.getString(3), rs.getString(4));
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			DBUtils.closeConnection(con);
		}
		return records;
	}

	/** The rows whose cells equal every value of the conditions (column id to value). */
	public static ArrayList<Record> getRecordsWhere(String tableId, Map<String, String> conditions) {
		ArrayList<Record> records = new ArrayList<Record>();
		for (Record record : getRecords(tableId)) {
			boolean matches = true;
			if (conditions != null) {
				for (Map.Entry<String, String> c : conditions.entrySet()) {
					Object value = record.getValue(c.getKey());
					if (c.getValue() == null ? value != null : !c.getValue().equals(value)) {
						matches = false;
						break;
					}
				}
			}
			if (matches) {
				records.add(record);
			}
		}
		return records;
	}

	/** Deletes the rows with the given numbers; how many rows were deleted. */
	public static int delete(String tableId, String[] rows) {
		int deleted = 0;
		if (rows == null) {
			return 0;
		}
		for (String row : rows) {
			if (VtJdbc.update("delete from vt_values where table_id = ? and row_no = ?", tableId, Integer.valueOf(row.trim())) > 0) {
				deleted++;
			}
		}
		return deleted;
	}
}
