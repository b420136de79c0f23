package com.talrarex.CUF.util.extension;

import com.valdador.pwfl.util.SpringContext;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Plain JDBC access to the program's own ("internal") database, for CUF code that runs its SQL by
 * hand: a connection from the program's data source, a query whose rows come back as maps from
 * lower-case column label to the value as text, and closing the connection.
 */
public final class InternalDataBase {

	private static final Logger log = Logger.getLogger(InternalDataBase.class);

	private InternalDataBase() {
	}

	/** A new connection to the program's database; the caller closes it with {@link #distconnect}. */
	public static Connection connect() throws SQLException {
		return SpringContext.getBean(DataSource.class).getConnection();
	}

	/**
	 * Runs the query and returns its rows, each a map from the lower-case column label to the
	 * column's value as text (null for SQL NULL).
	 */
	public static ArrayList<HashMap<String, String>> executeQuery(Connection con, String query) throws SQLException {
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(query)) {
			ResultSetMetaData md = rs.getMetaData();
			int n = md.getColumnCount();
			while (rs.next()) {
				HashMap<String, String> row = new HashMap<String, String>();
				for (int i = 1; i <= n; i++) {
					row.put(md.getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getString(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	/** Closes the connection; a null connection is skipped, a failure to close goes to the caller. */
	public static void distconnect(Connection con) throws SQLException {
		if (con == null) {
			return;
		}
		con.close();
	}
}
