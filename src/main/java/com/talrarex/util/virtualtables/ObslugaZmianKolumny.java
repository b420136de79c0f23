package com.talrarex.util.virtualtables;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;

/** The columns grid of a table: each entry (id, name, type) updates the column of its id or adds it after the others. */
public class ObslugaZmianKolumny extends ObslugaZmian {

	public ObslugaZmianKolumny(ArrayList<Hashtable<String, String>> modified, String tableId, String userId) {
		super(modified, tableId, userId);
	}

	@Override
	protected int store(Connection con, Hashtable<String, String> entry) throws SQLException {
		String id = idOf(entry);
		if (id == null) {
			return 0;
		}
		String name = entry.get("name");
		String type = entry.get("type") == null || entry.get("type").trim().isEmpty() ? "String" : entry.get("type").trim();
		if (update(con, "update vt_columns set name = ?, type = ? where table_id = ? and id = ?", name, type, tableId, id) == 0) {
			Integer last = queryInt(con, "select max(position) from vt_columns where table_id = ?", tableId);
			update(con, "insert into vt_columns (table_id, id, name, type, position) values (?, ?, ?, ?, ?)", tableId, id, name, type,
					last == null ? 0 : last + 1);
		}
		return 1;
	}
}
