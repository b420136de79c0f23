package com.talrarex.util.virtualtables;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;

/** The tables grid: each entry (id, name) updates the table of its id or makes it. */
public class ObslugaZmianTabele extends ObslugaZmian {

	public ObslugaZmianTabele(ArrayList<Hashtable<String, String>> modified, String tableId, String userId) {
		super(modified, tableId, userId);
	}

	@Override
	protected int store(Connection con, Hashtable<String, String> entry) throws SQLException {
		String id = idOf(entry);
		if (id == null) {
			return 0;
		}
		String name = entry.get("name");
		if (update(con, "update vt_tables set name = ? where id = ?", name, id) == 0) {
			update(con, "insert into vt_tables (id, name, row_count) values (?, ?, 0)", id, name);
		}
		return 1;
	}
}
