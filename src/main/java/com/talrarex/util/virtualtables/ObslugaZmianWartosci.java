package com.talrarex.util.virtualtables;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * The values grid of a table: an entry's 'id' is its row number (none for a new row, which goes after the last row);
 * its other fields are cells by column id; fields that name no column of the table are left out.
 */
public class ObslugaZmianWartosci extends ObslugaZmian {

	public ObslugaZmianWartosci(ArrayList<Hashtable<String, String>> modified, String tableId, String userId) {
		super(modified, tableId, userId);
	}

	@Override
	protected int store(Connection con, Hashtable<String, String> entry) throws SQLException {
		String id = idOf(entry);
		int row;
		if (id == null) {
			Integer count = queryInt(con, "update vt_tables set row_count = row_count + 1 where id = ? returning row_count - 1", tableId);
			if (count == null) {
				return 0;
			}
			row = count;
		} else {
			row = Integer.parseInt(id);
		}
		for (Map.Entry<String, String> cell : entry.entrySet()) {
			if (cell.getKey().equals("id")) {
				continue;
			}
			update(con, "insert into vt_values (table_id, row_no, column_id, value) select ?, ?, id, ? from vt_columns where table_id = ? and id = ? "
					+ "on conflict (table_id, row_no, column_id) do update set value = excluded.value", tableId, row, cell.getValue(), tableId, cell.getKey());
		}
		return 1;
	}
}
