package com.talrarex.util.virtualtables;

import com.valdador.pwfl.database.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Stores the changed entries that a grid of the virtual-table screens sends (each a map of its fields), all in one
 * transaction. An id that two changed entries share is a duplicate: nothing is stored.
 */
public abstract class ObslugaZmian {
	protected final Logger log = Logger.getLogger(getClass());

	protected final ArrayList<Hashtable<String, String>> modified;
	protected final String tableId;
	protected final String userId;

	protected ObslugaZmian(ArrayList<Hashtable<String, String>> modified, String tableId, String userId) {
		this.modified = modified == null ? new ArrayList<Hashtable<String, String>>() : modified;
		this.tableId = tableId;
		this.userId = userId;
	}

	/** Stores every changed entry; how many were stored. */
	public int process() throws MyIdExistsException {
		checkDuplicates();
		Connection con = VtJdbc.connect();
		try {
			con.setAutoCommit(false);
			int count = 0;
			for (Hashtable<String, String> entry : modified) {
				count += store(con, entry);
			}
			con.commit();
			log.info("user " + userId + " changed " + count + " entries of the virtual tables (" + getClass().getSimpleName() + ", table " + tableId + ")");
			return count;
		} catch (SQLException e) {
			try {
				con.rollback();
			} catch (SQLException e2) {
				log.error(e2.getMessage(), e2);
			}
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			DBUtils.closeConnection(con);
		}
	}

	/** The id of the entry for the duplicate check, or null when it has none yet. */
	protected String idOf(Hashtable<String, String> entry) {
		String id = entry.get("id");
		return id == null || id.trim().isEmpty() ? null : id.trim();
	}

	/** Stores one entry in the open transaction; 1 when stored, 0 when not. */
	protected abstract int store(Connection con, Hashtable<String, String> entry) throws SQLException, MyIdExistsException;

	private void checkDuplicates() throws MyIdExistsException {
		Set<String> ids = new HashSet<String>();
		for (Hashtable<String, String> entry : modified) {
			String id = idOf(entry);
			if (id != null && !ids.add(id)) {
				throw new MyIdExistsException(id);
			}
		}
	}

	protected static int update(Connection con, String sql, Object... params) throws SQLException {
		try (PreparedStatement ps = VtJdbc.prepare(con, sql, params)) {
			return ps.executeUpdate();
		}
	}

	protected static Integer queryInt(Connection con, String sql, Object... params) throws SQLException {
		try (PreparedStatement ps = VtJdbc.prepare(con, sql, params); ResultSet rs = ps.executeQuery()) {
			return rs.next() ? (Integer) rs.getObject(1) : null;
		}
	}
}
